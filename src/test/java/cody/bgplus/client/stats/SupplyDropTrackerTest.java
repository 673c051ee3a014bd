/*
 * Tests the supply-drop tracker against the community server started over a temporary map root.
 * Start-up registers the user Tester and a second account, Ann. Before each test, tracking is
 * turned on with a 16-block match radius, the config logs in as Tester, the server's cycle start
 * is reset to 0 and map waypoints are cleared. Tests feed landing and opening lines through
 * serverLine and then read the tracker, printed chat or the server's supply_drops list fetched
 * over HTTP. They also cover the sync on join and the upload toggle.
 */
package cody.bgplus.client.stats;

import static cody.bgplus.client.TestGame.register;
import static cody.bgplus.client.TestGame.run;
import static cody.bgplus.client.TestGame.serverLine;
import static cody.bgplus.client.features.BootyTrackerTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.Servers;

/** Supply-drop lines through the chat hook, the join sync (missed drops, cycle prune), map clearwaypoints and the upload toggle. */
class SupplyDropTrackerTest {
    /**
     * A static TempDir is shared by every test in the class and holds the map server's files.
     */
    @TempDir static Path mapRoot;
    private static Servers servers;
    /**
     * token is Tester's login token and ann is the second account's token, used to submit a drop
     * as someone else.
     */
    private static String token, ann;

    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(StatsTestSupport.gameFile("supply-drops.json"));
        Files.deleteIfExists(StatsTestSupport.gameFile("loot-records.json"));
        servers = Servers.start(mapRoot);
        TestGame.started(servers);
        String url = servers.communityUrl();
        token = register(url, "Tester");
        ann = TestGame.account(servers, token, "Ann");
    }

    @AfterAll
    static void stop() {
        servers.close();
    }

    @BeforeEach
    void setUp() {
        ModConfig cfg = TestGame.config();
        cfg.supplyDropTrackerEnabled = true;
        cfg.supplyDropMatchRadius = 16;
        cfg.communityUsername = "Tester";
        cfg.communityToken = token;
        servers.community.cycleStartMs = 0;
        run("/bgplus map clearwaypoints");
    }

    /**
     * Fetches the server's supply_drops list from time 0 as a raw body, so the test can look for
     * fields as plain text.
     */
    private static String serverDrops() throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(servers.communityUrl()
                + "?action=community&type=supply_drops&sinceMs=0&token=" + token)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void landingAndCollectionLinesAreStoredAndSent() throws Exception {
        serverLine("A supply drop has landed in Myrkheim at 100 64 -200.");
        SupplyDropTracker.SupplyDrop d = SupplyDropTracker.get().allDrops().get(0);
        assertEquals(SupplyDropTracker.Source.LOCAL, d.source);
        assertEquals("Tester", d.submittedBy);
        // 200,64,-200 is 100 blocks from the landing at 100,64,-200, outside the 16-block radius.
        // 102,64,-198 is about 2.8 blocks away, inside it.
        serverLine("Steve opened the supply drop at 200 64 -200!");
        assertFalse(SupplyDropTracker.get().allDrops().get(0).collected, "beyond the match radius");
        serverLine("Steve opened the supply drop at 102 64 -198!");
        assertEquals("Steve", SupplyDropTracker.get().allDrops().get(0).collectedBy);
        String onServer = "";
        // The upload happens in the background, so the server is polled every 20 ms for up to 5
        // seconds until the collector appears.
        for (long end = System.currentTimeMillis() + 5000; !onServer.contains("Steve") && System.currentTimeMillis() < end; Thread.sleep(20))
            onServer = serverDrops();
        assertTrue(onServer.contains("\"landX\":100") && onServer.contains("\"collectedBy\":\"Steve\""), onServer);
    }

    @Test
    void joinFetchesDropsMissedSinceLogoutAndPrunesTheOldCycle() throws Exception {
        class_310 mc = class_310.method_1551();
        serverLine("A supply drop has landed in Myrkheim at 1 64 1.");
        // The sleep puts the logout time after the landing time.
        Thread.sleep(5);
        // Firing the disconnect event directly records the logout without closing the test game.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.method_1562(), mc);
        // The new cycle starts after the local drop, so that drop belongs to the old world.
        servers.community.cycleStartMs = System.currentTimeMillis();
        // The second account submits a drop that landed after the logout, which the next join must
        // fetch as missed.
        post(servers.communityUrl(), "{\"action\":\"submit\",\"token\":\"" + ann + "\",\"type\":\"supply_drop\",\"data\":{\"landedMs\":"
                + (System.currentTimeMillis() + 1) + ",\"landX\":300,\"landY\":70,\"landZ\":50}}");
        // Restarting and joining triggers the join sync: the prune of the old cycle and the fetch
        // of missed drops.
        TestGame.started(null).join("127.0.0.1:25565");
        // The local drop from before the cycle start is the one waypoint cleared.
        TestGame.until(() -> TestGame.printed().contains("Myrk reset - cleared 1 waypoint(s) from the old world."));
        TestGame.until(() -> SupplyDropTracker.get().allDrops().size() == 1);
        List<SupplyDropTracker.SupplyDrop> drops = SupplyDropTracker.get().allDrops();
        assertEquals(1, drops.size(), TestGame.printed());
        assertEquals(300, drops.get(0).landX);
        // The remaining drop is the one fetched from the server, not one read from chat.
        assertEquals(SupplyDropTracker.Source.COMMUNITY, drops.get(0).source);
    }

    @Test
    void clearWaypointsCountsTheDrops() throws Exception {
        serverLine("A supply drop has landed in Myrkheim at 10 64 20.");
        serverLine("A supply drop has landed in Myrkheim at 30 64 40.");
        // Both landings are counted in the clear message.
        assertTrue(run("/bgplus map clearwaypoints").contains("Cleared booty, structures, 2 supply drop(s)"));
    }

    @Test
    void uploadToggleSendsLootOfEveryDimensionAndTheDrops() throws Exception {
        LootStatsTracker.get().add(LootStatsTrackerTest.record("resource", 1_000L, 1));
        LootStatsTracker.get().add(LootStatsTrackerTest.record("midgard", 2_000L, 2));
        // With the token empty, the landing is only stored locally, which leaves it for the upload
        // toggle to send.
        TestGame.config().communityToken = "";
        serverLine("A supply drop has landed in Myrkheim at 100 64 -200.");
        TestGame.config().communityToken = token;
        TestGame.flipSetting("Upload Existing Data");
        TestGame.until(() -> TestGame.printed().contains("Upload complete"));
        // Both loot records, from two different dimensions, and the one drop are reported as
        // added.
        assertTrue(TestGame.printed().contains("Upload complete - 2/2 loot records, 1/1 supply drops added to community sheet."), TestGame.printed());
    }
}
