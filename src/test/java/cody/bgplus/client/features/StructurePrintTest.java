package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.LoopbackBackend;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.LootStatsTracker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Structure scanner: bundled templates against the threshold, ruined portals, the find cue, prune/delete. */
class StructurePrintTest {

    private static final String BELL = "minecraft:block.note_block.bell";
    private static class_638 overworld;

    @BeforeAll
    static void registerFeature() {
        TestGame.client();
        new StructurePrintFeature().register();
    }

    @BeforeEach
    void freshResourceWorld() {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        cfg.structureScanEnabled = cfg.structurePortalDetect = cfg.structureCueSound = cfg.structureCueToast = true;
        cfg.structureScanThreshold = 75;
        cfg.structureCueSoundSource = ModConfig.SoundSource.VANILLA;
        cfg.structureCueVanillaSound = BELL;
        cfg.bootyCommunitySync = false;
        StructurePrintFeature.clearScans();
        overworld = mc.field_1687;
        mc.field_1724.method_5814(0, 64, 0);
        mc.field_1687 = new class_638(class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("resource")));
        mc.method_1483().clearPlayed();
    }

    @AfterEach
    void restoreWorld() {
        class_310.method_1551().field_1687 = overworld;
    }

    private static class_2248 block(String id) {
        class_2960 key = class_2960.method_60654(id);
        return class_7923.field_41175.method_10250(key) ? class_7923.field_41175.method_63535(key)
                : class_2378.method_10230(class_7923.field_41175, key, new class_2248(key, false, false));
    }

    /** Places the first {@code count} blocks of the first bundled template at (x, y, z). */
    private static String placeTemplate(class_310 mc, int x, int y, int z, int count) throws Exception {
        JsonElement t = JsonParser.parseReader(new InputStreamReader(
                StructurePrintFeature.class.getResourceAsStream("/assets/bgplus/structures/templates.json"))).getAsJsonArray().get(0);
        JsonArray blocks = t.getAsJsonObject().getAsJsonArray("blocks");
        for (int i = 0; i < count && i < blocks.size(); i++) {
            JsonArray b = blocks.get(i).getAsJsonArray();
            mc.field_1687.method_8501(new class_2338(x + b.get(0).getAsInt(), y + b.get(1).getAsInt(), z + b.get(2).getAsInt()),
                    block(b.get(3).getAsString()).method_9564());
        }
        return t.getAsJsonObject().get("name").getAsString() + ":" + blocks.size();
    }

    private static long bells(class_310 mc) {
        return mc.method_1483().played().stream().filter(p -> p.id().toString().equals(BELL)).count();
    }

    @Test
    void fullTemplateIsFoundSavedCuedOnceAndShared() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        try (LoopbackBackend backend = new LoopbackBackend(body -> "{}")) {
            cfg.bootyCommunitySync = true;
            cfg.communityEndpointUrl = backend.url();
            cfg.communityToken = "tok";
            String name = placeTemplate(mc, 5, 70, 5, 99).split(":")[0];
            placeTemplate(mc, 5, 70, 20, 99); // the same structure again, 15 blocks on
            TestGame.tick(mc, 3);
            List<StructurePrintFeature.Detection> found = StructurePrintFeature.detections();
            assertEquals(1, found.size(), "a second find within 32 blocks is the same one");
            assertEquals(name, found.get(0).name);
            assertEquals(5, found.get(0).x);
            assertEquals("resource", found.get(0).dim);
            assertTrue(Files.readString(FabricLoader.getInstance().getGameDir().resolve("bgplus/structures.json")).contains(name));
            assertEquals(1, bells(mc), "one cue sound per find");
            class_332 g = new class_332(mc);
            mc.field_1705.method_1753(g, mc.method_61966());
            assertTrue(g.drawnTexts().stream().anyMatch(t -> t.text().replaceAll("§.", "").equals("Structure found: " + name)));
            backend.awaitPosts(1);
            assertTrue(backend.posts.get(0).contains("\"type\":\"structure\"") && backend.posts.get(0).contains(name), backend.posts.toString());
            StructurePrintFeature.clearScans();
            assertTrue(StructurePrintFeature.detections().isEmpty());
        } finally {
            cfg.communityToken = "";
        }
    }

    @Test
    void templateBelowThresholdIsNotFound() throws Exception {
        class_310 mc = TestGame.client();
        int size = Integer.parseInt(placeTemplate(mc, 5, 70, 5, 0).split(":")[1]);
        placeTemplate(mc, 5, 70, 5, size * 70 / 100);
        TestGame.tick(mc, 3);
        assertTrue(StructurePrintFeature.detections().isEmpty());
    }

    @Test
    void netherrackPatchIsARuinedPortal() {
        class_310 mc = TestGame.client();
        for (int i = 0; i < 12; i++) mc.field_1687.method_8501(new class_2338(i, 65, 3), block("minecraft:netherrack").method_9564());
        TestGame.tick(mc, 3);
        StructurePrintFeature.Detection d = StructurePrintFeature.detections().get(0);
        assertEquals("Ruined Portal", d.name);
        assertEquals(5, d.x);
    }

    @Test
    void pruneAndMapDeleteRemoveDetections() throws Exception {
        class_310 mc = TestGame.client();
        placeTemplate(mc, 5, 70, 5, 99);
        TestGame.tick(mc, 3);
        assertFalse(StructurePrintFeature.removeDetection(5, 6));
        try {
            LootStatsTracker.setServerCycleStartMs(System.currentTimeMillis() + 1000);
            assertEquals(1, StructurePrintFeature.pruneOldCycle());
        } finally {
            LootStatsTracker.setServerCycleStartMs(0);
        }
        mc.field_1687 = new class_638(class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("resource")));
        placeTemplate(mc, 5, 70, 5, 99);
        TestGame.tick(mc, 3);
        assertTrue(StructurePrintFeature.removeDetection(5, 5));
        assertTrue(StructurePrintFeature.detections().isEmpty());
    }

    @Test
    void testCueSoundPlaysTheFindSoundOnce() {
        class_310 mc = TestGame.client();
        StructurePrintFeature.testCueSound();
        TestGame.tick(mc, 1);
        assertEquals(1, bells(mc));
    }
}
