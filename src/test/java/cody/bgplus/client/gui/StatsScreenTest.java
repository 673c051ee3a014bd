/*
 * Fills the loot, profession, fishing and supply-drop trackers directly, opens StatsScreen and
 * checks each tab's drawn text. The shown helper clicks a tab by label and joins everything
 * TestGame.drawn() reports. The community test checks the signed-out hint, then uploads stats
 * inside TestGame.signedIn, waits until the server lists them and checks the leaderboard line. The
 * age test calls StatsScreen.age directly with fixed times.
 */
package cody.bgplus.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.FishingTracker;
import cody.bgplus.client.stats.LootRecord;
import cody.bgplus.client.stats.LootStatsTracker;
import cody.bgplus.client.stats.SupplyDropTracker;

import net.minecraft.class_310;
import net.minecraft.class_332;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The stats key's screen lists what the trackers hold, one tab each. */
class StatsScreenTest {

    /**
     * Clicks the tab on whatever screen is open and returns every drawn text, one per line, so
     * contains() can match any single line.
     */
    private static String shown(class_310 mc, String tab) {
        TestGame.click(mc.field_1755, tab);
        return TestGame.drawn().stream().map(class_332.DrawnText::text).collect(Collectors.joining("\n"));
    }

    @Test
    void tabsListTrackedData() {
        class_310 mc = TestGame.client();
        LootRecord rec = new LootRecord();
        rec.timestamp = System.currentTimeMillis();
        rec.dimensionId = "resource";
        LootRecord.ItemEntry gem = new LootRecord.ItemEntry();
        gem.id = "minecraft:emerald";
        gem.displayName = "Ruby Shard " + rec.timestamp;   // the saved log outlives a run
        gem.count = 3;
        rec.items.add(gem);
        LootStatsTracker.get().add(rec);
        ProfessionTracker.Entry mining = new ProfessionTracker.Entry();
        mining.name = "Mining";
        mining.level = 12;
        // Added to the shared static list and removed at the end, so other tests do not see a
        // Mining entry.
        ProfessionTracker.professions.add(mining);
        FishingTracker.get().recordCatch("Golden Carp", 41.5);
        SupplyDropTracker.get().recordLanding(100, 70, -200, ModConfig.get());

        mc.method_1507(new StatsScreen());
        // Each tab shows an entry as name then count (x3), level, length in cm, or coordinates.
        assertTrue(shown(mc, "Loot").contains("Ruby Shard " + rec.timestamp + " x3"));
        assertTrue(shown(mc, "XP").contains("Mining 12"));
        assertTrue(shown(mc, "Fishing").contains("Golden Carp 41.5 cm"));
        assertTrue(shown(mc, "Supply").contains("100, 70, -200"));
        ProfessionTracker.professions.remove(mining);
        mc.method_1507(null);
    }

    @Test
    void communityTabShowsServerLeaderboards() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig cfg = ModConfig.get();
        cfg.communityToken = "";
        mc.method_1507(new StatsScreen());
        assertTrue(shown(mc, "Community").contains("Connect to the community"));
        TestGame.signedIn(s -> {
            CommunityClient.submitPlayerStats(cfg.communityEndpointUrl, cfg.communityToken, "Tester", 30, 1200L, 5000L,
                    List.of(new CommunityClient.SkillLevel("Mining", 12, "skill")));
            // Polls up to 200 times, 20 ms apart, until a fetch returns at least one player; each
            // fetch gets 10 seconds to answer.
            for (int i = 0; i < 200; i++, Thread.sleep(20)) {   // the upload is async
                CompletableFuture<Integer> n = new CompletableFuture<>();
                CommunityClient.fetchPlayerStats(cfg.communityEndpointUrl, cfg.communityToken, l -> n.complete(l.size()));
                if (n.get(10, TimeUnit.SECONDS) > 0) break;
            }
            // The new screen is opened only after the data is listed, then awaitShown waits for
            // the leaderboard line to be drawn.
            mc.method_1507(new StatsScreen());
            shown(mc, "Community");
            TestGame.awaitShown(mc, t -> t.contains("Tester level 30, 1200 coins"));
        });
    }

    @Test
    void supplyAgeRelativeOrAbsoluteUtc() {
        long landed = 1_700_000_000_000L;   // 11/14 22:13 UTC
        // Two hours and five seconds after landing reads as 2h ago: the extra seconds do not
        // change the hour count.
        assertEquals("2h ago", StatsScreen.age(landed, landed + 2 * 3_600_000L + 5_000, false));
        assertEquals("11/14 22:13", StatsScreen.age(landed, landed + 2 * 3_600_000L, true));
    }
}
