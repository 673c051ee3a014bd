/*
 * Runs the booty tracker end to end on a started client with local test servers. A container
 * opened with a title carrying lootChestName marks the clicked block as looted; that is saved to
 * bgplus/booty-state.json, counted on the HUD and drawn with an open lid. Export and import run
 * through commands and settings buttons in bgplus/exports. Joining a server merges community loot
 * records by clusterRadius and prunes waypoints from before the community cycle start. A chest and
 * a barrel block are registered once, and each test starts with no waypoints and a zero cycle
 * start. The public hud, enter and post helpers are for other tests.
 */
package cody.bgplus.client.features;

import static cody.bgplus.client.TestGame.flipSetting;
import static cody.bgplus.client.TestGame.register;
import static cody.bgplus.client.TestGame.run;
import static cody.bgplus.client.TestGame.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.LootStatsTracker;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_3965;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.Servers;

/**
 * Booty Tracker as the mod runs it: looted chests, widget, export/import by command and settings,
 * community merge, prune, lids. Its public helpers serve the other tests too.
 */
public class BootyTrackerTest {
    /**
     * Game-directory folder holding booty-state.json and the exports folder.
     */
    private static final Path BGPLUS = FabricLoader.getInstance().getGameDir().resolve("bgplus");
    /**
     * JUnit creates this directory before start runs, and it is passed to Servers.start.
     */
    @TempDir static Path mapRoot;
    private static Servers servers;
    private static class_310 mc;
    private static class_2248 chest, barrel;

    @BeforeAll
    static void start() throws Exception {
        // Deleting any saved state first keeps chests from earlier runs out of the counts.
        Files.deleteIfExists(BGPLUS.resolve("booty-state.json"));
        servers = Servers.start(mapRoot);
        TestGame.started(servers);
        mc = class_310.method_1551();
        class_2960 c = class_2960.method_60656("chest"), b = class_2960.method_60656("barrel");
        chest = class_2378.method_10230(class_7923.field_41175, c, new class_2281(c));
        // The barrel's default state sets its open property to false, so the looted test can see
        // the tracker turn it to true.
        barrel = class_2378.method_10230(class_7923.field_41175, b, new class_2248(b, false, false) {
            @Override protected class_2680 createDefaultState() {
                return super.createDefaultState().method_11657(class_2741.field_12537, false);
            }
        });
    }

    @AfterAll
    static void stop() {
        servers.close();
    }

    @BeforeEach
    void reset() {
        ModConfig cfg = TestGame.config();
        cfg.bootyTrackerEnabled = cfg.bootyShowLootedOpen = cfg.bootyWidgetEnabled = true;
        // A radius of 16 decides merging: a record at 5,64,5 lies about 7 blocks from a chest at
        // 0,64,0 and merges, while one at 100,64,100 does not.
        cfg.clusterRadius = 16;
        cfg.lootChestName = "Booty";
        cfg.communityToken = "";
        servers.community.cycleStartMs = 0;
        // Both the server's and the tracker's cycle start are zeroed, so the merge test's cycle
        // does not carry into other tests.
        LootStatsTracker.setServerCycleStartMs(0);
        // Clearing waypoints means each test counts only the chests it adds.
        run("/bgplus map clearwaypoints");
    }

    /** The HUD's text as drawn now. */
    public static String hud() {
        class_332 g = new class_332(class_310.method_1551());
        class_310.method_1551().field_1705.method_1753(g, class_310.method_1551().method_61966());
        // Colour codes, a § followed by one character, are stripped and the texts are joined with
        // " | ", so two widgets read as "Chests: 2 | Structures: 2".
        return g.drawnTexts().stream().map(t -> t.text().replaceAll("§.", "")).collect(Collectors.joining(" | "));
    }

    /** The server moves the player into a fresh world of dimension {@code dim}. */
    public static void enter(String dim) {
        // A new world for the named dimension replaces the client's world, as when the server
        // sends the player elsewhere.
        class_310.method_1551().field_1687 = new class_638(class_5321.method_29179(class_7924.field_41223, class_2960.method_60656(dim)));
    }

