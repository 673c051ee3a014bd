/*
 * Runs the map code against a local Servers instance over a temporary directory. Before each test
 * it closes any screen and removes every custom waypoint; names() refreshes MapWaypoints and lists
 * the names of one category's overworld markers. Tests cover shared waypoints fetched from the
 * community server after a join, /bgplus map clearwaypoints, and the waypoint manager screen.
 */
package cody.bgplus.client.map;

import static cody.bgplus.client.TestGame.register;
import static cody.bgplus.client.TestGame.run;
import static cody.bgplus.client.features.BootyTrackerTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.Servers;

/** Others' shared waypoints 5 s after joining, map clearwaypoints on custom ones, and the waypoint manager opened by its key. */
class CustomWaypointsTest {
    @TempDir static Path mapRoot;
    private static Servers servers;

    @BeforeAll
    static void start() {
        servers = Servers.start(mapRoot);
        TestGame.started(servers);
    }

    @AfterAll
    static void stop() {
        servers.close();
    }

    @BeforeEach
    void none() {
        class_310.method_1551().method_1507(null);
        // Custom waypoints persist across tests, so each test starts with none.
        for (CustomWaypoints.WP w : CustomWaypoints.all()) CustomWaypoints.remove(w);
    }

    private static List<String> names(String category) {
        MapWaypoints.refresh();
        return MapWaypoints.collect("overworld").stream().filter(m -> m.category().equals(category)).map(MapWaypoints.Marker::name).toList();
    }

    @Test
    void othersSharedWaypointsBecomeSharedMarkersAfterJoin() throws Exception {
        ModConfig cfg = TestGame.config();
        String url = servers.communityUrl();
        cfg.communityUsername = "Tester";
        cfg.communityToken = register(url, "Tester");
        String alex = TestGame.account(servers, cfg.communityToken, "Alex");
        // Posts one shared waypoint for Alex and one for Tester, each at (x, 64, x) with x 50 or
        // 10.
        for (String[] w : new String[][]{{alex, "Lake", "50"}, {cfg.communityToken, "Mine", "10"}})
            post(url, "{\"action\":\"submit\",\"token\":\"" + w[0] + "\",\"type\":\"custom_waypoint\",\"data\":{\"name\":\""
                    + w[1] + "\",\"dim\":\"overworld\",\"x\":" + w[2] + ",\"y\":64,\"z\":" + w[2] + "}}");
        // The local Mine matches Tester's own shared one, which must not show twice.
        CustomWaypoints.add("Mine", "overworld", 10, 64, 10);
        // Joining is what starts the shared fetch, so until waits for the Shared list to fill.
        TestGame.started(null).join("127.0.0.1:25565");
        TestGame.until(() -> !names("Shared").isEmpty());
        // Only Alex's waypoint comes back, with the owner in parentheses after §7.
        assertEquals(List.of("Lake §7(Alex)"), names("Shared"), "our own shared one is not doubled");
    }

    @Test
    void clearWaypointsRemovesOnlyResourceOnes() {
        CustomWaypoints.add("A", "resource", 1, 64, 1);
        CustomWaypoints.add("B", "resource", 2, 64, 2);
        CustomWaypoints.add("Town", "overworld", 3, 64, 3);
        // Only the two resource waypoints count as Myrk ones; the overworld Town stays.
        assertTrue(run("/bgplus map clearwaypoints").contains("and 2 Myrk waypoint(s)"));
        assertEquals(List.of("Town"), names("Custom"));
    }

    @Test
    void managerOpenedByKeyDeletesAndEscCloses() {
        CustomWaypoints.add("Gone", "resource", 5, 64, 5);
        // The manager lists each waypoint as name, dimension and coordinates.
        assertTrue(run("key key.bgplus.open_waypoint_manager").contains("Gone resource · 5, 64, 5"));
        int w = class_310.method_1551().method_22683().method_4486();
        run("click " + (w - 30) + " 40");                                     // the row's ✕
        assertFalse(CustomWaypoints.all().iterator().hasNext());
        // run reports the open screen; [screen] none means nothing is open.
        assertTrue(run("press escape").contains("[screen] none"), "Esc returns to the parent (none)");
    }
}
