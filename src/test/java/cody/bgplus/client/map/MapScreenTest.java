/*
 * Exercises MapScreen through run(), which takes host lines such as "click x y", keys and commands
 * and returns text that the assertions search. start() keeps the first world and the screen
 * centre, where the map draws the player; clean() resets config, world, screen and every waypoint
 * source so tests do not share markers. Helpers open the map at a spot, pick right-click menu
 * rows, render the current screen to text, kill the player to leave a death point, read marker
 * categories, set one shared waypoint, and place netherrack so a ruined portal is found near the
 * origin.
 */
package cody.bgplus.client.map;

import static cody.bgplus.client.TestGame.run;
import static cody.bgplus.client.features.BootyTrackerTest.enter;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.BootyStateManager;
import cody.bgplus.client.features.DeathWaypointFeature;
import cody.bgplus.client.stats.SupplyDropTracker;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.Servers;

/**
 * The map screen as the player uses it: markers of every kind in the legend, colour cycling, the
 * hover tooltip and its distance rule, the right-click menus (new / show / share / delete a
 * waypoint, delete a map point), the footer link, and the route's destination (resource only).
 */
class MapScreenTest {
    @TempDir static Path mapRoot;
    private static Servers servers;
    private static class_310 mc;
    private static class_638 overworld;
    /**
     * Screen centre; the map is centred on the player, so a click here hits the player's spot.
     */
    private static int cx, cy;

    @BeforeAll
    static void start() {
        servers = Servers.start(mapRoot);
        TestGame.started(servers);
        mc = class_310.method_1551();
        overworld = mc.field_1687;
        cx = mc.method_22683().method_4486() / 2;
        cy = mc.method_22683().method_4502() / 2;
    }

    @AfterAll
    static void stop() {
        servers.close();
    }

    @BeforeEach
    void clean() {
        ModConfig cfg = TestGame.config();
        cfg.mapShowWaypoints = true;
        cfg.mapShowRoute = cfg.routeDestSet = false;
        cfg.structureMapHideNear = cfg.structureMapHideFar = 0;
        cfg.mapMarkerColors.clear();
        cfg.communityToken = "";
        mc.method_1507(null);
        // Restores the world saved in start().
        mc.field_1687 = overworld;
        run("/bgplus map clearwaypoints");
        for (CustomWaypoints.WP w : CustomWaypoints.all()) CustomWaypoints.remove(w);
        CustomWaypoints.setShared(List.of());
        DeathWaypointFeature.clear();
    }

    @AfterEach
    void close() {
        mc.method_1507(null);
    }

    /** The player at (x, z); the map opened by its key (centred on the player); what it showed. */
    private static String openAt(int x, int z) {
        mc.method_1507(null);
        mc.field_1724.method_5814(x, 64, z);
        return run("key key.bgplus.open_map");
    }

    /** Right-click the map's centre (the player), then click menu row {@code row}. */
    private static String menuRow(int row) {
        run("click " + cx + " " + cy + " 1");
        // Menu rows start 9 px below the right-click and are 12 px apart, clicked 10 px in; row 2
        // lies at cy + 33.
        return run("click " + (cx + 10) + " " + (cy + 9 + row * 12));
    }

    /** The open screen's text as drawn now. */
    private static String screen() {
        class_332 g = new class_332(mc);
        mc.field_1755.method_25394(g, mc.mouseX, mc.mouseY, 1f);
        // Removes each § and the character after it, then joins texts with the same " | "
        // separator the run output shows.
        return g.drawnTexts().stream().map(t -> t.text().replaceAll("§.", "")).collect(Collectors.joining(" | "));
    }

    /** The player dies at (x, z) (the server's death line follows) and respawns there. */
    private static void dieAt(int x, int z) {
        mc.field_1724.method_5814(x, 64, z);
        // A tick at full health, then one at zero, so the drop is seen; onDeath records the point,
        // and health goes back to 20 for the respawn.
        run("tick 1");
        mc.field_1724.method_6033(0f);
        run("tick 1");
        DeathWaypointFeature.onDeath();
        mc.field_1724.method_6033(20f);
    }

    private static List<String> categories(String dim) {
        MapWaypoints.refresh();
        return MapWaypoints.collect(dim).stream().map(MapWaypoints.Marker::category).toList();
    }

