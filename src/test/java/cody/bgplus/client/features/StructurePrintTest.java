/*
 * Runs the structure scanner against test servers and a world. Blocks from the first bundled
 * template, or a netherrack patch, are set into the resource world and a few ticks scan them. The
 * tests then check the detections list, the saved structures file, the bell cue, the HUD and the
 * post to a community endpoint. Each test starts from cleared waypoints in the resource world,
 * with every cue on, a threshold of 75 and community sync off; the world field is put back
 * afterwards. The last test rejoins after moving the community cycle start, which is expected to
 * prune older finds.
 */
package cody.bgplus.client.features;

import static cody.bgplus.client.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.LoopbackBackend;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7923;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.Servers;

/** Structure scanner as the mod runs it: templates against the threshold, ruined portals, the find cue, the test toggle, the join prune. */
class StructurePrintTest {

    /**
     * Cue sound id; bells counts how often it was played.
     */
    private static final String BELL = "minecraft:block.note_block.bell";
    /**
     * Folder the test servers keep their map in, made fresh by JUnit for this class.
     */
    @TempDir static Path mapRoot;
    private static Servers servers;
    private static class_310 mc;
    private static class_638 overworld;

    @BeforeAll
    static void start() {
        // The game is started against these servers, so they must be up first.
        servers = Servers.start(mapRoot);
        TestGame.started(servers);
        mc = class_310.method_1551();
    }

    @AfterAll
    static void stop() {
        servers.close();
    }

    @BeforeEach
    void freshResourceWorld() {
        ModConfig cfg = TestGame.config();
        // Scan, portal check and all three cues on; community sync stays off unless a test turns
        // it on.
        cfg.structureScanEnabled = cfg.structurePortalDetect = cfg.structureCueSound = cfg.structureCueToast = cfg.structureCueBeacon = true;
        cfg.structureScanThreshold = 75;
        cfg.structureCueSoundSource = ModConfig.SoundSource.VANILLA;
        cfg.structureCueVanillaSound = BELL;
        cfg.bootyCommunitySync = false;
        // Clears waypoints left by the previous test before entering the resource world.
        run("/bgplus map clearwaypoints");
        // Kept so restoreWorld and the tests can switch back out of the resource world.
        overworld = mc.field_1687;
        BootyTrackerTest.enter("resource");
        // Sounds played while entering are cleared, so bells counts only this test's cues.
        mc.method_1483().clearPlayed();
    }

    @AfterEach
    void restoreWorld() {
        mc.field_1687 = overworld;
    }

    private static class_2248 block(String id) {
        // Takes the block already registered under the id, or registers a plain new one, so every
        // template id can be placed even if the registry lacks it.
        class_2960 key = class_2960.method_60654(id);
        return class_7923.field_41175.method_10250(key) ? class_7923.field_41175.method_63535(key)
                : class_2378.method_10230(class_7923.field_41175, key, new class_2248(key, false, false));
    }

    /** Places the first {@code count} blocks of the first bundled template at (x, y, z); "name:size". */
    private static String placeTemplate(int x, int y, int z, int count) throws Exception {
        JsonElement t = JsonParser.parseReader(new InputStreamReader(
                StructurePrintFeature.class.getResourceAsStream("/assets/bgplus/structures/templates.json"))).getAsJsonArray().get(0);
        JsonArray blocks = t.getAsJsonObject().getAsJsonArray("blocks");
        // Stops at count or at the end of the list, whichever comes first; count 0 places nothing
        // and only returns the name and size.
        for (int i = 0; i < count && i < blocks.size(); i++) {
            // Each entry is [dx, dy, dz, block id], offset from the given corner.
            JsonArray b = blocks.get(i).getAsJsonArray();
            mc.field_1687.method_8501(new class_2338(x + b.get(0).getAsInt(), y + b.get(1).getAsInt(), z + b.get(2).getAsInt()),
                    block(b.get(3).getAsString()).method_9564());
        }
        return t.getAsJsonObject().get("name").getAsString() + ":" + blocks.size();
    }

    private static long bells() {
        return mc.method_1483().played().stream().filter(p -> p.id().toString().equals(BELL)).count();
    }

