package cody.bgplus.client.tooltips;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;

/**
 * The stat registry: every stamp key the tooltips read, with its lore label, panel label, value
 * kind and display scale, from the bundled stats.json. Also builds the coloured roll texts.
 */
@Environment(EnvType.CLIENT)
public final class TooltipStats {
    private TooltipStats() {}

    private static final String RES = "/assets/bgplus/tooltips/stats.json";
    /** By stamp key, in file order; empty until load. */
    private static final Map<String, Def> DEFS = new LinkedHashMap<>();

    /** One stat: {@code name} is the stamp key, {@code statName} the lore label, {@code statNameRaw} the panel label. */
    @Environment(EnvType.CLIENT)
    public static class Def {
        public String name, statName, statNameRaw, valueType;
        /** Display value = stamped value times this. */
        double scale = 1;
    }

    /** Reads the bundled registry; a bad file is logged and leaves it empty. */
    public static void load() {
        // Cleared first so a reload replaces entries instead of merging. For a duplicate name, the
        // later entry wins.
        DEFS.clear();
        try (InputStream in = TooltipStats.class.getResourceAsStream(RES)) {
            // A missing resource leaves the registry empty and logs nothing.
            if (in == null) return;
            Def[] defs = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Def[].class);
            if (defs != null) for (Def d : defs) if (d != null && d.name != null) DEFS.put(d.name, d);
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load tooltip stats: {}", e.getMessage());
        }
    }

    public static Map<String, Def> defs() {
        return Collections.unmodifiableMap(DEFS);
    }

    /** Where v sits in min..max as 0-1; not clamped, so above 1 beats the known max. */
    static double percentage(String key, double v, double min, double max) {
        // For example, v 15 in 10..20 gives 0.5, and v 22 gives 1.2.
        return (v - min) / (max - min);
    }

    static double convert(String key, double raw) {
        Def d = DEFS.get(key);
        // Keys not in the registry are shown unscaled.
        return d == null ? raw : raw * d.scale;
    }

    static String suffix(Def d) {
        return "PERCENTAGE".equals(d.valueType) ? "%" : "";
    }

    /** "  Label: +1.23" (grey label, white value), the shape of the panel's other stat lines. */
    static class_2561 statLine(Def d, double base) {
        double v = convert(d.name, base);
        return class_2561.method_43470("  " + d.statNameRaw + ": ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(String.format(Locale.ROOT, "%s%.2f%s", v >= 0 ? "+" : "", v, suffix(d)))
                        .method_27692(class_124.field_1068))
                .method_27694(s -> s.method_10978(false));
    }

    /** Ten cells filled to the roll, then its percent, in the roll's colour. */
    static class_2561 barLine(double pct) {
        // Only the cells are clamped. A roll of 1.2 shows ten full cells and "120%", and a
        // negative one shows no filled cells.
        int filled = (int) Math.round(Math.max(0, Math.min(1, pct)) * 10);
        return class_2561.method_43470("   " + "\u25a0".repeat(filled) + "\u25a1".repeat(10 - filled)
                + " " + Math.round(pct * 100) + "%").method_27692(color(pct));
    }

    static class_2561 rangeText(Def d, double min, double max) {
        return class_2561.method_43470(String.format(Locale.ROOT, "%.2f - %.2f%s",
                convert(d.name, min), convert(d.name, max), suffix(d))).method_27692(class_124.field_1060);
    }

    static class_2561 percentText(double pct) {
        return class_2561.method_43470("[" + Math.round(pct * 100) + "%]").method_27692(color(pct));
    }

    static class_2561 verdictLine(double mean) {
        return class_2561.method_43470("\u25c6 Roll " + Math.round(mean * 100) + "%").method_27692(color(mean));
    }

    /** Red at the floor, up through gold, yellow and green; light purple at perfect, dark aqua above the known max. */
    private static class_124 color(double pct) {
        // The strict test comes first, so exactly 1 gets the perfect colour and only values above
        // it get the beyond-max one.
        if (pct > 1) return class_124.field_1062;
        if (pct >= 1) return class_124.field_1076;
        if (pct >= 0.75) return class_124.field_1060;
        if (pct >= 0.5) return class_124.field_1054;
        if (pct >= 0.25) return class_124.field_1065;
        return class_124.field_1061;
    }
}
