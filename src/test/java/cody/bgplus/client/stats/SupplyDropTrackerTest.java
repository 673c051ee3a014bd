package cody.bgplus.client.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.LoopbackBackend;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SupplyDropTrackerTest {
    private ModConfig cfg;
    private LoopbackBackend backend;

    @BeforeEach
    void setUp() throws Exception {
        cfg = StatsTestSupport.config();
        StatsTestSupport.emptyTrackers();
        // Bulk uploads are answered with how many records they carried; a supply_drops query with
        // one drop at 100 64 -200 (collected by Alex) and one new drop at 300 70 50.
        backend = new LoopbackBackend(in -> {
            if (in.startsWith("{")) {
                JsonObject body = JsonParser.parseString(in).getAsJsonObject();
                if ("bulk_submit".equals(body.get("action").getAsString()))
                    return "{\"added\":" + body.getAsJsonArray("records").size() + "}";
                return "{\"status\":\"ok\"}";
            }
            return "{\"supplyDrops\":["
                    + "{\"landedMs\":5000,\"landX\":100,\"landY\":64,\"landZ\":-200,\"submittedBy\":\"Other\","
                    + "\"collected\":true,\"collectedBy\":\"Alex\",\"collectedMs\":6000},"
                    + "{\"landedMs\":7000,\"landX\":300,\"landY\":70,\"landZ\":50,\"submittedBy\":\"Other\","
                    + "\"collected\":false,\"collectedBy\":\"\",\"collectedMs\":0}]}";
        });
        cfg.communityEndpointUrl = backend.url();
        cfg.communityToken = "tok";
    }

    @AfterEach
    void tearDown() {
        backend.close();
        cfg.communityEndpointUrl = "";
        cfg.communityToken = "";
    }

    private JsonObject postOfType(String type) {
        for (String p : backend.posts) {
            JsonObject o = JsonParser.parseString(p).getAsJsonObject();
            if (type.equals(o.get("type").getAsString())) return o;
        }
        return null;
    }

    // "A supply drop has landed in Myrkheim at 100 64 -200."
    @Test
    void landingIsStoredAndSent() throws Exception {
        SupplyDropTracker.get().recordLanding(100, 64, -200, cfg);

        List<SupplyDropTracker.SupplyDrop> drops = SupplyDropTracker.get().allDrops();
        assertEquals(1, drops.size());
        SupplyDropTracker.SupplyDrop d = drops.get(0);
        assertEquals(SupplyDropTracker.Source.LOCAL, d.source);
        assertEquals("Me", d.submittedBy);

        backend.awaitPosts(1);
        JsonObject post = postOfType("supply_drop");
        assertEquals("submit", post.get("action").getAsString());
        JsonObject data = post.getAsJsonObject("data");
        assertEquals(d.landedMs, data.get("landedMs").getAsLong());
        assertEquals(100, data.get("landX").getAsInt());
        assertEquals(64, data.get("landY").getAsInt());
        assertEquals(-200, data.get("landZ").getAsInt());
    }

    // "Steve opened the supply drop at 102 64 -198!" within the 16-block radius; 200 64 -200 is not.
    @Test
    void collectionMarksNearestDropInRadius() throws Exception {
        SupplyDropTracker.get().recordLanding(100, 64, -200, cfg);

        SupplyDropTracker.get().recordCollection("Alex", 200, 64, -200, cfg);
        assertFalse(SupplyDropTracker.get().allDrops().get(0).collected);

        SupplyDropTracker.get().recordCollection("Steve", 102, 64, -198, cfg);
        SupplyDropTracker.SupplyDrop d = SupplyDropTracker.get().allDrops().get(0);
        assertTrue(d.collected);
        assertEquals("Steve", d.collectedBy);

        backend.awaitPosts(2);
        assertEquals(2, backend.posts.size());
        JsonObject data = postOfType("supply_collected").getAsJsonObject("data");
        assertEquals("Steve", data.get("collectedBy").getAsString());
        assertEquals(100, data.get("landX").getAsInt());
        assertEquals(-200, data.get("landZ").getAsInt());
    }

    // Disconnect keeps the logout time; the join fetch since then merges on the client thread.
    @Test
    void logoutKeptAndFetchMerges() throws Exception {
        SupplyDropTracker.get().recordLogout();
        long logout = SupplyDropTracker.get().getLastLogoutMs();
        SupplyDropTracker.get().load();
        assertTrue(logout > 0);
        assertEquals(logout, SupplyDropTracker.get().getLastLogoutMs());

        cfg.communityToken = "";
        SupplyDropTracker.get().recordLanding(100, 64, -200, cfg);
        cfg.communityToken = "tok";

        class_310 mc = TestGame.client();
        SupplyDropTracker.get().fetchCommunityDrops(logout, cfg);
        long end = System.currentTimeMillis() + 10_000;
        while (SupplyDropTracker.get().allDrops().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            TestGame.tick(mc, 1);
        }

        assertEquals("action=community&type=supply_drops&sinceMs=" + logout + "&token=tok", backend.queries.get(0));
        List<SupplyDropTracker.SupplyDrop> drops = SupplyDropTracker.get().allDrops();
        assertEquals(2, drops.size());
        assertEquals(SupplyDropTracker.Source.LOCAL, drops.get(0).source);
        assertTrue(drops.get(0).collected);
        assertEquals("Alex", drops.get(0).collectedBy);
        assertEquals(SupplyDropTracker.Source.COMMUNITY, drops.get(1).source);
        assertEquals(300, drops.get(1).landX);
        assertFalse(drops.get(1).collected);
    }

    // type=cycle sets the cycle start; the join prune drops only what landed before it.
    @Test
    void pruneOldCycleRemovesOnlyOlderDrops() {
        cfg.communityToken = "";
        long t = System.currentTimeMillis();
        SupplyDropTracker.get().recordLanding(1, 64, 1, cfg);
        SupplyDropTracker.get().recordLanding(2, 64, 2, cfg);
        SupplyDropTracker.get().allDrops().get(0).landedMs = t - 60_000L;
        SupplyDropTracker.get().allDrops().get(1).landedMs = t + 1L;

        assertEquals(0, SupplyDropTracker.get().pruneOldCycle());
        LootStatsTracker.setServerCycleStartMs(t);
        assertEquals(1, SupplyDropTracker.get().pruneOldCycle());
        List<SupplyDropTracker.SupplyDrop> left = SupplyDropTracker.get().allDrops();
        assertEquals(1, left.size());
        assertEquals(2, left.get(0).landX);

        LootStatsTracker.get().load();
        assertEquals(t, LootStatsTracker.currentMyrkCycleStartMs());
    }

    // /bgplus map clearwaypoints and the map's "Delete from map".
    @Test
    void clearAllAndRemoveAt() {
        cfg.communityToken = "";
        SupplyDropTracker.get().recordLanding(10, 64, 20, cfg);
        SupplyDropTracker.get().recordLanding(30, 64, 40, cfg);
        SupplyDropTracker.get().recordLanding(50, 64, 60, cfg);

        assertTrue(SupplyDropTracker.get().removeAt(30, 40));
        assertFalse(SupplyDropTracker.get().removeAt(30, 40));
        assertEquals(2, SupplyDropTracker.get().clearAll());
        assertEquals(0, SupplyDropTracker.get().allDrops().size());
    }

    // Settings › Community "Upload Existing Data": drops first, then the loot of every dimension.
    @Test
    void uploadSendsBothBulkBatches() throws Exception {
        LootStatsTracker.get().add(LootStatsTrackerTest.record("resource", 1_000L, 1));
        LootStatsTracker.get().add(LootStatsTrackerTest.record("midgard", 2_000L, 2));
        cfg.communityToken = "";
        SupplyDropTracker.get().recordLanding(100, 64, -200, cfg);
        cfg.communityToken = "tok";

        List<LootRecord> allLoot = new ArrayList<>();
        for (TrackedDimension dim : TrackedDimension.values())
            allLoot.addAll(LootStatsTracker.get().query(dim.id, 0L));
        List<SupplyDropTracker.SupplyDrop> allDrops = SupplyDropTracker.get().allDrops();
        CountDownLatch done = new CountDownLatch(1);
        String[] line = new String[1];
        CommunityClient.bulkSubmitSupplyDrops(cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                allDrops, (dAdded, dTotal) -> CommunityClient.bulkSubmitLootRecords(
                        cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername, allLoot,
                        (lAdded, lTotal) -> {
                            line[0] = lAdded + "/" + lTotal + " loot records, " + dAdded + "/" + dTotal + " supply drops";
                            done.countDown();
                        }));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        backend.awaitPosts(2);

        assertEquals("2/2 loot records, 1/1 supply drops", line[0]);
        JsonObject drops = postOfType("supply_drop");
        assertEquals("bulk_submit", drops.get("action").getAsString());
        assertEquals(-200, drops.getAsJsonArray("records").get(0).getAsJsonObject().get("landZ").getAsInt());
        JsonObject loot = postOfType("loot_record");
        assertEquals(2, loot.getAsJsonArray("records").size());
        assertEquals("midgard", loot.getAsJsonArray("records").get(1).getAsJsonObject().get("dimensionId").getAsString());
    }
}
