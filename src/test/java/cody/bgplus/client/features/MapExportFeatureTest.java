package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.map.MapTiles;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Terrain capture into local tiles, the export-map status line, the team-map upload and map reset. */
class MapExportFeatureTest {
    private static final class_2248 RED = new class_2248(class_2960.method_60655("bgtest", "red"), false, false);

    @BeforeAll
    static void setUp() {
        TestGame.client();
        RED.mapColor = new class_3620(0xCC2020);
        new MapExportFeature().register();
    }

    @BeforeEach
    void world() throws Exception {
        ModConfig cfg = TestGame.config();
        cfg.mapCaptureEnabled = true;
        cfg.mapSeeThroughWater = true;
        cfg.mapCaptureIntervalMs = 100;
        cfg.communityToken = "";
        cfg.mapServerUrl = "http://127.0.0.1:1";
        MapExportFeature.resetLocalTiles();
        class_638 w = TestGame.client().field_1687;
        w.method_8501(new class_2338(5, 70, 7), RED.method_9564());
        w.method_8501(new class_2338(9, 62, 9), RED.method_9564());
        w.method_8501(new class_2338(9, 63, 9), class_2246.field_10382.method_9564());
        Thread.sleep(120);
        TestGame.tick(TestGame.client(), 1);
    }

    private static int pixel(int level, int x, int y) throws Exception {
        MapTiles.IO.submit(() -> {}).get();
        try (class_1011 img = class_1011.method_49277(Files.readAllBytes(MapTiles.localFile("overworld", level, 0, 0)))) {
            return img.method_61940(x, y);
        }
    }

    @Test
    void captureWritesTopBlockAndParentsAndReportsStatus() throws Exception {
        class_310 mc = TestGame.client();
        MapExportFeature.status(mc);
        assertEquals(0xFFCC2020, pixel(0, 5, 7));
        assertEquals(0xFFCC2020, pixel(1, 2, 3), "level 1 pixel covers blocks 4-5, 6-7");
        assertEquals(0xFFCC2020, pixel(4, 0, 0));
        int under = pixel(0, 9, 9);
        assertNotEquals(0xFFCC2020, under, "floor under water is tinted");
        assertTrue((under & 0xFF) > 0x20 && (under >>> 24) == 0xFF, Integer.toHexString(under));
        assertTrue(TestGame.chat(mc).stream().map(l -> l.replaceAll("§.", ""))
                .anyMatch(l -> l.matches(".*Map: saved \\d captured tile\\(s\\), team upload needs a community token\\.")), TestGame.chat(mc).toString());
    }

    @Test
    void changedTileIsUploadedAndStoredWithItsLevels(@TempDir Path root) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maptiles/", new servers.MapTileStore(root));
        server.start();
        try {
            ModConfig cfg = TestGame.config();
            cfg.mapServerUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            cfg.communityToken = "tok";
            cfg.mapUploadEnabled = true;
            MapExportFeature.status(TestGame.client());
            MapTiles.IO.submit(() -> {}).get();
            TestGame.tick(TestGame.client(), 1);
            MapTiles.IO.submit(() -> {}).get();
            assertTrue(Files.exists(root.resolve("maptiles/overworld/0/0_0.png")));
            assertTrue(Files.exists(root.resolve("maptiles/overworld/4/0_0.png")));
            assertTrue(Files.readString(root.resolve("maptiles/overworld/0/index.json")).contains("\"0_0\""));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void resetDeletesThisDimensionsTilesOrFailsWithoutWorld() throws Exception {
        class_310 mc = TestGame.client();
        MapExportFeature.status(mc);
        MapTiles.IO.submit(() -> {}).get();
        assertEquals(5, MapExportFeature.resetLocalTiles(), "levels 0-4 of one tile");
        assertTrue(!Files.exists(MapTiles.localFile("overworld", 0, 0, 0)));
        class_638 w = mc.field_1687;
        mc.field_1687 = null;
        try {
            assertEquals(-1, MapExportFeature.resetLocalTiles());
        } finally {
            mc.field_1687 = w;
        }
    }
}
