package cody.bgplus.client.dialogue;

import cody.bgplus.BlockgamePlus;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;

/**
 * Fresh Moves eye support for a skin image: erasing the FM space, baking an
 * eyelid or eye + brow preset into it, and listing the texels a preset touches
 * for a highlight view.
 */
@Environment(EnvType.CLIENT)
public final class FreshMovesEyes {
    private FreshMovesEyes() {}

    // ---- eye presets; eyelid presets carry the row their eyelid pixels go to --------
    @Environment(EnvType.CLIENT)
    public enum Preset {
        /**
         * Eyelid presets carry the row (4 to 7) their two pixels go to; -1 and -2 mark the
         * non-eyelid presets, so only a value of 0 or more counts as an eyelid.
         */
        EYELID_TOP_EXT("1x1 Eyelid: Top Exterior", 6),
        EYELID_BOT_EXT("1x1 Eyelid: Bottom Exterior", 7),
        EYELID_BOT_INT("1x1 Eyelid: Bottom Interior", 5),
        EYELID_TOP_INT("1x1 Eyelid: Top Interior", 4),
        EYE_2X1_BROW("2x1 Eye + Brow", -1),
        NONE("Clear FM space (no eyes)", -2);

        public final String label;
        final int lidV;

        Preset(String label, int lidV) { this.label = label; this.lidV = lidV; }

        public boolean isEyelid() { return lidV >= 0; }

        /**
         * Cycles in declaration order and wraps, so NONE is followed by EYELID_TOP_EXT; reordering
         * the constants changes the cycle.
         */
        public Preset next() {
            Preset[] a = values();
            return a[(ordinal() + 1) % a.length];
        }
    }

    // ---- fixed high-contrast visualizer palette (NOT the user's eye colors) -----------
    /** Fixed highlight colors for the debug view, one per role, independent of the
     * user's chosen eye colors. */
    @Environment(EnvType.CLIENT)
    public enum Role {
        EYE(0xFFE24AFF, "Eye (on face)"),
        EYELID(0xFFFFE24A, "Eyelid (on side)"),
        IRIS(0xFF9A4AFF, "Iris"),
        WHITE(0xFFEDEDED, "Eye white"),
        BROW(0xFF4AE2FF, "Eyebrow");

        public final int color;
        public final String label;
        Role(int color, String label) { this.color = color; this.label = label; }
    }

    /** One highlighted texel at (u, v) and the role it plays. */
    @Environment(EnvType.CLIENT)
    public record HiCell(int u, int v, Role role) {}

    /** The highlighted texels for a layout, in drawing order (later overdraws earlier). */
    public static List<HiCell> highlightCells(Preset layout) {
        List<HiCell> out = new ArrayList<>();
        // NONE highlights nothing and returns an empty list, not null.
        if (layout == Preset.NONE) {
            return out;
        } else if (layout.isEyelid()) {
            out.add(new HiCell(0, layout.lidV, Role.EYELID));
            out.add(new HiCell(1, layout.lidV, Role.EYELID));
            // ON_FACE_EYE is empty, so this adds nothing and eyelid presets show only the two side
            // texels.
            for (int[] c : ON_FACE_EYE) out.add(new HiCell(c[0], c[1], Role.EYE));
        } else {
            // 2x1 eye + brow: eyelid row at v2 (u4-7), whites at u4/u7 and iris
            // at u5-6 on v3, brow block at u60-63 v2-3.
            for (int u = 4; u <= 7; u++) out.add(new HiCell(u, 2, Role.EYELID));
            out.add(new HiCell(4, 3, Role.WHITE));
            out.add(new HiCell(5, 3, Role.IRIS));
            out.add(new HiCell(6, 3, Role.IRIS));
            out.add(new HiCell(7, 3, Role.WHITE));
            // Brow cells are listed even though apply writes the brow only when drawBrow is set.
            for (int u = 60; u <= 63; u++) { out.add(new HiCell(u, 2, Role.BROW)); out.add(new HiCell(u, 3, Role.BROW)); }
        }
        return out;
    }

    // On-face eye texels ({u, v}) highlighted with the eyelid presets; currently none.
    private static final int[][] ON_FACE_EYE = {};

    /** A small fixed palette of iris colors. */
    public static final int[] IRIS_SWATCHES = {
        0xFF3A2A1A, 0xFF6B4A2A, 0xFF2E6B3A, 0xFF2A4E8C, 0xFF555F6B, 0xFF101010
    };

