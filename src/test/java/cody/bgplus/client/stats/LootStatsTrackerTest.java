/*
 * Tests fishing and loot counts by time, loot queries by dimension and the saved cycle start. Each
 * test starts from the stats config and freshly emptied tracker files, then adds catches or loot
 * records and checks the results.
 */
package cody.bgplus.client.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cody.bgplus.client.SessionTracker;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class LootStatsTrackerTest {

    @BeforeEach
    void setUp() throws Exception {
        StatsTestSupport.config();
        StatsTestSupport.emptyTrackers();
    }

    /**
     * Builds a Ruin chest at x,64,-x holding three iron ingots; x also serves as the record's
     * identity in the assertions.
     */
    static LootRecord record(String dim, long timestamp, int x) {
        LootRecord r = new LootRecord();
        r.timestamp = timestamp;
        r.dimensionId = dim;
        r.structureType = "Ruin";
        r.chestX = x;
        r.chestY = 64;
        r.chestZ = -x;
        LootRecord.ItemEntry ie = new LootRecord.ItemEntry();
        ie.id = "minecraft:iron_ingot";
        ie.displayName = "Iron Ingot";
        ie.count = 3;
        r.items.add(ie);
        return r;
    }

    // /bgplus session counts fish and chests from SessionTracker.startMs().
    @Test
    void sessionCountsOnlyEntriesSinceStart() throws Exception {
        FishingTracker.get().recordCatch("Cod", 20.0);
        // This record is a minute old, so it predates the session start set below.
        LootStatsTracker.get().add(record("resource", System.currentTimeMillis() - 60_000L, 1));
        // The short sleep makes the reset's start time later than the Cod catch recorded just now.
        Thread.sleep(5);

        SessionTracker.reset();
        long start = SessionTracker.startMs();
        FishingTracker.get().recordCatch("Bass", 35.2, "HUGE");
        // A catch with size 0.0 still counts as a catch.
        FishingTracker.get().recordCatch("Salmon", 0.0);
        LootStatsTracker.get().add(record("resource", System.currentTimeMillis(), 2));

        // Bass and Salmon come after the start, while Cod came before it, giving 2.
        assertEquals(2, FishingTracker.get().catchesSince(start));
        assertEquals(1, LootStatsTracker.get().chestsSince(start));
    }

    // The Settings upload collects loot per TrackedDimension id.
    @Test
    void queryReturnsEachDimensionsRecords() {
        LootStatsTracker.get().add(record("resource", 1_000L, 1));
        LootStatsTracker.get().add(record("resource", 2_000L, 2));
        LootStatsTracker.get().add(record("midgard", 3_000L, 3));

        List<LootRecord> resource = LootStatsTracker.get().query(TrackedDimension.RESOURCE.id, 0L);
        List<LootRecord> midgard = LootStatsTracker.get().query(TrackedDimension.MIDGARD.id, 0L);
        assertEquals(List.of(1, 2), resource.stream().map(r -> r.chestX).toList());
        assertEquals(List.of(3), midgard.stream().map(r -> r.chestX).toList());
        assertEquals(0, LootStatsTracker.get().query(TrackedDimension.OVERWORLD.id, 0L).size());
        // A since time of 1500 leaves out the record at 1000 and keeps the one at 2000.
        assertEquals(1, LootStatsTracker.get().query(TrackedDimension.RESOURCE.id, 1_500L).size());
    }

    // The cycle start from type=cycle is there again after a restart, for DeathWaypointFeature.
    @Test
    void cycleStartKeptAfterReload() {
        long t = 1_700_000_000_000L;
        LootStatsTracker.setServerCycleStartMs(t);
        // Reloading from disk still gives back the cycle start set just before.
        LootStatsTracker.get().load();
        assertEquals(t, LootStatsTracker.currentMyrkCycleStartMs());
    }
}
