/*
 * Checks that opening the map uses a tile already stored on the client and fetches from the web
 * tile store only the tiles it lacks. The test writes two tile images and an index listing both
 * into a temporary folder. That folder is served by servers.MapTileStore through a local
 * HttpServer that logs every request path. It also places a copy of one tile at the client's local
 * tile path, then enters the dimension, moves the player and presses the open-map key. Once both
 * tile textures are registered, the request log must hold the index and the missing tile but not
 * the local one.
 */
package cody.bgplus.client.map;

import static cody.bgplus.client.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.BootyTrackerTest;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The map opened by its key shows a local tile where one exists and the team map's tile only where none does. */
class MapTilesTest {

    /**
     * Writes a 512 by 512 image to f with one colour value set at 0,0. The parent folders are
     * created first, so nested tile paths under maptiles can be written, and the image is closed
     * by the try block once it is saved.
     */
    private static void png(Path f) throws Exception {
        Files.createDirectories(f.getParent());
        try (class_1011 img = new class_1011(512, 512, false)) {
            img.method_61941(0, 0, 0xFF00FF00);
            img.method_4314(f);
        }
    }

    @Test
    void localTileFirstServerTileWhereNone(@TempDir Path root) throws Exception {
        TestGame.started(null);
        class_310 mc = class_310.method_1551();
        png(root.resolve("maptiles/tiledim/0/1_0.png"));
        png(root.resolve("maptiles/tiledim/0/2_0.png"));
        // The index lists both 1_0 and 2_0, so the server offers both tiles, and any request for
        // 1_0 could only come from the client ignoring its own copy.
        Files.writeString(root.resolve("maptiles/tiledim/0/index.json"), "{\"tiles\":{\"1_0\":5,\"2_0\":5}}");
        // Only 1_0 gets a local copy, which makes it the tile that must be drawn without a
        // request.
        png(MapTiles.localFile("tiledim", 0, 1, 0));
        // The handler runs on the HTTP server's threads while the test thread reads the list,
        // hence a list that tolerates concurrent adds and reads.
        List<String> asked = new CopyOnWriteArrayList<>();
        var store = new servers.MapTileStore(root);
        // Port 0 lets the system pick a free port, which is read back through getAddress when
        // building mapServerUrl.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path is recorded before the store answers, so even requests the store rejects show
        // up in the log.
        server.createContext("/maptiles/", ex -> { asked.add(ex.getRequestURI().getPath()); store.handle(ex); });
        server.start();
        try {
            ModConfig cfg = TestGame.config();
            cfg.mapWebTilesEnabled = true;
            cfg.mapServerUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            BootyTrackerTest.enter("tiledim");
            mc.field_1724.method_5814(700, 64, 100);
            run("key key.bgplus.open_map");
            class_2960 local = class_2960.method_60655("bgplus", "maptile/tiledim/0/1_0"), web = class_2960.method_60655("bgplus", "maptile/tiledim/0/2_0");
            // Tile loading finishes asynchronously, so the test waits until both textures are
            // registered instead of checking straight after the key press.
            TestGame.until(() -> mc.method_1531().registered(local) != null && mc.method_1531().registered(web) != null);
            assertNotNull(mc.method_1531().registered(local));
            assertNotNull(mc.method_1531().registered(web), asked.toString());
            assertTrue(asked.contains("/maptiles/tiledim/0/index.json") && asked.contains("/maptiles/tiledim/0/2_0.png"), asked.toString());
            assertFalse(asked.contains("/maptiles/tiledim/0/1_0.png"), "the local tile is not fetched");
        } finally {
            server.stop(0);
            // The local tile lives outside the TempDir, so it is deleted here; otherwise later
            // tests would find a stray local tile.
            Files.deleteIfExists(MapTiles.localFile("tiledim", 0, 1, 0));
        }
    }
}