    /**
     * Make the FM space transparent: the 8x8 block at (0,0), the 16x8 block at
     * (24,0) and the 8x8 block at (56,0). Failures are logged, not thrown.
     */
    public static void clearFreeSpace(class_1011 img) {
        try {
            // Each block is clipped to the image size, so a small image only has its in-range part
            // cleared.
            clearRegion(img, 0, 0, 8, 8);
            clearRegion(img, 24, 0, 16, 8);
            clearRegion(img, 56, 0, 8, 8);
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] clear FM space failed: {}", t.toString());
        }
    }

    private static void clearRegion(class_1011 img, int u0, int v0, int w, int h) {
        // Loop bounds stop at the image edge, so out-of-range regions are skipped rather than
        // throwing.
        for (int v = v0; v < v0 + h && v < img.method_4323(); v++)
            for (int u = u0; u < u0 + w && u < img.method_4307(); u++) img.method_61941(u, v, 0);
    }

    /**
     * Bake the chosen preset into the image. Eyelid presets write two skin pixels
     * at (0..1, lidV). The 2x1 preset writes a 4x2 block at u4-7: v2 = skin,
     * v3 = eye whites flanking two {@code irisArgb} pixels; with {@code drawBrow}
     * it also writes skin at u60-63 v2 and {@code browArgb} at u60-63 v3.
     */
    public static class_1011 apply(class_1011 img, Preset p, int irisArgb, int browArgb, boolean drawBrow) {
        // Null and NONE return the image unchanged; clearing the FM space is left to
        // clearFreeSpace.
        if (p == null || p == Preset.NONE) return img;
        try {
            // Sampled before any writes, so the skin tone comes from the face as it was.
            int skin = sampleFaceTone(img);
            if (p.isEyelid()) {
                // Two skin pixels at (u0..1, v=lidV).
                px(img, 0, p.lidV, skin);
                px(img, 1, p.lidV, skin);
            } else {
                int white = 0xFFF1F1F1;                 // eye whites
                int topV = 2, botV = 3;                 // brow band, eye row
                // Row at v2 goes down before v3; both start at u4, so the iris pair lands at u5
                // and u6.
                setRow(img, 4, topV, skin, skin, skin, skin);           // uniform skin (brow base)
                setRow(img, 4, botV, white, irisArgb, irisArgb, white); // whites + iris pair
                if (drawBrow) {                                         // Eye+Brow chip: brow band on
                    setRow(img, 60, topV, skin, skin, skin, skin);
                    setRow(img, 60, botV, browArgb, browArgb, browArgb, browArgb);
                }
            }
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Fresh Moves eye bake failed: {}", t.toString());
        }
        return img;
    }

    /**
     * The fallback brow color: the first opaque pixel in column 12, rows 1-6, of
     * the texture, otherwise a dark brown.
     */
    public static int defaultBrow(class_1011 img) {
        try {
            int c = topOpaque(img, 12, 1, 6);
            // 0 is the "nothing opaque" marker from topOpaque, which never returns 0 for a found
            // pixel since alpha is forced to 0xFF.
            if (c == 0) return 0xFF3A2A1A;     // couldn't sample -> dark brown
            return c;                          // brow color from the texture
        } catch (Throwable t) {
            return 0xFF3A2A1A;
        }
    }

    private static void setRow(class_1011 img, int u0, int v, int a, int b, int c, int d) {
        px(img, u0, v, a); px(img, u0 + 1, v, b); px(img, u0 + 2, v, c); px(img, u0 + 3, v, d);
    }

    private static void px(class_1011 img, int u, int v, int argb) {
        // Writes outside the image are dropped silently, so presets work on images smaller than 64
        // wide.
        if (u < 0 || v < 0 || u >= img.method_4307() || v >= img.method_4323()) return;
        img.method_61941(u, v, argb);
    }

    /** Skin color sampled from the face at (10,10), then (11,12), else a default tone. */
    private static int sampleFaceTone(class_1011 img) {
        int c = opaqueAt(img, 10, 10);
        if (c != 0) return c;
        c = opaqueAt(img, 11, 12);
        // Both samples transparent or off-image falls back to a fixed skin tone.
        return c != 0 ? c : 0xFFE0AC8B;
    }

    /** First opaque pixel scanning down column u from v0 for count rows.
     * Returns 0 if none is opaque. */
    private static int topOpaque(class_1011 img, int u, int v0, int count) {
        for (int v = v0; v < v0 + count; v++) {
            int c = opaqueAt(img, u, v);
            if (c != 0) return c;
        }
        return 0;
    }

    private static int opaqueAt(class_1011 img, int u, int v) {
        if (u < 0 || v < 0 || u >= img.method_4307() || v >= img.method_4323()) return 0;
        int argb = img.method_61940(u, v);
        int a = (argb >>> 24) & 0xFF;
        // Alpha below 128 counts as empty, e.g. alpha 0x7F is skipped and 0x80 is kept.
        if (a < 128) return 0;   // treat mostly transparent as empty
        // Forcing full alpha means a found color is never 0, so 0 stays free as the "none" result.
        return argb | 0xFF000000;
    }
}
