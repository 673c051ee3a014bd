/*
 * Draws a hover overlay for a chat GIF token near the mouse, choosing among three states from the
 * token's GifResolveClient entry. A failed entry shows an unavailable label. An entry that is
 * unresolved or lacks a loaded texture shows a loading label. A ready texture shows a bordered
 * panel with the scaled image and a caption. Both paths size their box first, then let anchor
 * place it on screen and panel draw its background and border.
 */
package cody.bgplus.client.media;

import cody.bgplus.client.community.GifResolveClient;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Large GIF preview overlay, anchored near the cursor with a caption below
 * ("click to save").
 */
@Environment(EnvType.CLIENT)
public final class GifPreview {
    /**
     * Longest side of the preview image: larger images are scaled down to fit, and smaller ones
     * are never enlarged.
     */
    private static final int MAX_DIM = 160;
    /**
     * ARGB fill colors for the panel body and its one-pixel border.
     */
    private static final int PANEL = 0xF0101014;
    private static final int BORDER = 0xFFFFD24D;
    private static final int PAD = 3;

    private GifPreview() {
    }

    public static void draw(class_332 graphics, int mouseX, int mouseY, String tokenId, ModConfig cfg) {
        class_310 mc = class_310.method_1551();
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        GifResolveClient.Entry e = GifResolveClient.entry(tokenId);
        // With no entry for the token, nothing is drawn, not even a label.
        if (e == null) {
            return;
        }
        if (e.failed) {
            label(graphics, mouseX, mouseY, sw, sh, "§7gif unavailable");
            return;
        }
        String base = cfg.mapServerUrl == null ? "" : cfg.mapServerUrl.trim();
        // A missing server base is treated like a texture still loading, since textures are
        // fetched relative to it.
        GifTextures.Tex tex = (e.result == null || base.isEmpty()) ? null : GifTextures.get(base, e.result.path());
        if (tex == null) {
            label(graphics, mouseX, mouseY, sw, sh, "§7loading gif...");
            return;
        }

        // Example: a 320x200 texture gives scale min(1, 0.5, 0.8) = 0.5 and is drawn at 160x100,
        // while an 80x40 texture stays 80x40.
        double scale = Math.min(1.0, Math.min(MAX_DIM / (double) tex.w(), MAX_DIM / (double) tex.h()));
        int dw = Math.max(1, (int) (tex.w() * scale));
        int dh = Math.max(1, (int) (tex.h() * scale));
        String cap = "§7click to save";
        int capW = mc.field_1772.method_1727(cap);
        // One pixel taller than the font, matching the 1-pixel gap the caption keeps below the
        // image.
        int capH = mc.field_1772.field_2000 + 1;

        int boxW = Math.max(dw, capW) + PAD * 2;
        int boxH = dh + capH + PAD * 2;
        int[] xy = anchor(mouseX, mouseY, boxW, boxH, sw, sh);
        int x = xy[0], y = xy[1];

        graphics.method_51448().method_22903();
        // A z of 400 lifts the overlay above chat and other screen content, and the pop restores
        // the pose afterwards.
        graphics.method_51448().method_46416(0, 0, 400);
        panel(graphics, x, y, boxW, boxH);
        try {
            graphics.method_25302(class_1921::method_62277, tex.rl(), x + (boxW - dw) / 2, y + PAD, 0f, 0f, dw, dh, dw, dh, dw, dh);
        } catch (Exception ignored) {
        }
        graphics.method_25303(mc.field_1772, cap, x + (boxW - capW) / 2, y + PAD + dh + 1, 0xFFFFFFFF);
        graphics.method_51448().method_22909();
    }

    private static void label(class_332 g, int mouseX, int mouseY, int sw, int sh, String text) {
        class_310 mc = class_310.method_1551();
        int w = mc.field_1772.method_1727(text) + PAD * 2;
        int h = mc.field_1772.field_2000 + PAD * 2;
        int[] xy = anchor(mouseX, mouseY, w, h, sw, sh);
        g.method_51448().method_22903();
        g.method_51448().method_46416(0, 0, 400);
        panel(g, xy[0], xy[1], w, h);
        g.method_25303(mc.field_1772, text, xy[0] + PAD, xy[1] + PAD, 0xFFFFFFFF);
        g.method_51448().method_22909();
    }

    /**
     * Places a w by h box to the right of and above the cursor, kept 2 pixels inside the screen.
     * Example: mouseY 20 and h 50 give y -36, so the box flips below the cursor to y 32. The
     * bottom clamp runs last, so on a short screen it overrides the flip.
     */
    private static int[] anchor(int mouseX, int mouseY, int w, int h, int sw, int sh) {
        int x = mouseX + 8;
        int y = mouseY - h - 6;
        if (x + w > sw - 2) {
            x = sw - w - 2;
        }
        if (x < 2) {
            x = 2;
        }
        if (y < 2) {
            y = mouseY + 12;
        }
        if (y + h > sh - 2) {
            y = sh - h - 2;
        }
        return new int[]{x, y};
    }

    private static void panel(class_332 g, int x, int y, int w, int h) {
        // The border strips are drawn over the edges of the fill, so the box keeps its exact w by
        // h size.
        g.method_25294(x, y, x + w, y + h, PANEL);
        g.method_25294(x, y, x + w, y + 1, BORDER);
        g.method_25294(x, y + h - 1, x + w, y + h, BORDER);
        g.method_25294(x, y, x + 1, y + h, BORDER);
        g.method_25294(x + w - 1, y, x + w, y + h, BORDER);
    }
}
