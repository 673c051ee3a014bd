package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import org.junit.jupiter.api.Test;

/** Off Windows, "Tabbed-Out Right Click" ON + Save in the settings is forced off with a warning, and no key poller starts. */
class TabbedOutClickFeatureTest {

    @Test
    void saveForcesItOffOutsideWindows() {
        TestGame.started(null);
        TestGame.flipSetting("Tabbed-Out Right Click");
        // The toggle itself shows Yes. Only the save forces the stored value off.
        assertTrue(TestGame.printed().contains("Tabbed-Out Right Click | Yes"), TestGame.printed());
        assertFalse(ModConfig.get().fishingTabbedOutRightClick);
        assertTrue(TestGame.printed().contains("[chat] [Blockgame+] Tabbed-out right click is a Windows-only feature"));
        // No thread with the poller's name was started.
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("bgplus-tabbed-out-click")));
    }
}
