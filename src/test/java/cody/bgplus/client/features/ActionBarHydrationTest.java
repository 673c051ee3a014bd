/*
 * Tests the hunger alert's thirst check against the action bar line that the client records. With
 * hydrationRegex set, the first captured number is compared with thirstThreshold 5, and with an
 * empty regex the player's food level is compared instead. Alerts are counted as played pling
 * sounds, checks run every second in REPEAT mode, and each test turns the alert off again because
 * the config and player are shared.
 */
package cody.bgplus.client.features;

import static cody.bgplus.client.TestGame.overlay;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import host.ClientHost;


import net.minecraft.class_1144;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Action bar "🧪 3/20" is recorded by the setOverlayMessage hook: /bgplus copy copies it and the
 * hydration alert reads it (threshold 5); with no regex the alert falls back to the food level.
 */
class ActionBarHydrationTest {

    private static final String PING = "minecraft:block.note_block.pling";

    /**
     * Host returned when the client is started, used here to run /bgplus copy.
     */
    private static ClientHost host;

    @BeforeAll
    static void start() {
        host = TestGame.started(null);
    }

    private static long pings(class_1144 sounds) {
        // Counts every pling played since the client started, so callers compare before and after.
        return sounds.played().stream().filter(p -> p.id().toString().equals(PING)).count();
    }

    private static ModConfig alertConfig() {
        ModConfig cfg = TestGame.config();
        cfg.hungerAlertEnabled = true;
        // A one-second interval means 21 ticks, at 20 ticks per second, cover at least one check.
        cfg.checkIntervalSeconds = 1;
        cfg.thirstThreshold = 5;
        cfg.alertMode = ModConfig.AlertMode.REPEAT;
        cfg.soundSource = ModConfig.SoundSource.VANILLA;
        cfg.vanillaSoundId = PING;
        cfg.volume = 100;
        return cfg;
    }

    @Test
    void actionBarLineDrivesHydrationAlert() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig cfg = alertConfig();
        // Group 1 captures the current value, so "3/20" yields 3.
        cfg.hydrationRegex = "\uD83E\uDDEA (\\d+)/\\d+";
        class_1144 sounds = mc.method_1483();

        overlay("\uD83E\uDDEA 3/20");
        host.run("/bgplus copy");
        assertEquals("\uD83E\uDDEA 3/20", mc.field_1774.method_1460(), "/bgplus copy");
        long before = pings(sounds);
        TestGame.tick(mc, 21);
        assertTrue(pings(sounds) > before, "3 <= 5: alert played");

        overlay("\uD83E\uDDEA 12/20");
        // One tick records the 12/20 line before the quiet baseline is taken.
        TestGame.tick(mc, 1);
        long quiet = pings(sounds);
        TestGame.tick(mc, 21);
        assertEquals(quiet, pings(sounds), "12 > 5: no alert");
        cfg.hungerAlertEnabled = false;
    }

    @Test
    void noRegexReadsFoodLevel() {
        class_310 mc = TestGame.client();
        ModConfig cfg = alertConfig();
        cfg.hydrationRegex = "";
        class_1144 sounds = mc.method_1483();
        try {
            mc.field_1724.method_7344().foodLevel = 20;
            // The first 21 ticks let a check on food 20 run before the baseline is read.
            TestGame.tick(mc, 21);
            long full = pings(sounds);
            TestGame.tick(mc, 21);
            assertEquals(full, pings(sounds), "food 20 > 5: no alert");

            mc.field_1724.method_7344().foodLevel = 4;
            TestGame.tick(mc, 21);
            assertTrue(pings(sounds) > full, "food 4 <= 5: alert played");
        } finally {
            mc.field_1724.method_7344().foodLevel = 20;
            cfg.hungerAlertEnabled = false;
        }
    }
}