    private static void shared(String dim, String name, int x, int z) {
        CustomWaypoints.SharedWP s = new CustomWaypoints.SharedWP();
        s.name = name; s.dim = dim; s.x = x; s.z = z; s.by = "Alex";
        CustomWaypoints.setShared(List.of(s));
    }

    private static void ruinedPortalNearOrigin() {
        class_2960 id = class_2960.method_60656("netherrack");
        // Registers netherrack when the registry lacks it, so the block exists to be placed.
        class_2248 rack = class_7923.field_41175.method_10250(id) ? class_7923.field_41175.method_63535(id)
                : class_2378.method_10230(class_7923.field_41175, id, new class_2248(id, false, false));
        // A 12-block netherrack row at y 65 from x 0 to 11, which the tooltip later shows at X 5;
        // opening and closing the map and ticking 3 times lets the portal be found.
        for (int i = 0; i < 12; i++) mc.field_1687.method_8501(new class_2338(i, 65, 0), rack.method_9564());
        openAt(0, 0);
        mc.method_1507(null);
        run("tick 3");
    }

    @Test
    void everyMarkerKindInTheLegendColourCycleAndHoverRule() {
        ModConfig cfg = TestGame.config();
        enter("resource");
        ruinedPortalNearOrigin();
        // One marker per kind, 500 blocks out in each direction and the death 1000 west, so only
        // the portal sits near the player.
        BootyStateManager.get().markLooted("resource", 500, 64, 0);
        SupplyDropTracker.get().recordLanding(-500, 64, 0, cfg);
        CustomWaypoints.add("Camp", "resource", 0, 64, 500);
        shared("resource", "Lake", 0, -500);
        dieAt(-1000, 0);
        // Sets the world's biome to dark_forest so the player line names it.
        mc.field_1687.biome = mc.field_1687.method_30349().method_46759(class_7924.field_41236).orElseThrow()
                .method_10223(class_2960.method_60656("dark_forest")).orElseThrow();
        String shown = openAt(0, 0);
        assertTrue(shown.contains("Ruined Portal | Booty | Supply Drops | Death | Custom | Shared") && shown.contains("You:  X 0   Z 0  Dark Forest"), shown);

        // Right-clicking the legend entry 100 px from the right edge at y 22 cycles Booty's
        // colour; the first step gives 0x55FFFF.
        run("click " + (2 * cx - 100) + " " + (6 + 11 + 5) + " 1");                 // legend row 2: Booty
        assertEquals(0x55FFFF, cfg.mapMarkerColors.get("Booty"));
        // A left click at the centre puts the mouse there, and screen() renders with that mouse
        // position.
        run("click " + cx + " " + cy);
        assertTrue(screen().contains("| X 5   Z 0"), "tooltip of the portal under the cursor");
        // Setting structureMapHideNear to 10 hides the portal's tooltip while the player is this
        // close.
        cfg.structureMapHideNear = 10;
        assertFalse(screen().contains("| X 5   Z 0"), "hidden this close");
    }

    @Test
    void deleteFromMapRemovesPortalBootyDropAndDeathPoint() {
        enter("resource");
        ruinedPortalNearOrigin();
        BootyStateManager.get().markLooted("resource", 500, 64, 0);
        BootyStateManager.get().markLooted("resource", 505, 64, 3);
        SupplyDropTracker.get().recordLanding(-500, 64, 0, TestGame.config());
        dieAt(1000, 0);
        // Standing on each (by the death point: 8 blocks off, 4 px at this zoom, not back at it yet).
        int[][] at = {{0, 0}, {502, 2}, {-500, 0}, {1000, 8}};
        // The booty stand (502, 2) lies between both looted spots, and one delete there must clear
        // both, since categories ends empty.
        for (int[] p : at) {
            openAt(p[0], p[1]);
            run("click " + cx + " " + cy + " 1");
            assertTrue(screen().contains("✕ Delete from map"), screen());
            run("click " + (cx + 10) + " " + (cy + 9 + 2 * 12));                  // label, Travel here, ✕ Delete from map
        }
        assertEquals(List.of(), categories("resource"));
        assertNull(DeathWaypointFeature.current());
    }

