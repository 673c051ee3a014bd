/*
 * Tests the HUD minimap readout, the zoom keys and the in-world waypoint label. The shared set-up
 * turns on route, waypoints, minimap, coordinates and biome, clears the route destination and
 * removes every custom waypoint. It then installs a single shared waypoint, Camp at 30,40 by Alex,
 * in the overworld. Each test changes a few more config fields, moves or turns the player, runs a
 * tick or a key and checks the HUD text, the scale or the printed output.
 */
package cody.bgplus.client.map;

import static cody.bgplus.client.TestGame.run;
import static cody.bgplus.client.features.BootyTrackerTest.hud;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The HUD minimap (route readout, coords, biome, chunk line, zoom keys) and the in-world beacon label. */
class MinimapRouteTest {

    @BeforeAll
    static void start() {
        TestGame.started(null);
    }

    @BeforeEach
    void camp() {
        ModConfig cfg = TestGame.config();
        // Chained assignment sets all three flags to true in one statement.
        cfg.mapShowRoute = cfg.mapShowWaypoints = cfg.minimapEnabled = true;
        cfg.minimapShowCoords = cfg.minimapShowBiome = true;
        cfg.routeDestSet = false;
        for (CustomWaypoints.WP w : CustomWaypoints.all()) CustomWaypoints.remove(w);
        CustomWaypoints.SharedWP camp = new CustomWaypoints.SharedWP();
        camp.name = "Camp"; camp.dim = "overworld"; camp.x = 30; camp.z = 40; camp.by = "Alex";
        CustomWaypoints.setShared(List.of(camp));
    }

    @Test
    void minimapShowsNextStopWithoutDestinationOffResourceCoordsBiomeAndChunk() {
        ModConfig cfg = TestGame.config();
        cfg.routeDestSet = true;   // set, but destinations belong to the resource world only
        cfg.routeDestX = 500; cfg.routeDestZ = 500;
        cfg.showChunkCoords = true;
        class_310.method_1551().field_1724.method_5814(20, 64, -3);
        run("tick 1");
        String hud = hud();
        // From 20,-3 to Camp at 30,40 the distance is sqrt(10² + 43²) ≈ 44.1, shown as 44m. For
        // the chunk part, 20 and -3 floor-divided by 16 give chunk 1,-1, and their offsets within
        // the chunk are 4 and 13.
        assertTrue(hud.contains("20 64 -3 | Plains | Next: Camp (Alex) 44m") && hud.contains("In chunk 4 13 · chunk 1, -1"), hud);
    }

    @Test
    void zoomKeysStepTheScale() {
        ModConfig cfg = TestGame.config();
        cfg.minimapScale = 2.0f;
        run("key key.bgplus.minimap_zoom_in");
        // One zoom-in step multiplies the scale by 1.25, taking 2.0 to 2.5. Two zoom-outs then
        // divide by 1.25 twice: 2.5 becomes 2.0, then 1.6.
        assertEquals(2.5f, cfg.minimapScale);
        run("key key.bgplus.minimap_zoom_out");
        run("key key.bgplus.minimap_zoom_out");
        // 1.6 has no exact float value, so the comparison uses a tolerance, unlike the exact 2.5
        // above.
        assertEquals(1.6f, cfg.minimapScale, 1e-6);
    }

    @Test
    void beaconLabelsWaypointShownInWorld() {
        class_310 mc = class_310.method_1551();
        TestGame.config().mapShowRoute = false;
        CustomWaypoints.add("Flag", "overworld", 0, 64, 20);
        CustomWaypoints.setShowInWorld(CustomWaypoints.all().iterator().next(), true);
        mc.field_1724.method_5814(0, 64, 0);
        mc.field_1724.method_36456(0f);   // facing south, toward the flag
        // The flag is 20 blocks south of the player, so the label must read 20 to 29 m. The regex
        // allows any second digit and uses (?s) to match across the printed lines.
        assertTrue(run("tick 1").matches("(?s).*Flag • 2\\dm.*"), TestGame.printed());
    }
}
