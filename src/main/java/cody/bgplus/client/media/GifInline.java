package cody.bgplus.client.media;

import cody.bgplus.client.community.GifResolveClient;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class GifInline {
    private static final int MAX_W = 160;
    private static final int MAX_H = 96;

    private GifInline() {
    }

    /**
     * Draws the GIF for {@code tokenId} at {@code (x, y)} (its bottom-left,
     * extending upward), scaled to fit the max inline bounds. No-op while the
     * image is loading.
     */
    public static void draw(class_332 graphics, int x, int y, String tokenId, ModConfig cfg) {
        GifResolveClient.Entry e = GifResolveClient.entry(tokenId);
        // A failed entry draws nothing here, while GifPreview shows a label for it instead.
        if (e == null || e.failed) {
            return;
        }
        String base = cfg.mapServerUrl == null ? "" : cfg.mapServerUrl.trim();
        if (e.result == null || base.isEmpty()) {
            return;
        }

        GifTextures.Tex tex = GifTextures.get(base, e.result.path());
        if (tex == null) {
            return;
        }

        // Scale never exceeds 1, so small GIFs are not enlarged. For example, 320x240 gives
        // min(0.5, 0.4) = 0.4, drawn at 128x96.
        double scale = Math.min(1.0, Math.min((double) MAX_W / tex.w(), (double) MAX_H / tex.h()));
        // Truncation can reach 0 for very thin images, so each dimension is held at a minimum of 1
        // pixel.
        int dw = Math.max(1, (int) (tex.w() * scale));
        int dh = Math.max(1, (int) (tex.h() * scale));
        // y is the bottom; the gif sits directly above the text, bottom-aligned.
        int gy = y - dh - 2;

        graphics.method_51448().method_22903();
        graphics.method_51448().method_46416(0, 0, 50);
        // A translucent black backdrop one pixel wider than the image on every side.
        graphics.method_25294(x - 1, gy - 1, x + dw + 1, gy + dh + 1, 0x90000000);
        try {
            // The texture size is passed as dw/dh, so the whole image is stretched into the scaled
            // box instead of being cropped.
            graphics.method_25302(class_1921::method_62277, tex.rl(), x, gy, 0f, 0f, dw, dh, dw, dh, dw, dh);
        } catch (Exception ignored) {
        }
        graphics.method_51448().method_22909();
    }
}