    public static String post(String url, String json) throws Exception {
        // Returns the response body as text.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** The player right-clicks the block, then the server opens a container titled {@code title}. */
    private static void open(class_2338 pos, String title) {
        // The use comes before the open, as in the game, so the opened container can be tied to
        // this block.
        mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808,
                new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false));
        mc.method_1562().method_17587(new class_3944(1, class_3917.field_17326, class_2561.method_43470(title)));
        // Escape closes the container screen before the next open.
        run("press escape");
    }

    @Test
    void bootyTitledContainerIsStoredLootedCountedAndShownOpen() throws Exception {
        class_2338 pos = new class_2338(3, 64, 3), other = new class_2338(6, 64, 3), crate = new class_2338(40, 64, 3);
        mc.field_1687.method_8501(pos, chest.method_9564());
        mc.field_1687.method_8501(other, chest.method_9564());
        mc.field_1687.method_8501(crate, barrel.method_9564());
        open(pos, "§6Booty Chest");
        open(other, "Chest");
        // Only the two Booty titles count, so the plain Chest at 6,64,3 must not be stored, which
        // the absent "x": 6 checks.
        open(crate, "Booty Barrel");
        String saved = Files.readString(BGPLUS.resolve("booty-state.json"));
        assertTrue(saved.contains("\"dim\": \"overworld\"") && saved.contains("\"timeMs\"") && !saved.contains("\"x\": 6,"), saved);
        // There are two structures because the barrel at x 40 is 37 blocks from the chest at x 3,
        // beyond clusterRadius 16.
        assertTrue(hud().contains("Chests: 2 | Structures: 2"), hud());
        assertTrue(BootyTrackerFeature.showsOpen(pos), "LootedLidMixin returns 1.0 for it");
        assertFalse(BootyTrackerFeature.showsOpen(other));
        assertTrue(mc.field_1687.method_8320(crate).method_11654(class_2741.field_12537), "looted barrel shown open");
    }

    @Test
    void exportAndImportByCommandAndSettings() throws Exception {
        BootyStateManager.get().markLooted("resource", 10, 64, 10);
        // The group keeps the timestamped file name so the same file can be imported below.
        Matcher m = Pattern.compile("State exported: bgplus/exports/(booty_\\d{8}-\\d{6}\\.json)").matcher(run("/bgplus booty export"));
        assertTrue(m.find(), TestGame.printed());
        String json = Files.readString(BGPLUS.resolve("exports").resolve(m.group(1)));
        assertTrue(json.contains("\"version\": 1") && json.contains("\"exportedMs\"") && json.contains("\"x\": 10"), json);
        run("/bgplus map clearwaypoints");
        assertTrue(run("/bgplus booty import " + m.group(1)).contains("Imported 1 new chests from " + m.group(1)));
        // A second import of the same file adds nothing, because its chest lies within
        // clusterRadius of one already stored.
        assertTrue(run("/bgplus booty import " + m.group(1)).contains("Imported 0 new chests"), "within the radius of a stored chest");
        assertTrue(run("/bgplus booty import nosuch.json").contains("Import failed - make sure nosuch.json is in the bgplus/exports/ folder."));

        // Walking in reverse order deletes files before their folder, so the exports folder is
        // removed entirely.
        try (Stream<Path> s = Files.walk(BGPLUS.resolve("exports"))) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        assertTrue(flipSetting("Import Newest Export File").contains("No export files found in bgplus/exports/."));
        assertTrue(flipSetting("Export Waypoints Now").contains("Waypoints exported: bgplus/exports/booty_"), TestGame.printed());
        run("/bgplus map clearwaypoints");
        // (?s) lets .* cross line breaks in the printed output.
        assertTrue(flipSetting("Import Newest Export File").matches("(?s).*Imported 1 new chest\\(s\\) from booty_\\d{8}-\\d{6}\\.json.*"), TestGame.printed());
    }

    @Test
    void joinMergesCommunityChestsAndPrunesTheOldCycle() throws Exception {
        ModConfig cfg = TestGame.config();
        String url = servers.communityUrl();
        cfg.communityUsername = "Tester";
        cfg.communityToken = register(url, "Tester");                      // the first account: admin
        String ann = TestGame.account(servers, cfg.communityToken, "Ann");
        cfg.bootyCommunitySync = true;
        BootyStateManager.get().markLooted("resource", 0, 64, 0);     // last cycle's
        // The short sleep puts the cycle start strictly after the own chest's time, so that chest
        // belongs to the previous cycle.
        Thread.sleep(5);
        servers.community.cycleStartMs = System.currentTimeMillis();
        // Ann submits loot records at 100,64,100 and 5,64,5 in the new cycle.
        for (int x : new int[]{100, 5})
            post(url, "{\"action\":\"submit\",\"token\":\"" + ann + "\",\"type\":\"loot_record\",\"data\":{\"timestampMs\":"
                    + System.currentTimeMillis() + ",\"dimensionId\":\"resource\",\"structureType\":\"Tower\",\"chestX\":" + x
                    + ",\"chestY\":64,\"chestZ\":" + x + "}}");
        // Joining the local server starts the sync, and until waits for the reset message printed
        // once the old waypoint is pruned.
        TestGame.started(null).join("127.0.0.1:25565");
        until(() -> TestGame.printed().contains("Myrk reset - cleared 1 waypoint(s) from the old world."));
        assertTrue(TestGame.printed().contains("Myrk reset - cleared 1 waypoint(s) from the old world."), TestGame.printed());
        var clusters = BootyStateManager.get().clusters("resource");
        assertEquals(1, clusters.size(), "the one at 5,5 lay within 16 of the own chest when merged");
        // Only Ann's record at 100 is left, and it is unlooted because only the pruned own chest
        // was marked looted.
        assertEquals(100, clusters.get(0).x);
        assertFalse(clusters.get(0).looted);

        // Entering the resource world fetches the cycle start again and prunes what came before it.
        servers.community.cycleStartMs = System.currentTimeMillis() + 1000;
        class_638 overworld = mc.field_1687;
        enter("resource");
        try {
            until(() -> TestGame.printed().contains("Myrk reset - cleared 1 old waypoint(s)."));
            assertTrue(BootyStateManager.get().clusters("resource").isEmpty(), TestGame.printed());
        } finally {
            // The overworld is restored even if the wait or assertion fails, so later tests keep
            // the same world.
            mc.field_1687 = overworld;
        }
    }
}
