/*
 * Paints emote images over the blank placeholder glyphs that ChatGifs puts into chat lines.
 * drawLine walks one wrapped line code point by code point. It sums glyph widths to track the x
 * offset and groups consecutive glyphs that share one emote insertion into a run. Each run ends in
 * a single draw call at the run's start offset. draw looks the token up in GifResolveClient,
 * fetches its texture from GifTextures under the configured server base, and blits a square crop.
 */
package cody.bgplus.client.media;

import cody.bgplus.client.community.GifResolveClient;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5481;

@Environment(EnvType.CLIENT)
public final class EmoteRender {
    /**
     * Side in pixels of the square each emote is drawn at, whatever the texture size.
     */
    private static final int SLOT = 12;

    private EmoteRender() {
    }

    public static void drawLine(class_332 graphics, class_327 font, class_5481 line, int lineX, int y) {
        String rawBase = ModConfig.get().mapServerUrl;
        // Textures are fetched relative to the configured server base, so with none set no emote
        // is drawn and the placeholders stay blank.
        if (rawBase == null || rawBase.isBlank()) {
            return;
        }
        String base = rawBase.trim();
        // Draw one image per block: the registered insertion is unique per
        // glyph placement (each has its own hit-box + nonce), so a run is the
        // consecutive visits sharing one insertion.
        final float[] offset = {0f};
        final String[] curRaw = {null};
        final String[] curId = {null};
        final float[] runStart = {0f};
        line.accept((index, style, codePoint) -> {
            String raw = style.method_10955();
            String id = ChatGifs.emoteTokenIdFromInsertion(raw);
            if (id != null) {
                if (curRaw[0] == null) {
                    curRaw[0] = raw;
                    curId[0] = id;
                    runStart[0] = offset[0];
                } else if (!raw.equals(curRaw[0])) {
                    draw(graphics, base, lineX + Math.round(runStart[0]), y, curId[0]);
                    curRaw[0] = raw;
                    curId[0] = id;
                    runStart[0] = offset[0];
                }
            } else if (curRaw[0] != null) {
                draw(graphics, base, lineX + Math.round(runStart[0]), y, curId[0]);
                curRaw[0] = null;
                curId[0] = null;
            }
            // The offset advances after the checks, so runStart holds the x where the current
            // glyph begins.
            offset[0] += font.method_1727(String.valueOf(Character.toChars(codePoint)));
            return true;
        });
        // A run that reaches the end of the line has no later glyph to close it, so it is drawn
        // here.
        if (curRaw[0] != null) {
            draw(graphics, base, lineX + Math.round(runStart[0]), y, curId[0]);
        }
    }

    private static void draw(class_332 graphics, String base, int x, int y, String tokenId) {
        GifResolveClient.Entry e = GifResolveClient.entry(tokenId);
        if (e == null || e.result == null) {
            return;
        }
        GifTextures.Tex tex = GifTextures.get(base, e.result.path());
        if (tex == null) {
            return;
        }
        // Sample the centered square of the texture.
        int side = Math.min(tex.w(), tex.h());
        float u = (tex.w() - side) / 2f;
        float v = (tex.h() - side) / 2f;
        // Shift up one pixel relative to the glyph
        int dy = y - 1;
        graphics.method_51448().method_22903();
        // Push and pop keep the z shift of 50, which lifts the image above the chat text, from
        // leaking into later rendering.
        graphics.method_51448().method_46416(0, 0, 50);
        try {
            graphics.method_25302(class_1921::method_62277, tex.rl(), x, dy, u, v, SLOT, SLOT, side, side, tex.w(), tex.h());
        } catch (Exception ignored) {
        }
        graphics.method_51448().method_22909();
    }
}
