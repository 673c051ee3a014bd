/*
 * Checks terrain capture on a started client whose servers store files under a temporary
 * directory. Before each test, world resets the map, places a red block in the open and another
 * under water, waits past the capture interval and ticks, so one tile at 0,0 is captured. The
 * tests read back the local PNG tiles and the export key's status line, look for uploaded tiles in
 * the server's folder, and run /bgplus map reset.
 */
package cody.bgplus.client.features;

import static cody.bgplus.client.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.map.MapTiles;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1011;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3620;
import net.minecraft.class_638;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.Servers;

/** Terrain capture into local tiles, the export-map key's status line, the team-map upload and /bgplus map reset. */
class MapExportFeatureTest {
    /**
     * A test block whose map colour is set in start.
     */
    private static final class_2248 RED = new class_2248(class_2960.method_60655("bgtest", "red"), false, false);
    /**
     * Static, so all tests share one directory; the servers keep uploaded tiles under it.
     */
    @TempDir static Path mapRoot;
    private static Servers servers;

    @BeforeAll
    static void start() {
        // Written pixels read back as 0xFFCC2020, this colour with full alpha.
        RED.mapColor = new class_3620(0xCC2020);
        servers = Servers.start(mapRoot);
        TestGame.started(servers);
    }

    @AfterAll
    static void stop() {
        servers.close();
    }

    @BeforeEach
    void world() throws Exception {
        ModConfig cfg = TestGame.config();
        cfg.mapCaptureEnabled = cfg.mapSeeThroughWater = cfg.mapUploadEnabled = true;
        cfg.mapCaptureIntervalMs = 100;
        // An empty token means no upload unless a test sets one.
        cfg.communityToken = "";
        // Clears the previous test's tiles, so each test starts with only the tile captured below.
        run("/bgplus map reset");
        class_638 w = class_310.method_1551().field_1687;
        w.method_8501(new class_2338(5, 70, 7), RED.method_9564());
        w.method_8501(new class_2338(9, 62, 9), RED.method_9564());
        // Water at y 63 sits over the red block at 62, so column 9, 9 shows a floor seen through
        // water.
        w.method_8501(new class_2338(9, 63, 9), class_2246.field_10382.method_9564());
        // 120 ms is past the 100 ms interval, so the next tick captures.
        Thread.sleep(120);
        run("tick 1");
    }

    private static int pixel(int level, int x, int y) throws Exception {
        // Waits for an empty task on MapTiles.IO before reading, then decodes tile 0,0 of the
        // given level and returns one pixel.
        MapTiles.IO.submit(() -> {}).get();
        try (class_1011 img = class_1011.method_49277(Files.readAllBytes(MapTiles.localFile("overworld", level, 0, 0)))) {
            return img.method_61940(x, y);
        }
    }

    @Test
    void captureWritesTopBlockAndParentsAndTheKeyReportsStatus() throws Exception {
        assertTrue(run("key key.bgplus.export_map").contains("Map: saved 1 captured tile(s), team upload needs a community token."), TestGame.printed());
        assertEquals(0xFFCC2020, pixel(0, 5, 7));
        // Each level halves the scale: block 5, 7 maps to pixel 2, 3 on level 1 (5/2 = 2, 7/2 =
        // 3).
        assertEquals(0xFFCC2020, pixel(1, 2, 3), "level 1 pixel covers blocks 4-5, 6-7");
        // At level 4 one pixel covers 16 blocks, so pixel 0, 0 still holds the red block at 5, 7.
        assertEquals(0xFFCC2020, pixel(4, 0, 0));
        int under = pixel(0, 9, 9);
        assertNotEquals(0xFFCC2020, under, "floor under water is tinted");
        // The pixel must be fully opaque and its lowest byte above 0x20.
        assertTrue((under & 0xFF) > 0x20 && (under >>> 24) == 0xFF, Integer.toHexString(under));
        // Turning the upload setting off changes the key's status to "team upload off".
        TestGame.flipSetting("Upload to the team map");
        assertTrue(run("key key.bgplus.export_map").contains("team upload off"), TestGame.printed());
    }

    @Test
    void changedTileIsUploadedAndStoredWithItsLevels() throws Exception {
        // A non-empty token is enough to switch on the upload to the loopback server.
        TestGame.config().communityToken = "tok";
        run("key key.bgplus.export_map");
        MapTiles.IO.submit(() -> {}).get();
        // After the key, one tick and another wait on the IO queue come before the server-side
        // files are checked.
        run("tick 1");
        MapTiles.IO.submit(() -> {}).get();
        assertTrue(Files.exists(mapRoot.resolve("maptiles/overworld/0/0_0.png")));
        assertTrue(Files.exists(mapRoot.resolve("maptiles/overworld/4/0_0.png")));
        assertTrue(Files.readString(mapRoot.resolve("maptiles/overworld/0/index.json")).contains("\"0_0\""));
    }

    @Test
    void resetDeletesThisDimensionsTilesOrFailsWithoutWorld() throws Exception {
        class_310 mc = class_310.method_1551();
        run("key key.bgplus.export_map");
        MapTiles.IO.submit(() -> {}).get();
        // Five tiles are removed: levels 0-4 of the one captured tile.
        assertTrue(run("/bgplus map reset").contains("Cleared 5 local map tile(s) for this dimension."), "levels 0-4 of one tile");
        assertTrue(!Files.exists(MapTiles.localFile("overworld", 0, 0, 0)));
        class_638 w = mc.field_1687;
        // With no world, reset reports failure; the finally puts the world back for later tests.
        mc.field_1687 = null;
        try {
            assertTrue(run("/bgplus map reset").contains("Map reset failed - are you in a world with the map feature on?"), TestGame.printed());
        } finally {
            mc.field_1687 = w;
        }
    }
}
