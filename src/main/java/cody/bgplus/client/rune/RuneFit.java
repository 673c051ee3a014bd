package cody.bgplus.client.rune;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.tooltips.StatTiers;
import cody.bgplus.client.tooltips.TooltipStats;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.BGIField;
import dev.bnjc.bglib.BGIParseResult;
import dev.bnjc.bglib.BGIParser;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Scores how well a rune's stats fall in line with the tooltip's <b>Fit</b>
 * tier theme for a given item.
 *
 * <p>Each of the rune's stats is looked up against the tooltip's stat registry by its
 * display label. If the stat is one the tooltip tracks, {@link StatTiers} gives its tier
 * for the item; anything untracked or outside tiers 1 and 2 is <b>incidental</b>.
 * {@link #score} collapses that to one number using config weights.
 */
@Environment(EnvType.CLIENT)
public final class RuneFit {
    private RuneFit() {}

    @Environment(EnvType.CLIENT)
    public record Fit(int primary, int secondary, int incidental, double score) {
        public boolean any() { return primary + secondary + incidental > 0; }
    }

    /** Rune stat-line label (display name) -> registry key, built lazily from {@link TooltipStats}. */
    private static Map<String, String> LABELS;

    private static Map<String, String> labels() {
        Map<String, String> m = LABELS;
        if (m != null && !m.isEmpty()) return m;
        m = new LinkedHashMap<>();
        for (TooltipStats.Def d : TooltipStats.defs().values()) {
            if (d == null || d.statName == null || d.name == null) continue;
            // Keys are lower-cased labels, so lookups must lower-case too, as keyFor does.
            m.put(d.statName.toLowerCase(Locale.ROOT), d.name);
        }
        LABELS = m;
        return m;
    }

    /**
     * The tooltip registry key for a rune stat label, or {@code null} when the
     * tooltip doesn't track that stat at all.
     */
    public static String keyFor(String displayLabel) {
        if (displayLabel == null) return null;
        // Trimming and lower-casing make " Attack Damage" and "attack damage" find the same key.
        return labels().get(displayLabel.trim().toLowerCase(Locale.ROOT));
    }

    /** The Fit tier theme for {@code item} (same {@link StatTiers} the tooltip lights up with). */
    public static StatTiers.Theme themeFor(class_1799 item) {
        String itemId = null;
        try {
            // Parse failures of any kind leave the item id null; classification then relies on the
            // lore stat keys alone.
            if (BGIParser.parse(item) instanceof BGIParseResult.BGIParseSuccess<?> ok
                    && ok.getValue() instanceof BGIData data) {
                itemId = data.getString(BGIField.ITEM_ID).orElse(null);
            }
        } catch (Throwable ignored) {
            // Unparseable data leaves the item id unknown.
        }
        return StatTiers.classify(itemId, itemStatKeys(item));
    }

    /**
     * The item's rank tier as a positive int; 0 when unknown.
     *
     * <p>The BGI tier field is read first, then a lore {@code "Tier: N"} line,
     * then the {@code _N} item-id suffix.
     */
    public static int tierOf(class_1799 item) {
        String tierStr = null;
        String itemId = null;
        try {
            if (BGIParser.parse(item) instanceof BGIParseResult.BGIParseSuccess<?> ok
                    && ok.getValue() instanceof BGIData data) {
                tierStr = data.getString(BGIField.TIER).orElse(null);
                itemId = data.getString(BGIField.ITEM_ID).orElse(null);
            }
        } catch (Throwable ignored) {
        }
        // Falls through sources in order until one yields a positive number; for example an item
        // id ending in "_4" gives tier 4 when no tier field or lore line exists.
        int t = firstInt(tierStr);
        if (t <= 0) t = tierFromLore(item);
        if (t <= 0 && itemId != null) {
            // Only a trailing underscore-number suffix counts, so "_4" in the middle of an id is
            // ignored.
            Matcher m = Pattern.compile("_(\\d+)$").matcher(itemId);
            if (m.find()) t = firstInt(m.group(1));
        }
        return t;
    }

    /** Find a {@code "Tier: N"} line in the lore and return N, else 0. */
    private static int tierFromLore(class_1799 item) {
        if (item == null || item.method_7960()) return 0;
        class_9290 lore = item.method_57824(class_9334.field_49632);
        if (lore == null) return 0;
        for (class_2561 line : lore.comp_2400()) {
            String s = line.getString().replaceAll("§.", "").trim();
            // Case-insensitive prefix check; only the first matching line is used, even if it
            // holds no number.
            if (!s.regionMatches(true, 0, "Tier:", 0, 5)) continue;
            return firstInt(s.substring(5));
        }
        return 0;
    }

    /**
     * True when a rune's rank is at or below the item's tier. Unknown tiers or
     * ranks (0 or less) are treated as a fit so nothing is discarded on bad data.
     */
    public static boolean rankFits(int runeRank, int gearTier) {
        // For example rank 3 fits tier 3 but not tier 2; a tier or rank of 0 always fits.
        return gearTier <= 0 || runeRank <= 0 || runeRank <= gearTier;
    }

    private static int firstInt(String s) {
        if (s == null) return 0;
        // Takes the first run of digits, so "Tier: IV 2" yields 2; values too big for an int give
        // 0.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+").matcher(s);
        if (!m.find()) return 0;
        try { return Integer.parseInt(m.group()); } catch (Exception e) { return 0; }
    }

    /** The item's display name, stripped of colour codes (empty for a null or empty stack). */
    public static String nameOf(class_1799 item) {
        if (item == null || item.method_7960()) return "";
        class_2561 cn = item.method_57824(class_9334.field_49631);
        String s = cn != null ? cn.getString() : item.method_7964().getString();
        return s.replaceAll("§.", "").trim();
    }

    /** Map an item's lore stat lines to tooltip registry keys. */
    private static Set<String> itemStatKeys(class_1799 item) {
        Set<String> keys = new HashSet<>();
        if (item == null || item.method_7960()) return keys;
        class_9290 lore = item.method_57824(class_9334.field_49632);
        if (lore == null) return keys;
        for (class_2561 line : lore.comp_2400()) {
            String s = line.getString().replaceAll("§.", "").trim();
            int colon = s.indexOf(':');
            // Lines with no colon, or a colon in first position, are not stat lines.
            if (colon <= 0) continue;
            // Leading non-letters such as bullets or signs are stripped before the label lookup.
            String label = s.substring(0, colon).replaceFirst("^[^A-Za-z]+", "").trim();
            String key = keyFor(label);
            if (key != null) keys.add(key);
        }
        return keys;
    }

    /**
     * Score a rune against a Fit theme. Tracked stats contribute
     * {@code primary*wP + secondary*wS}; incidental stats contribute 0.
     */
    public static Fit score(StatTiers.Theme theme, RuneEntry rune) {
        if (theme == null || rune == null) return new Fit(0, 0, 0, 0);
        ModConfig cfg = ModConfig.get();
        // Negative config weights are clamped to 0 so they cannot lower a score.
        int wP = Math.max(0, cfg.tooltipTierWeightPrimary);
        int wS = Math.max(0, cfg.tooltipTierWeightSecondary);
        int t1 = 0, t2 = 0, t3 = 0;
        double score = 0;
        for (RuneEntry.Stat s : rune.stats()) {
            String key = keyFor(s.label());
            // Untracked stats are put in tier 3, which lands in the incidental count.
            int tier = (key == null) ? 3 : StatTiers.tier(theme, key);
            switch (tier) {
                case 1 -> { t1++; score += wP; }
                case 2 -> { t2++; score += wS; }
                default -> t3++;
            }
        }
        return new Fit(t1, t2, t3, score);
    }
}
