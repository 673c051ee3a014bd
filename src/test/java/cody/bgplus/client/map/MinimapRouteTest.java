package cody.bgplus.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Minimap route readout, the in-world beacon label, and the route's destination rules. */
class MinimapRouteTest {

    @BeforeAll
    static void register() {
        TestGame.client();
        new MinimapFeature().register();
        new RouteBeacon().register();
    }

    @BeforeEach
    void camp() {
        ModConfig cfg = TestGame.config();
        cfg.mapShowRoute = true;
        cfg.mapShowWaypoints = true;
        cfg.minimapEnabled = true;
        cfg.routeDestSet = false;
        for (CustomWaypoints.WP w : CustomWaypoints.all()) CustomWaypoints.remove(w);
        CustomWaypoints.SharedWP camp = new CustomWaypoints.SharedWP();
        camp.name = "Camp"; camp.dim = "overworld"; camp.x = 30; camp.z = 40; camp.by = "Alex";
        CustomWaypoints.setShared(List.of(camp));
    }

    private static List<String> hud(class_310 mc) {
        class_332 g = new class_332(mc);
        mc.field_1705.method_1753(g, mc.method_61966());
        return g.drawnTexts().stream().map(class_332.DrawnText::text).toList();
    }

    @Test
    void minimapShowsNextStopWithoutDestinationOffResource() {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        cfg.routeDestSet = true;   // set, but destinations belong to the resource world only
        cfg.routeDestX = 500; cfg.routeDestZ = 500;
        List<String> texts = hud(mc);
        assertTrue(texts.contains("Next: Camp (Alex) 50m"), texts.toString());
    }

    @Test
    void stableRouteKeepsDestination() {
        TestGame.config().routeStableOrder = true;
        MapWaypoints.Marker dest = new MapWaypoints.Marker("Destination", "Destination", 0, 700, 64, -700, false);
        MapRoute.current(0, 0, List.of(), "", dest);
        assertEquals(List.of(dest), MapRoute.current(0, 0, List.of(), "", dest));
    }

    @Test
    void beaconLabelsWaypointShownInWorld() {
        class_310 mc = TestGame.client();
        TestGame.config().mapShowRoute = false;
        CustomWaypoints.add("Flag", "overworld", 0, 64, 20);
        CustomWaypoints.setShowInWorld(CustomWaypoints.all().iterator().next(), true);
        mc.field_1724.method_36456(0f);   // facing south, toward the flag
        TestGame.tick(mc, 1);
        class_4184 cam = mc.field_1773.method_19418();
        Matrix4f proj = new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 1000f);
        WorldRenderEvents.END.invoker().onEnd(new WorldRenderContext() {
            public class_4184 camera() { return cam; }
            public Matrix4f projectionMatrix() { return proj; }
        });
        assertTrue(hud(mc).stream().anyMatch(t -> t.matches("Flag • 2\\dm")), hud(mc).toString());
    }
}
