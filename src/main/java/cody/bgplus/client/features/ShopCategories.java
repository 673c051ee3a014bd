package cody.bgplus.client.features;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Loads per-shop category definitions and applies them to a list of chest-GUI entries.
 * Rules are data-driven from {@code bgplus/shop-categories.json} (auto-seeded from a bundled copy on
 * first run; bundled shops always load as a fallback and the file overrides per-shop if present).
 */
@Environment(EnvType.CLIENT)
public final class ShopCategories {
    private ShopCategories() {}

    private static final Gson GSON = new Gson();
    private static final Path FILE = FabricLoader.getInstance().getGameDir().resolve("bgplus/shop-categories.json");

    /** Bundled definitions, shopBaseTitle -> its category definitions. */
    private static Map<String, ShopDef> bundled = null;
    /**
     * The merged bundle-plus-file map; null until the first ensureLoaded.
     */
    private static Map<String, ShopDef> shops = null;
    /**
     * -1 means the user file has not been loaded; compared with the file mtime to decide on a
     * reload.
     */
    private static long loadedMtime = -1L;

    /** One rail entry: a name plus the slots/keywords that belong to it. */
    @Environment(EnvType.CLIENT)
    private static final class CatDef {
        /**
         * A rule without "name" shows as "?".
         */
        String name = "?";
        final Set<Integer> slots = new HashSet<>();
        final List<String> match = new ArrayList<>();
    }

    /**
     * Parsed definition for one shop. {@code tier} drives the primary rail (always present, may be
     * empty). {@code type} is an OPTIONAL second rail carrying a different classification,
     * exposed via {@link #applyType}.
     */
    @Environment(EnvType.CLIENT)
    private static final class ShopDef {
        List<CatDef> tier = new ArrayList<>();
        /** Optional second rail; {@code null} when the shop's JSON defines no {@code type} array. */
        List<CatDef> type = null;
        /** Display labels for each rail's dropdown/widget — defaults to "Tier" / "Type" when the raw
         * JSON's shop object doesn't override them (see {@link #parse(JsonObject)}). */
        String tierLabel = "Tier";
        String typeLabel = "Type";
    }

    /**
     * Apply {@code type} rules (see {@link ShopDef#type}) to {@code entries} to get categories, or null
     * if the shop defines no {@code type} rail. Same matching/bucketing behavior as {@link #apply}.
     */
    public static List<ShopFeature.Category> applyType(String shopBaseTitle, List<ShopFeature.ShopEntry> entries) {
        ensureLoaded();
        // Every public lookup loads first, and shops may still be null only if loading never set
        // it.
        ShopDef d = shops == null ? null : shops.get(shopBaseTitle);
        if (d == null || d.type == null || d.type.isEmpty()) return null;
        return bucket(d.type, entries);
    }

    /** True when this shop defines a non-empty second {@code type} rail. */
    public static boolean hasTypeRail(String shopBaseTitle) {
        ensureLoaded();
        ShopDef d = shops == null ? null : shops.get(shopBaseTitle);
        return d != null && d.type != null && !d.type.isEmpty();
    }

    /** Display label for the primary tier rail's dropdown/widget — defaults to "Tier". */
    public static String tierLabel(String shopBaseTitle) {
        ensureLoaded();
        ShopDef d = shops == null ? null : shops.get(shopBaseTitle);
        return d != null ? d.tierLabel : "Tier";
    }

    /** Display label for the optional {@code type} rail's dropdown/widget — defaults to "Type". Only
     * meaningful when {@link #hasTypeRail} is true. */
    public static String typeLabel(String shopBaseTitle) {
        ensureLoaded();
        ShopDef d = shops == null ? null : shops.get(shopBaseTitle);
        return d != null ? d.typeLabel : "Type";
    }

    // ------------------------------------------------------------------

    /** Apply the shop's category rules to its entries. Returns the categories (each with its own entry
     *  list, in input order per bucket), or null if this shop has no category rules.
     *  Uncategorized entries land in a trailing "More" group. */
    public static List<ShopFeature.Category> apply(String shopBaseTitle, List<ShopFeature.ShopEntry> entries) {
        ensureLoaded();
        ShopDef d = shops == null ? null : shops.get(shopBaseTitle);
        // A shop whose tier rail is empty gets no categories even if it has a type rail.
        if (d == null || d.tier.isEmpty()) return null;
        return bucket(d.tier, entries);
    }

    /** Bucket {@code entries} into one category per {@link CatDef} in {@code defs}, per this shop's
     *  matching rules, plus a trailing "More" group for anything that matched nothing. Shared by both
     *  the {@code tier} ({@link #apply}) and optional {@code type} ({@link #applyType}) rails — the
     *  matching logic is identical, only the definitions differ. */
    private static List<ShopFeature.Category> bucket(List<CatDef> defs, List<ShopFeature.ShopEntry> entries) {
        // Preserve definition order, then a trailing "More" bucket for the unmatched remainder.
        LinkedHashMap<CatDef, List<ShopFeature.ShopEntry>> buckets = new LinkedHashMap<>();
        for (CatDef d : defs) buckets.put(d, new ArrayList<>());
        List<ShopFeature.ShopEntry> leftover = new ArrayList<>();

        for (ShopFeature.ShopEntry e : entries) {
            CatDef hit = null;
            for (CatDef d : defs) {
                // First matching definition wins, so a slot or keyword listed in several rules
                // goes to the earliest one.
                if (matches(d, e)) { hit = d; break; }
            }
            (hit != null ? buckets.get(hit) : leftover).add(e);
        }
        List<ShopFeature.Category> out = new ArrayList<>();
        for (CatDef d : defs) {
            List<ShopFeature.ShopEntry> items = buckets.get(d);
            // Empty categories are dropped, so the output may be shorter than the definitions.
            if (!items.isEmpty()) out.add(new ShopFeature.Category(d.name, items));
        }
        if (!leftover.isEmpty()) out.add(new ShopFeature.Category("More", leftover));
        // Null means no entries at all, the same result as a shop without rules.
        return out.isEmpty() ? null : out;
    }

