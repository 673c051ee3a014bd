/*
 * Scans chunks loaded near the player, two per tick, for block patterns from a bundled
 * templates.json and, in the "resource" dimension, for high netherrack clusters counted as Ruined
 * Portals. Every hit goes through found, which drops repeats near an earlier find of the same
 * name, rewrites the JSON list in the game directory and fires the enabled cues. The world-render
 * callback writes each beacon's screen position and visibility, and the HUD callback reads them to
 * draw the markers, expires beacons and draws the toast. Detections and templates load lazily on
 * first use. Changes to the list happen under the class monitor that the public static methods
 * also lock.
 */
package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.map.RouteBeacon;
import cody.bgplus.client.stats.LootStatsTracker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_310;
import net.minecraft.class_7923;

/**
 * Structure scanner: chunks loaded near the player are matched against the bundled block
 * templates (assets/bgplus/structures/templates.json), and in the resource world netherrack
 * patches mark Ruined Portals. A find is saved to bgplus/structures.json, announced by sound,
 * an on-screen beacon and a toast under the booty widget, and shared with the community.
 */
@Environment(EnvType.CLIENT)
public class StructurePrintFeature {
    /**
     * Pretty printing keeps structures.json readable, since save rewrites the whole list on each
     * change.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "bgplus/structures.json";
    /** Chunks scanned per tick, within this many chunks of the player. */
    private static final int CHUNKS_PER_TICK = 2, SCAN_RADIUS = 4;
    /** Surface structures only: each column is read this far down from its top block. */
    private static final int SCAN_DEPTH = 24;
    /** A find this close (blocks) to one of the same name is that one again. */
    private static final int SAME_FIND_BLOCKS = 32;
    /**
     * A chunk counts as a portal only with at least 12 netherrack blocks above y 60, counting only
     * blocks within the scanned depth of each column.
     */
    private static final int PORTAL_NETHERRACK = 12, PORTAL_ABOVE_Y = 60;
    /**
     * The toast stays up for 5 s after the find time.
     */
    private static final long TOAST_MS = 5000;

    /** One detected structure. */
    @Environment(EnvType.CLIENT)
    public static final class Detection {
        /**
         * These fields are what Gson writes to and reads from structures.json. dim holds only the
         * dimension id path, e.g. "resource", which pruneOldCycle and the dedupe in found compare.
         */
        public String name, dim;
        public int x, y, z;
        public long timeMs;
    }

    /** A template: its name, and block ids at offsets from its first block's anchor. */
    private record Template(String name, int[][] offsets, String[] ids) {}

    @Environment(EnvType.CLIENT)
    private static final class Beacon {
        final Detection d;
        final long untilMs;
        boolean onScreen;
        float sx, sy;
        Beacon(Detection d, long untilMs) { this.d = d; this.untilMs = untilMs; }
    }

