package cody.bgplus.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_1011;
import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The map shows a local tile where one exists and the team map's tile only where none does. */
class MapTilesTest {

    private static void png(Path f) throws Exception {
        Files.createDirectories(f.getParent());
        try (class_1011 img = new class_1011(512, 512, false)) {
            img.method_61941(0, 0, 0xFF00FF00);
            img.method_4314(f);
        }
    }

    @Test
    void localTileFirstServerTileWhereNone(@TempDir Path root) throws Exception {
        TestGame.client();
        png(root.resolve("maptiles/tiledim/0/1_0.png"));
        png(root.resolve("maptiles/tiledim/0/2_0.png"));
        Files.writeString(root.resolve("maptiles/tiledim/0/index.json"), "{\"tiles\":{\"1_0\":5,\"2_0\":5}}");
        png(MapTiles.localFile("tiledim", 0, 1, 0));
        List<String> asked = new CopyOnWriteArrayList<>();
        var store = new servers.MapTileStore(root);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/maptiles/", ex -> { asked.add(ex.getRequestURI().getPath()); store.handle(ex); });
        server.start();
        try {
            ModConfig cfg = TestGame.config();
            cfg.mapWebTilesEnabled = true;
            cfg.mapServerUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            MapTiles.refreshServerIndex("tiledim");
            MapTiles.IO.submit(() -> {}).get();
            MapTiles.beginFrame();
            assertNull(MapTiles.get("tiledim", 0, 1, 0), "loading");
            assertNull(MapTiles.get("tiledim", 0, 2, 0));
            MapTiles.IO.submit(() -> {}).get();
            MapTiles.beginFrame();
            class_2960 local = MapTiles.get("tiledim", 0, 1, 0);
            assertNotNull(local);
            assertNotNull(MapTiles.get("tiledim", 0, 2, 0));
            assertEquals("bgplus:maptile/tiledim/0/1_0", local.toString());
            assertEquals(List.of("/maptiles/tiledim/0/index.json", "/maptiles/tiledim/0/2_0.png"), asked);
        } finally {
            server.stop(0);
            Files.deleteIfExists(MapTiles.localFile("tiledim", 0, 1, 0));
        }
    }
}
