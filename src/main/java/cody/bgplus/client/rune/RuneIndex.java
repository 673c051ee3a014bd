package cody.bgplus.client.rune;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Pure aggregation/search helpers for the rune store — no UI or NBT access. */
@Environment(EnvType.CLIENT)
public final class RuneIndex {
    private RuneIndex() {}

    /** Distinct kinds ("Name - Rank n") with total counts, in aggregate order. */
    public static Map<String, Integer> countByKind(List<RuneScan.Agg> aggs) {
        Map<String, Integer> out = new LinkedHashMap<>();
        // Runes with different keys but the same display text are merged into one count.
        for (RuneScan.Agg a : aggs) out.merge(a.rune().display(), a.count(), Integer::sum);
        return out;
    }

    /**
     * Filter {@code aggs} by a free-text query. Each whitespace-delimited token
     * must match (AND) either the rune name, its rarity, its rank ({@code 3} or
     * {@code r3}), or any stat label. A null or blank query returns the input unchanged.
     */
    public static List<RuneScan.Agg> search(List<RuneScan.Agg> aggs, String query) {
        if (query == null || query.isBlank()) return aggs;
        // Lower-casing the query once is what makes each contains check case-insensitive.
        String[] tokens = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<RuneScan.Agg> out = new ArrayList<>();
        for (RuneScan.Agg a : aggs) {
            if (matchesAll(a.rune(), tokens)) out.add(a);
        }
        return out;
    }

    private static boolean matchesAll(RuneEntry r, String[] tokens) {
        for (String t : tokens) if (!matches(r, t)) return false;
        return true;
    }

    private static boolean matches(RuneEntry r, String token) {
        if (token.isEmpty()) return true;
        if (r.name().toLowerCase(Locale.ROOT).contains(token)) return true;
        if (r.rarity().toLowerCase(Locale.ROOT).contains(token)) return true;
        // Digits match only the exact rank, so "3" matches rank 3 and not rank 13; it can still
        // match a name containing "3".
        if (token.matches("\\d+") && r.rank() == parse(token)) return true;
        if (token.matches("r\\d+") && r.rank() == parse(token.substring(1))) return true;
        for (RuneEntry.Stat s : r.stats()) {
            if (s.label().toLowerCase(Locale.ROOT).contains(token)) return true;
        }
        return false;
    }

    private static int parse(String s) {
        // Digit strings too long for an int give -1, which never equals a parsed rank.
        try { return Integer.parseInt(s); } catch (Exception e) { return -1; }
    }
}
