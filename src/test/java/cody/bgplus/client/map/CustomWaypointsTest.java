package cody.bgplus.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.LoopbackBackend;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.FlatButton;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Custom waypoints: saved, shared and unshared on the server, shared ones as markers, cleared by dimension, deleted in the manager. */
class CustomWaypointsTest {
    private static final Path FILE = FabricLoader.getInstance().getGameDir().resolve("bgplus/waypoints.json");

    @BeforeEach
    void none() {
        TestGame.client();
        TestGame.config().communityToken = "";
        for (CustomWaypoints.WP w : CustomWaypoints.all()) CustomWaypoints.remove(w);
        CustomWaypoints.setShared(List.of());
    }

    private static CustomWaypoints.WP named(String name) {
        for (CustomWaypoints.WP w : CustomWaypoints.all()) if (w.name.equals(name)) return w;
        return null;
    }

    @Test
    void addShareDeleteReachFileAndServer() throws Exception {
        try (LoopbackBackend backend = new LoopbackBackend(body -> "{\"status\":\"ok\"}")) {
            ModConfig cfg = TestGame.config();
            cfg.communityEndpointUrl = backend.url();
            cfg.communityToken = "tok";
            CustomWaypoints.add("Home", "overworld", 1, 2, 3);
            assertTrue(Files.readString(FILE).contains("\"Home\""));
            CustomWaypoints.setShared(named("Home"), true);
            backend.awaitPosts(1);
            assertTrue(backend.posts.get(0).contains("\"type\":\"custom_waypoint\""), backend.posts.toString());
            CustomWaypoints.remove(named("Home"));
            backend.awaitPosts(2);
            assertTrue(backend.posts.get(1).contains("\"type\":\"custom_waypoint_delete\""), backend.posts.toString());
            assertFalse(Files.readString(FILE).contains("\"Home\""));
        }
    }

    @Test
    void sharedWaypointsOfOthersBecomeSharedMarkers() {
        CustomWaypoints.add("Mine", "overworld", 10, 64, 10);
        CustomWaypoints.SharedWP mine = new CustomWaypoints.SharedWP(), camp = new CustomWaypoints.SharedWP();
        mine.name = "Mine"; mine.dim = "overworld"; mine.x = 10; mine.z = 10; mine.by = "Tester";
        camp.name = "Camp"; camp.dim = "overworld"; camp.x = 50; camp.z = 50; camp.by = "Alex";
        CustomWaypoints.setShared(List.of(mine, camp));
        List<MapWaypoints.Marker> shared = MapWaypoints.collect("overworld").stream()
                .filter(m -> m.category().equals("Shared")).toList();
        assertEquals(1, shared.size());
        assertEquals(50, shared.get(0).x());
    }

    @Test
    void clearWaypointsRemovesOnlyResourceOnes() {
        CustomWaypoints.add("A", "resource", 1, 64, 1);
        CustomWaypoints.add("B", "resource", 2, 64, 2);
        CustomWaypoints.add("Town", "overworld", 3, 64, 3);
        assertEquals(2, CustomWaypoints.removeByDim("resource"));
        assertEquals(List.of("Town"), MapWaypoints.collect("overworld").stream()
                .filter(m -> m.category().equals("Custom")).map(MapWaypoints.Marker::name).toList());
    }

    @Test
    void managerDeleteButtonRemovesWaypoint() {
        class_310 mc = TestGame.client();
        CustomWaypoints.add("Gone", "resource", 5, 64, 5);
        mc.method_1507(new WaypointManagerScreen(null));
        FlatButton del = mc.field_1755.method_25396().stream().filter(c -> c instanceof FlatButton)
                .map(c -> (FlatButton) c).filter(b -> b.method_25369().getString().contains("✕")).findFirst().orElseThrow();
        mc.field_1755.method_25402(del.method_46426() + 1, del.method_46427() + 1, 0);
        assertEquals(null, named("Gone"));
        mc.field_1755.method_25404(256, 0, 0);
        assertEquals(null, mc.field_1755, "Esc returns to the parent (none)");
    }
}
