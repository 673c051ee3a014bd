package cody.bgplus.client.map;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.BootyStateManager;
import cody.bgplus.client.features.DeathWaypointFeature;
import cody.bgplus.client.features.StructurePrintFeature;
import cody.bgplus.client.stats.SupplyDropTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1959;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

/**
 * Every marker the map, minimap and route show for one dimension: detected structures, booty
 * clusters, supply drops, the death point and custom/shared waypoints. Collected once and cached
 * until {@link #refresh()} or a second has passed (structures turn "done" as the player walks by).
 */
@Environment(EnvType.CLIENT)
public final class MapWaypoints {
    private MapWaypoints() {}

    /** One map point. {@code color} is ARGB; {@code done} = visited / looted / collected. */
    @Environment(EnvType.CLIENT)
    public record Marker(String name, String category, int color, int x, int y, int z, boolean done) {}

    /** Categories that are not structure names. */
    private static final Set<String> FIXED = Set.of("Booty", "Supply Drops", "Death", "Custom", "Shared", MapRoute.DEST_CATEGORY);
    /** The colours a legend right-click steps through (RGB). */
    private static final int[] PALETTE = { 0xFFD700, 0x55FFFF, 0xFF5555, 0x55FF55, 0xFFFFFF, 0x5599FF,
            0xFF55FF, 0xFFAA00, 0xAA55FF, 0xAAAAAA };
    /** A structure counts as visited once the player came this close (X/Z). */
    private static final int VISIT_DIST = 16;
    private static final long CACHE_MS = 1000;

    private static final Map<String, List<Marker>> cache = new HashMap<>();
    private static long cachedAtMs;
    /** Visited structures as "dim:x:z" (this session). */
    private static final Set<String> visited = new HashSet<>();

    public static synchronized void refresh() {
        cache.clear();
    }

    public static synchronized List<Marker> collect(String dim) {
        long now = System.currentTimeMillis();
        if (now - cachedAtMs > CACHE_MS) { cache.clear(); cachedAtMs = now; }
        return cache.computeIfAbsent(dim == null ? "" : dim, MapWaypoints::build);
    }

    private static List<Marker> build(String dim) {
        List<Marker> out = new ArrayList<>();
        class_310 mc = class_310.method_1551();
        boolean here = mc != null && mc.field_1724 != null && mc.field_1687 != null
                && dim.equals(mc.field_1687.method_27983().method_29177().method_12832());
        for (StructurePrintFeature.Detection d : StructurePrintFeature.detections()) {
            if (!dim.equals(d.dim)) continue;
            String key = dim + ":" + d.x + ":" + d.z;
            if (here && Math.hypot(mc.field_1724.method_23317() - d.x, mc.field_1724.method_23321() - d.z) <= VISIT_DIST)
                visited.add(key);
            out.add(new Marker(d.name, d.name, colorFor(d.name), d.x, d.y, d.z, visited.contains(key)));
        }
        for (BootyStateManager.Cluster c : BootyStateManager.get().clusters(dim))
            out.add(new Marker(c.count > 1 ? "Booty ×" + c.count : "Booty", "Booty", colorFor("Booty"), c.x, c.y, c.z, c.looted));
        // Supply drops only ever land in the resource world.
        if ("resource".equals(dim))
            for (SupplyDropTracker.SupplyDrop s : SupplyDropTracker.get().allDrops())
                out.add(new Marker("Supply Drop", "Supply Drops", colorFor("Supply Drops"), s.landX, s.landY, s.landZ, s.collected));
        DeathWaypointFeature.DeathPoint dp = DeathWaypointFeature.current();
        if (dp != null && dim.equals(dp.dim))
            out.add(new Marker("☠ Death point", "Death", colorFor("Death"), dp.x, dp.y, dp.z, false));
        Set<String> own = new HashSet<>();
        for (CustomWaypoints.WP w : CustomWaypoints.all()) {
            own.add(w.dim + ":" + w.x + ":" + w.z);
            if (dim.equals(w.dim)) out.add(new Marker(w.name, "Custom", colorFor("Custom"), w.x, w.y, w.z, false));
        }
        // Shared entries that are our own waypoints coming back from the server are not doubled.
        for (CustomWaypoints.SharedWP s : CustomWaypoints.shared())
            if (dim.equals(s.dim) && !own.contains(s.dim + ":" + s.x + ":" + s.z))
                out.add(new Marker(s.name + " §7(" + s.by + ")", "Shared", colorFor("Shared"), s.x, s.y, s.z, false));
        return out;
    }

    public static boolean isStructureCategory(String cat) {
        return cat != null && !FIXED.contains(cat);
    }

    /** Hidden when nearer than structureMapHideNear or farther than structureMapHideFar (0 = off). */
    public static boolean structureHiddenByDistance(int x, int z, double px, double pz, ModConfig cfg) {
        double d = Math.hypot(x - px, z - pz);
        return (cfg.structureMapHideNear > 0 && d <= cfg.structureMapHideNear)
                || (cfg.structureMapHideFar > 0 && d > cfg.structureMapHideFar);
    }

    /** The biome at a block as a title-case name ("Dark Forest"); "" when unknown. */
    public static String biomeName(class_310 mc, int x, int y, int z) {
        if (mc == null || mc.field_1687 == null) return "";
        class_6880<class_1959> b = mc.field_1687.method_22385().method_24854(x >> 2, y >> 2, z >> 2);
        if (b == null) return "";
        class_2960 id = mc.field_1687.method_30349().method_46759(class_7924.field_41236)
                .map(r -> r.method_10221(b.comp_349())).orElse(null);
        if (id == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String w : id.method_12832().split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    /** ARGB colour of a category: the user's pick, else the built-in default. */
    public static int colorFor(String cat) {
        Integer c = ModConfig.get().mapMarkerColors.get(cat);
        return 0xFF000000 | (c != null ? c : defaultColor(cat));
    }

    private static int defaultColor(String cat) {
        return switch (cat) {
            case "Booty" -> 0xFFD700;
            case "Supply Drops" -> 0x55FFFF;
            case "Death" -> 0xFF5555;
            case "Custom" -> 0x55FF55;
            case "Shared" -> 0x5599FF;
            default -> PALETTE[Math.floorMod(cat.hashCode(), PALETTE.length)];
        };
    }

    /** Step a category to the next palette colour and save it. */
    public static void cycleColor(String cat) {
        int cur = colorFor(cat) & 0xFFFFFF, i = 0;
        while (i < PALETTE.length && PALETTE[i] != cur) i++;
        ModConfig.get().mapMarkerColors.put(cat, PALETTE[(i + 1) % PALETTE.length]);
        AutoConfig.getConfigHolder(ModConfig.class).save();
        refresh();
    }
}