    /** Loaded on first use. */
    private static List<Detection> detections;
    /**
     * Set to a list before loading starts, so a failed load is not retried: whatever was parsed
     * before the error stays.
     */
    private static List<Template> templates;
    /**
     * Keys of chunks already scanned in scannedWorld. A chunk is never rescanned until the world
     * object changes, and clearScans leaves this set alone.
     */
    private static final Set<Long> scanned = new HashSet<>();
    private static class_1937 scannedWorld;
    /**
     * Copy-on-write lets the render and HUD loops iterate while found adds and removeIf expires,
     * without a ConcurrentModificationException.
     */
    private static final List<Beacon> beacons = new CopyOnWriteArrayList<>();
    private static String toast;
    private static long toastUntilMs;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null || client.field_1687 == null) return;
            if (!ServerGuard.isAllowed() || !ModConfig.get().structureScanEnabled) return;
            class_1937 world = client.field_1687;
            // A new world (dimension change, rejoin) is scanned afresh.
            if (world != scannedWorld) { scanned.clear(); scannedWorld = world; }
            // Flooring before the shift puts negative positions in the right chunk: x -0.5 floors
            // to -1, which shifts to chunk -1, where a plain cast would give 0.
            int pcx = (int) Math.floor(client.field_1724.method_23317()) >> 4;
            int pcz = (int) Math.floor(client.field_1724.method_23321()) >> 4;
            int budget = CHUNKS_PER_TICK;
            // The 9×9 square of 81 chunks (radius 4) takes at least 41 ticks at 2 per tick. Chunks
            // that are skipped don't use up the budget, and the budget ends both loops.
            for (int cx = pcx - SCAN_RADIUS; cx <= pcx + SCAN_RADIUS && budget > 0; cx++) {
                for (int cz = pcz - SCAN_RADIUS; cz <= pcz + SCAN_RADIUS && budget > 0; cz++) {
                    // The z value is masked so a negative z can't sign-extend over x: cx 1, cz -1
                    // gives 0x00000001FFFFFFFF.
                    long key = ((long) cx << 32) | (cz & 0xFFFFFFFFL);
                    // A chunk whose lookup returns null is not marked, so it is tried again on a
                    // later tick.
                    if (scanned.contains(key) || world.method_8402(cx, cz, class_2806.field_12803, false) == null) continue;
                    scanned.add(key);
                    scanChunk(world, cx, cz);
                    budget--;
                }
            }
        });

        // Project each beacon into screen space, as party pings are.
        WorldRenderEvents.END.register(ctx -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null || beacons.isEmpty() || mc.field_1690.field_1842) return;
            String curDim = dim(mc.field_1687);
            for (Beacon b : beacons) {
                // Beacons from another dimension are marked off-screen rather than projected.
                float[] at = b.d.dim.equals(curDim) ? RouteBeacon.project(ctx, b.d.x, b.d.y, b.d.z) : null;
                b.onScreen = at != null;
                if (at != null) { b.sx = at[0]; b.sy = at[1]; }
            }
        });

        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.field_1687 == null || !ServerGuard.isAllowed()) return;
            long now = System.currentTimeMillis();
            // Beacons expire here in the HUD pass, not when they are projected.
            beacons.removeIf(b -> now > b.untilMs);
            for (Beacon b : beacons) if (b.onScreen) RouteBeacon.drawMarker(g, mc, b.sx, b.sy, b.d.x, b.d.y, b.d.z, b.d.name, 0xFFFFAA00);
            if (toast != null && now < toastUntilMs) {
                // The toast sits 2 px below the bottom edge of the booty widget's box, wherever
                // that widget is placed.
                int[] box = BootyHudFeature.getWidgetBounds(mc, ModConfig.get());
                g.method_51433(mc.field_1772, toast, box[0], box[1] + box[3] + 2, 0xFFFFFFFF, true);
            }
        });
    }

    // ---- Scanning ---------------------------------------------------------------

    private static void scanChunk(class_1937 world, int cx, int cz) {
        ModConfig cfg = ModConfig.get();
        String dim = dim(world);
        boolean portals = cfg.structurePortalDetect && "resource".equals(dim);
        // Kept as long because these coordinate sums grow with every netherrack block counted
        // across the chunk.
        long sx = 0, sy = 0, sz = 0;
        int netherrack = 0;
        List<Template> known = templates();
        for (int x = cx << 4; x < (cx << 4) + 16; x++) {
            for (int z = cz << 4; z < (cz << 4) + 16; z++) {
                // Each column is read from the block below its top height downward for 24 blocks,
                // stopping at the world's bottom: top 70 reads y 69 to 46.
                int top = world.method_8624(class_2902.class_2903.field_13202, x, z);
                for (int y = top - 1; y >= Math.max(world.method_31607(), top - SCAN_DEPTH); y--) {
                    class_2680 state = world.method_8320(new class_2338(x, y, z));
                    // Air is skipped, so a template whose first block is air never anchors.
                    if (state.method_26215()) continue;
                    String id = blockId(state);
                    if (portals && y > PORTAL_ABOVE_Y && id.equals("minecraft:netherrack")) {
                        netherrack++; sx += x; sy += y; sz += z;
                    }
                    // Only positions holding a template's first block can anchor it.
                    for (Template t : known) {
                        if (!t.ids[0].equals(id)) continue;
                        // The origin is this block minus the first offset. With a first offset of
                        // (1,0,2) at (101,64,202) the origin is (100,64,200), and every offset is
                        // checked from there, including blocks in other chunks.
                        int ox = x - t.offsets[0][0], oy = y - t.offsets[0][1], oz = z - t.offsets[0][2];
                        int hit = 0;
                        for (int i = 0; i < t.ids.length; i++) {
                            class_2338 p = new class_2338(ox + t.offsets[i][0], oy + t.offsets[i][1], oz + t.offsets[i][2]);
                            if (t.ids[i].equals(blockId(world.method_8320(p)))) hit++;
                        }
                        // The threshold is a percentage, compared in integers: at 80 with 10
                        // blocks, 8 hits are needed. Every anchor that passes calls found, which
                        // suppresses the repeats.
                        if (hit * 100 >= cfg.structureScanThreshold * t.ids.length) found(dim, t.name, ox, oy, oz);
                    }
                }
            }
        }
        // The portal spot is the truncated average of the counted netherrack positions.
        if (netherrack >= PORTAL_NETHERRACK) {
            found(dim, "Ruined Portal", (int) (sx / netherrack), (int) (sy / netherrack), (int) (sz / netherrack));
        }
    }

    private static String blockId(class_2680 state) {
        // The registry id as "namespace:path", e.g. "minecraft:netherrack", the form the template
        // ids must use.
        return String.valueOf(class_7923.field_41175.method_10221(state.method_26204()));
    }

    private static String dim(class_1937 world) {
        // Only the path of the dimension id is kept, so "resource" matches regardless of
        // namespace.
        return world.method_27983().method_29177().method_12832();
    }

    private static synchronized List<Template> templates() {
        if (templates != null) return templates;
        templates = new ArrayList<>();
        try (InputStream in = StructurePrintFeature.class.getResourceAsStream("/assets/bgplus/structures/templates.json")) {
            // The JSON is an array of objects with a "name" and "blocks", each block being [x, y,
            // z, id]. A missing resource or bad JSON throws inside the try and is logged.
            for (JsonElement el : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonArray blocks = el.getAsJsonObject().getAsJsonArray("blocks");
                int[][] offsets = new int[blocks.size()][];
                String[] ids = new String[blocks.size()];
                for (int i = 0; i < blocks.size(); i++) {
                    JsonArray b = blocks.get(i).getAsJsonArray();
                    offsets[i] = new int[]{b.get(0).getAsInt(), b.get(1).getAsInt(), b.get(2).getAsInt()};
                    ids[i] = b.get(3).getAsString();
                }
                // Templates with no blocks are left out because scanChunk reads ids[0].
                if (ids.length > 0) templates.add(new Template(el.getAsJsonObject().get("name").getAsString(), offsets, ids));
            }
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load structure templates: {}", ex.getMessage());
        }
        return templates;
    }

    /** Stores a new find (not one near a same-named one), then cues it and shares it. */
    private static void found(String dim, String name, int x, int y, int z) {
        // The detection is created outside the lock so the cue code after the lock can still use
        // it.
        Detection d = new Detection();
        synchronized (StructurePrintFeature.class) {
            for (Detection o : list()) {
                long dx = o.x - x, dz = o.z - z;
                // Only horizontal distance counts and y is ignored. Finds 20 and 25 blocks apart
                // give 400 + 625 = 1025 > 1024, so that one is new.
                if (o.name.equals(name) && dim.equals(o.dim) && dx * dx + dz * dz <= SAME_FIND_BLOCKS * SAME_FIND_BLOCKS) return;
            }
            d.name = name; d.dim = dim; d.x = x; d.y = y; d.z = z;
            d.timeMs = System.currentTimeMillis();
            detections.add(d);
            // The whole list is rewritten to disk for every new find.
            save();
        }
        ModConfig cfg = ModConfig.get();
        // The same sound the settings' test toggle plays.
        if (cfg.structureCueSound) testCueSound();
        // The beacon lasts at least 1 s even when the setting is 0 or less.
        if (cfg.structureCueBeacon) beacons.add(new Beacon(d, d.timeMs + Math.max(1, cfg.structureCueBeaconSeconds) * 1000L));
        if (cfg.structureCueToast) {
            toast = "§eStructure found: §f" + name;
            toastUntilMs = d.timeMs + TOAST_MS;
        }
        // Only the name and x, z are shared, and only when bootyCommunitySync is on.
        if (cfg.bootyCommunitySync) {
            CommunityClient.submitStructures(cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                    List.of(new CommunityClient.StructureLabel(name, x, z)));
        }
    }

    // ---- Stored detections ------------------------------------------------------

    private static List<Detection> list() {
        // Not synchronized itself; every caller shown here holds the class monitor. Entries that
        // are null or have no name are dropped. A failed read logs and leaves an empty list, which
        // the next save writes over the file.
        if (detections == null) {
            detections = new ArrayList<>();
            Path path = FabricLoader.getInstance().getGameDir().resolve(FILE);
            if (Files.exists(path)) {
                try {
                    List<Detection> loaded = GSON.fromJson(Files.readString(path), new TypeToken<List<Detection>>() {}.getType());
                    if (loaded != null) for (Detection d : loaded) if (d != null && d.name != null) detections.add(d);
                } catch (Exception ex) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load structures: {}", ex.getMessage());
                }
            }
        }
        return detections;
    }

    private static void save() {
        Path path = FabricLoader.getInstance().getGameDir().resolve(FILE);
        try {
            // Creates the bgplus folder when it doesn't exist yet.
            Files.createDirectories(path.getParent());
            Files.writeString(path, GSON.toJson(detections));
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save structures: {}", ex.getMessage());
        }
    }

    /** Every detection, as a new list (for the map's markers). */
    public static synchronized List<Detection> detections() {
        // Callers get a copy, so they can iterate without holding the lock.
        return new ArrayList<>(list());
    }

    /**
     * Resource-world detections from before the current Myrk cycle. Nothing goes while the cycle
     * start is unknown (0). Returns how many were removed.
     */
    public static synchronized int pruneOldCycle() {
        long cutoff = LootStatsTracker.currentMyrkCycleStartMs();
        // A cycle start of 0 or below means unknown, and nothing is removed.
        if (cutoff <= 0) return 0;
        int before = list().size();
        detections.removeIf(d -> "resource".equals(d.dim) && d.timeMs < cutoff);
        int removed = before - detections.size();
        if (removed > 0) save();
        return removed;
    }

    public static synchronized void clearScans() {
        // Clears finds and beacons but not the scanned set, so chunks already scanned aren't
        // rescanned until the world changes.
        list().clear();
        beacons.clear();
        save();
    }

    /** Removes the detection at exactly (x, z), as a map marker's delete does. */
    public static synchronized boolean removeDetection(int x, int z) {
        // Matches x and z exactly, whatever the dimension or y, so every detection at that spot is
        // removed.
        boolean removed = list().removeIf(d -> d.x == x && d.z == z);
        if (removed) save();
        return removed;
    }

    /** Plays the find sound once with the current cue settings. */
    public static void testCueSound() {
        ModConfig c = ModConfig.get();
        AlertSound.test(c.structureCueSoundSource, c.structureCueVanillaSound, "structure-sounds",
                c.structureCueSoundFile, c.structureCueVolume);
    }
}
