/*
 * Tests fishing and death chat lines sent through serverLine, and the start-up drop of an old
 * death point. Before the game starts, the fishing log is deleted, a resource-world death at time
 * 1000 is written and the cycle start is set to 5000. Start-up therefore sees a death from before
 * the current cycle. The death point present right after start-up is stored in atStart, and the
 * tests then check the fishing log file, printed chat and map waypoints.
 */
package cody.bgplus.client.stats;

import static cody.bgplus.client.TestGame.run;
import static cody.bgplus.client.TestGame.serverLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.DeathWaypointFeature;
import cody.bgplus.client.map.MapWaypoints;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Fishing and death lines from the server through the chat hook, and the death point's start-up prune. */
class FishingTrackerTest {
    /**
     * Captured straight after start-up, before the death test sets a new point.
     */
    private static DeathWaypointFeature.DeathPoint atStart;

    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(StatsTestSupport.gameFile("fishing-log.json"));
        // Last session: a death in the resource world, then a Myrk reset.
        Files.writeString(StatsTestSupport.gameFile("death-waypoint.json"), "{\"dim\":\"resource\",\"x\":1,\"y\":64,\"z\":1,\"timeMs\":1000}");
        // 5000 is later than the death's timeMs of 1000, so the saved death belongs to an earlier
        // cycle.
        LootStatsTracker.setServerCycleStartMs(5000);
        TestGame.started(null);
        atStart = DeathWaypointFeature.current();
    }

    @Test
    void catchThenBigPbLinesAreLoggedAndKeptAfterRestart() throws Exception {
        ModConfig cfg = TestGame.config();
        cfg.fishingChatSuppressEnabled = true;
        // The catch line is hidden while the personal-best line stays visible, which the
        // printed-chat checks below rely on.
        cfg.fishingChatSuppressBigPb = false;
        serverLine("You caught a Bass. It's HUGE! 35.2 cm / 13.9 inches");
        // The personal-best line follows the catch and marks that catch as bigPb in the log.
        serverLine("You've never seen it this big before!");
        JsonObject c = JsonParser.parseString(Files.readString(StatsTestSupport.gameFile("fishing-log.json")))
                .getAsJsonObject().getAsJsonArray("catches").get(0).getAsJsonObject();
        assertEquals("Bass", c.get("name").getAsString());
        assertEquals(35.2, c.get("sizeCm").getAsDouble());
        assertEquals("HUGE", c.get("qualifier").getAsString());
        assertTrue(c.get("bigPb").getAsBoolean() && !c.get("discovery").getAsBoolean());
        assertFalse(TestGame.printed().contains("You caught a Bass"), "the catch line is hidden");
        assertTrue(TestGame.printed().contains("[chat] You've never seen it this big before!"));
        // A fresh tracker loading from the file shows the catch was saved; catchesSince(0L) counts
        // every entry.
        FishingTracker restarted = new FishingTracker();
        restarted.load();
        assertEquals(1, restarted.catchesSince(0L));
    }

    @Test
    void deathLineSetsTheDeathPointOnTheMap() throws Exception {
        TestGame.config().deathAutoRespawn = false;
        // Health 0 plus one tick puts the client in the dead state before the death line arrives;
        // health is set back to 20 at the end so other tests get a living player.
        class_310.method_1551().field_1724.method_6033(0f);
        run("tick 1");
        serverLine("[Grim Reaper] Tester was slain by a Draugr");
        assertTrue(TestGame.printed().contains("Death waypoint set at 0, 64, 0 - find it on your map."), TestGame.printed());
        assertTrue(MapWaypoints.collect("overworld").stream().anyMatch(m -> m.category().equals("Death") && m.x() == 0));
        class_310.method_1551().field_1724.method_6033(20f);
    }

    @Test
    void resourceDeathPointFromBeforeTheCycleIsDroppedAtStartUp() {
        assertNull(atStart);
    }
}
