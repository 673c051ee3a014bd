/*
 * Recognises rune item stacks by a «… Rune» lore line and turns them into RuneEntry values. parse
 * takes name and rank from the custom name, then walks the lore for rarity, a fallback tier and
 * stat lines, skipping the marker line. The identity key is a hash of the custom data's bgi byte
 * array, or name and rank when that array is absent, so runes with equal keys are treated as one
 * kind.
 */
package cody.bgplus.client.rune;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2479;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_7923;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class RuneParser {
    private RuneParser() {}

    /**
     * Marker line such as «Fire Rune»: at least one character, then whitespace, must come before
     * Rune.
     */
    private static final Pattern RUNE_LORE = Pattern.compile("«\\s*.+?\\s+Rune\\s*»");
    /**
     * Splits "Ember - Rank 3" into "Ember" and 3; the lazy first group may keep trailing spaces,
     * hence the later trim.
     */
    private static final Pattern NAME_RANK = Pattern.compile("^(.*?)\\s*-\\s*Rank\\s*(\\d+)\\s*$");
    /**
     * A label, a colon and a signed number with optional dots, commas and percent, e.g. "Damage:
     * +12.5%" gives Damage and +12.5%; any text after the number fails the match.
     */
    private static final Pattern STAT_LINE = Pattern.compile("^(.+?):\\s*([+-]?[0-9][0-9.,]*%?)$");

    public static boolean isRune(class_1799 stack) {
        if (stack == null || stack.method_7960()) return false;
        class_9290 lore = stack.method_57824(class_9334.field_49632);
        if (lore == null) return false;
        for (class_2561 line : lore.comp_2400()) {
            if (RUNE_LORE.matcher(line.getString()).find()) return true;
        }
        return false;
    }

    public static Optional<RuneEntry> parse(class_1799 stack) {
        if (!isRune(stack)) return Optional.empty();

        String name = "";
        int rank = 0;

        // Without a custom name the rune keeps an empty name and rank 0 unless a Tier line
        // supplies it.
        class_2561 cn = stack.method_57824(class_9334.field_49631);
        if (cn != null) {
            String s = stripCodes(cn.getString()).trim();
            Matcher m = NAME_RANK.matcher(s);
            if (m.matches()) {
                name = m.group(1).trim();
                rank = parseInt(m.group(2));
            } else {
                name = s;
            }
        }

        String rarity = "";
        List<RuneEntry.Stat> stats = new ArrayList<>();

        class_9290 lore = stack.method_57824(class_9334.field_49632);
        if (lore != null) {
            for (class_2561 line : lore.comp_2400()) {
                String raw = line.getString();
                if (RUNE_LORE.matcher(raw).find()) continue;

                String s = stripCodes(raw).trim();
                if (s.isEmpty()) continue;

                if (s.startsWith("Rarity:")) {
                    rarity = s.substring("Rarity:".length()).trim();
                    continue;
                }
                if (s.startsWith("Tier:")) {
                    // Tier only fills in rank when the name had no Rank suffix; text without a
                    // plain integer yields 0.
                    if (rank == 0) rank = parseInt(s.substring("Tier:".length()).trim());
                    continue;
                }
                // Header lines ending in a colon carry no value.
                if (s.endsWith(":")) continue;

                // Leading non-letters such as bullets are stripped, so "• Speed: 5" gives label
                // Speed and value 5.
                String stat = s.replaceFirst("^[^A-Za-z]+", "").trim();
                Matcher sm = STAT_LINE.matcher(stat);
                if (sm.matches()) {
                    stats.add(new RuneEntry.Stat(sm.group(1).trim(), sm.group(2).trim()));
                }
            }
        }

        String baseItemId = class_7923.field_41178.method_10221(stack.method_7909()).toString();
        String key = bgiKey(stack);
        // Fallback key like "name:Ember#3"; runes lacking bgi data with equal name and rank merge.
        if (key == null) key = "name:" + name + "#" + rank;

        return Optional.of(new RuneEntry(name, rank, baseItemId, rarity, stats, key));
    }

    /** First 8 bytes of the SHA-256 of the item's "bgi" byte array, as hex; null when absent. */
    private static String bgiKey(class_1799 stack) {
        try {
            class_9279 cd = stack.method_57824(class_9334.field_49628);
            if (cd == null) return null;
            class_2487 tag = cd.method_57461();
            if (!(tag.method_10580("bgi") instanceof class_2479 bat)) return null;
            byte[] h = MessageDigest.getInstance("SHA-256").digest(bat.method_10521());
            StringBuilder sb = new StringBuilder(16);
            // Eight bytes as two lowercase hex digits each give a 16-character key.
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", h[i]));
            return sb.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    private static int parseInt(String s) {
        // Non-numeric or int-overflowing text, e.g. a very long rank, yields 0.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

    private static String stripCodes(String s) {
        // Removes each § plus the following formatting character.
        return s == null ? "" : s.replaceAll("§.", "");
    }
}