    @Test
    void fullTemplateIsFoundSavedCuedOnceAndShared() throws Exception {
        ModConfig cfg = TestGame.config();
        // The loopback backend answers every post with an empty JSON object and keeps the bodies
        // for the checks below.
        try (LoopbackBackend backend = new LoopbackBackend(body -> "{}")) {
            cfg.bootyCommunitySync = true;
            cfg.communityEndpointUrl = backend.url();
            cfg.communityToken = "tok";
            String name = placeTemplate(3, 66, 12, 99).split(":")[0];
            // Same x and y; z is 12 for the first copy and 27 for this one.
            placeTemplate(3, 66, 27, 99); // the same structure again, 15 blocks on
            run("tick 3");
            List<StructurePrintFeature.Detection> found = StructurePrintFeature.detections();
            assertEquals(1, found.size(), "a second find within 32 blocks is the same one");
            assertEquals(name, found.get(0).name);
            // The find is reported at the x the template was placed at.
            assertEquals(3, found.get(0).x);
            assertEquals("resource", found.get(0).dim);
            assertTrue(Files.readString(FabricLoader.getInstance().getGameDir().resolve("bgplus/structures.json")).contains(name));
            assertEquals(1, bells(), "one cue sound per find");
            String hud = BootyTrackerTest.hud();
            assertTrue(hud.contains("Structure found: " + name) && hud.contains(name + " • 13m"), hud);
            backend.awaitPosts(1);
            assertTrue(backend.posts.get(0).contains("\"type\":\"structure\"") && backend.posts.get(0).contains(name), backend.posts.toString());
        } finally {
            // Puts the token and endpoint back for later tests.
            cfg.communityToken = "";
            cfg.communityEndpointUrl = servers.communityUrl();
        }
    }

    @Test
    void templateBelowThresholdIsNotFound() throws Exception {
        int size = Integer.parseInt(placeTemplate(5, 70, 5, 0).split(":")[1]);
        // Places 70% of the blocks, rounded down by integer division: with 40 blocks that is 40 *
        // 70 / 100 = 28, under the threshold of 75.
        placeTemplate(5, 70, 5, size * 70 / 100);
        run("tick 3");
        assertTrue(StructurePrintFeature.detections().isEmpty());
    }

    @Test
    void netherrackPatchIsARuinedPortal() {
        // Twelve netherrack blocks in a row at x 0 to 11, y 65, z 3; the find is expected at x 5.
        for (int i = 0; i < 12; i++) mc.field_1687.method_8501(new class_2338(i, 65, 3), block("minecraft:netherrack").method_9564());
        run("tick 3");
        StructurePrintFeature.Detection d = StructurePrintFeature.detections().get(0);
        assertEquals("Ruined Portal", d.name);
        assertEquals(5, d.x);
    }

    @Test
    void testToggleAndSavePlaysTheFindSoundOnce() {
        // Switches back to the saved overworld before flipping the toggle.
        mc.field_1687 = overworld;
        TestGame.flipSetting("▶ Test find sound");
        assertEquals(1, bells());
    }

    @Test
    void joinPrunesDetectionsOfTheOldCycle() throws Exception {
        ModConfig cfg = TestGame.config();
        cfg.communityUsername = "Tester";
        cfg.communityToken = TestGame.register(servers.communityUrl(), "Tester");
        placeTemplate(5, 70, 5, 99);
        run("tick 3");
        mc.field_1687 = overworld;
        // A cycle start one second ahead makes the find just made older than the current cycle.
        servers.community.cycleStartMs = System.currentTimeMillis() + 1000;
        // A fresh start joins the local server, which is expected to print the reset message and
        // clear the old find.
        TestGame.started(null).join("127.0.0.1:25565");
        // The joined world becomes the one restoreWorld puts back.
        overworld = mc.field_1687;
        TestGame.until(() -> TestGame.printed().contains("Myrk reset - cleared 1 waypoint(s) from the old world."));
        assertTrue(StructurePrintFeature.detections().isEmpty(), TestGame.printed());
    }
}