    private static boolean matches(CatDef d, ShopFeature.ShopEntry e) {
        // Slot rules are tested before keyword rules.
        if (d.slots.contains(e.slot())) return true;
        if (!d.match.isEmpty()) {
            // Colour codes ("§" plus one character) are removed and both sides lowercased, so
            // matching is a case-insensitive substring test on the plain name.
            String nm = e.name().replaceAll("§.", "").toLowerCase(Locale.ROOT);
            for (String m : d.match) {
                // Blank keywords are skipped, since an empty string would match every name.
                if (!m.isBlank() && nm.contains(m.toLowerCase(Locale.ROOT))) return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------

    private static void ensureLoaded() {
        if (bundled == null) bundled = parse(bundledText()); // fallback always available
        try {
            if (Files.exists(FILE)) {
                long mt = Files.getLastModifiedTime(FILE).toMillis();
                // The user file is re-read only when its mtime changes.
                if (shops != null && mt == loadedMtime) return;
                // User file overlays the bundle (so newly-added bundled shops still work).
                Map<String, ShopDef> merged = new HashMap<>(bundled);
                try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                    merged.putAll(parse(GSON.fromJson(r, JsonObject.class)));
                }
                shops = merged;
                loadedMtime = mt;
            } else {
                shops = new HashMap<>(bundled);
                // The seed records its mtime but not shops, so the next call loads the new file
                // and replaces the bundle-only map.
                writeSeed();
            }
        } catch (Exception ex) {
            // A broken user file keeps the last good map, or the bundle if nothing was loaded;
            // loadedMtime is unchanged, so the file is retried on each call.
            if (shops == null) shops = new HashMap<>(bundled); // last-resort fallback
        }
    }

    private static String bundledText() {
        try (InputStream in = ShopCategories.class.getResourceAsStream("/assets/bgplus/shop-categories.json")) {
            // A missing bundled resource parses to an empty map.
            if (in == null) return "{}";
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) { return "{}"; }
    }

    /** Seed the on-disk file from the bundled copy. Best effort; records its mtime so it isn't re-read. */
    private static void writeSeed() {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, bundledText(), StandardCharsets.UTF_8);
            loadedMtime = Files.getLastModifiedTime(FILE).toMillis();
        } catch (Exception ignored) { }
    }

    private static Map<String, ShopDef> parse(String text) {
        try { return parse(GSON.fromJson(text, JsonObject.class)); }
        catch (Exception e) { return new HashMap<>(); }
    }

    private static Map<String, ShopDef> parse(JsonObject root) {
        Map<String, ShopDef> map = new HashMap<>();
        if (root == null || !root.has("shops") || !root.get("shops").isJsonObject()) return map;
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("shops").entrySet()) {
            ShopDef def = new ShopDef();
            JsonElement v = e.getValue();
            // An array value is the older shape and fills only the tier rail.
            if (v.isJsonArray()) {
                // Legacy shape: the shop key maps straight to its one (tier) rules array.
                def.tier = parseCats(v.getAsJsonArray());
            } else if (v.isJsonObject()) {
                JsonObject o = v.getAsJsonObject();
                if (o.has("tier") && o.get("tier").isJsonArray()) {
                    def.tier = parseCats(o.getAsJsonArray("tier"));
                }
                if (o.has("type") && o.get("type").isJsonArray()) {
                    def.type = parseCats(o.getAsJsonArray("type"));
                }
                // Optional per-shop rail labels — default stays "Tier"/"Type" when absent.
                if (o.has("tierLabel")) def.tierLabel = o.get("tierLabel").getAsString();
                if (o.has("typeLabel")) def.typeLabel = o.get("typeLabel").getAsString();
            }
            map.put(e.getKey(), def);
        }
        return map;
    }

    private static List<CatDef> parseCats(JsonArray arr) {
        List<CatDef> defs = new ArrayList<>();
        for (JsonElement ce : arr) {
            if (!ce.isJsonObject()) continue;
            JsonObject co = ce.getAsJsonObject();
            CatDef d = new CatDef();
            if (co.has("name")) d.name = co.get("name").getAsString();
            // "slots" must be a string spec such as "0-12,40"; a JSON array there throws out of
            // parsing.
            if (co.has("slots")) parseSlots(co.get("slots").getAsString(), d.slots);
            if (co.has("match") && co.get("match").isJsonArray()) {
                for (JsonElement m : co.getAsJsonArray("match")) d.match.add(m.getAsString());
            }
            defs.add(d);
        }
        return defs;
    }

    /** Parse "0-12,14-26,40" into slot indices (ranges inclusive). */
    private static void parseSlots(String spec, Set<Integer> out) {
        for (String part : spec.split(",")) {
            part = part.trim();
            if (part.isEmpty()) continue;
            try {
                if (part.contains("-")) {
                    // A negative number splits wrongly and the part is dropped by the catch below.
                    String[] r = part.split("-");
                    int a = Integer.parseInt(r[0].trim()), b = Integer.parseInt(r[1].trim());
                    // Reversed bounds are accepted: "12-0" gives the same slots as "0-12".
                    for (int i = Math.min(a, b); i <= Math.max(a, b); i++) out.add(i);
                } else {
                    out.add(Integer.parseInt(part));
                }
            } catch (Exception ignored) { }
        }
    }
}
