package cody.bgplus.client.stats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FishingTrackerTest {

    @BeforeEach
    void setUp() throws Exception {
        StatsTestSupport.config();
        StatsTestSupport.emptyTrackers();
    }

    // "You caught a Bass. It's HUGE! 35.2 cm / 13.9 inches" then "You've never seen it this big
    // before!", as ChatInterceptMixin hands them on.
    @Test
    void catchThenBigPbIsLoggedAndKeptAfterRestart() throws Exception {
        FishingTracker.get().recordCatch("Bass", 35.2, "HUGE");
        FishingTracker.get().flagLastCatchBigPb();

        JsonObject saved = JsonParser.parseString(
                Files.readString(StatsTestSupport.gameFile("fishing-log.json"))).getAsJsonObject();
        JsonArray catches = saved.getAsJsonArray("catches");
        assertEquals(1, catches.size());
        JsonObject c = catches.get(0).getAsJsonObject();
        assertEquals("Bass", c.get("name").getAsString());
        assertEquals(35.2, c.get("sizeCm").getAsDouble());
        assertEquals("HUGE", c.get("qualifier").getAsString());
        assertTrue(c.get("bigPb").getAsBoolean());
        assertFalse(c.get("smallPb").getAsBoolean());
        assertFalse(c.get("discovery").getAsBoolean());

        FishingTracker restarted = new FishingTracker();
        restarted.load();
        assertEquals(1, restarted.catchesSince(0L));
    }
}