    @Test
    void newWaypointThenShowShareAndDeleteReachFileAndServer() throws Exception {
        ModConfig cfg = TestGame.config();
        cfg.communityUsername = "Tester";
        cfg.communityToken = TestGame.register(servers.communityUrl(), "Tester");
        Path file = FabricLoader.getInstance().getGameDir().resolve("bgplus/waypoints.json");
        openAt(0, 0);
        // Right-clicking where no marker is offers the new-waypoint row first.
        assertTrue(run("click " + cx + " " + cy + " 1").contains("+ New waypoint here…"));
        // Row 0, then a typed name and Enter save Camp to waypoints.json.
        run("click " + (cx + 10) + " " + (cy + 9));
        run("type Camp");
        run("press enter");
        assertTrue(Files.readString(file).contains("\"Camp\""));
        menuRow(1);                                                                // Camp, Show in world, Share, ✕ Delete
        assertTrue(CustomWaypoints.all().iterator().next().showInWorld);
        menuRow(2);
        // The community list for this token, queried directly over HTTP.
        HttpRequest list = HttpRequest.newBuilder(URI.create(servers.communityUrl()
                + "?action=community&type=custom_waypoints&token=" + cfg.communityToken)).build();
        String onServer = "";
        // Share and delete reach the server asynchronously, so each check polls for up to 5
        // seconds, 20 ms apart.
        for (long end = System.currentTimeMillis() + 5000; !onServer.contains("Camp") && System.currentTimeMillis() < end; Thread.sleep(20))
            onServer = HttpClient.newHttpClient().send(list, HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(onServer.contains("\"Camp\""), onServer);
        // Delete removes Camp from the file at once and from the server after a while.
        menuRow(3);
        assertFalse(Files.readString(file).contains("\"Camp\""));
        for (long end = System.currentTimeMillis() + 5000; onServer.contains("Camp") && System.currentTimeMillis() < end; Thread.sleep(20))
            onServer = HttpClient.newHttpClient().send(list, HttpResponse.BodyHandlers.ofString()).body();
        assertFalse(onServer.contains("Camp"), onServer);
    }

    @Test
    void footerOpensTheWaypointManagerAndEscReturns() {
        openAt(0, 0);
        // The footer link sits 10 px in and 20 px above the bottom edge.
        assertTrue(run("click 10 " + (2 * cy - 20)).contains("[screen WaypointManagerScreen]"));
        assertTrue(run("press escape").contains("[screen MapScreen]"));
    }

    @Test
    void routeTakesTheDestinationOnlyInResourceAndKeepsIt() {
        ModConfig cfg = TestGame.config();
        // Locked order and a set destination at 500, 500; the shared Camp at (30, 40) is 50 m from
        // the origin, a 3-4-5 triangle.
        cfg.mapShowRoute = cfg.routeDestSet = cfg.routeStableOrder = true;
        cfg.routeDestX = 500; cfg.routeDestZ = 500;
        shared("overworld", "Camp", 30, 40);
        String shown = openAt(0, 0);
        // In the overworld the route ignores the destination and goes to Camp.
        assertTrue(shown.contains("Next: Camp (Alex) (50m · 30, 40) | Route: 1 stops"), shown);
        enter("resource");
        // In resource the destination is the stop: 707 m is √(500² + 500²) ≈ 707.1 rounded down.
        assertTrue(openAt(0, 0).contains("Next: Destination (707m · 500, 500)"));
        for (int frame = 0; frame < 2; frame++) assertTrue(screen().contains("Next: Destination"), "a locked route keeps its destination");
    }

    @Test
    void reloadIconsCountsOnePerCategoryFile() throws Exception {
        Path dir = FabricLoader.getInstance().getGameDir().resolve("bgplus/marker-icons");
        Files.createDirectories(dir);
        try (class_1011 img = new class_1011(8, 6, false)) {
            img.method_4314(dir.resolve("Supply Drops.png"));
        }
        // One real 8×6 PNG named after its category and one unreadable file; only the first
        // counts.
        Files.writeString(dir.resolve("Broken.png"), "not a png");
        try {
            assertTrue(run("/bgplus map reloadicons").contains("Loaded 1 custom marker icon(s)"));
            // The icon keeps the image's width of 8.
            assertEquals(8, MarkerIcons.forCategory("Supply Drops").w());
        } finally {
            Files.delete(dir.resolve("Supply Drops.png"));
            Files.delete(dir.resolve("Broken.png"));
            // Reloads with both files gone so later tests start without custom icons.
            run("/bgplus map reloadicons");
        }
    }
}
