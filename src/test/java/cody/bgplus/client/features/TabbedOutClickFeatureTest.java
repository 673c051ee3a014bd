package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * Off Windows the hotkey poller never starts (User32 does not exist there). The settings save that
 * forces the option off (ModMenuIntegration:1931) is still left out of the build.
 */
class TabbedOutClickFeatureTest {

    @Test
    void noPollerOffWindows() {
        assertFalse(TabbedOutClickFeature.isWindows(), "tests run on Linux");
        TabbedOutClickFeature.get().install();
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("bgplus-tabbed-out-click")));
        TabbedOutClickFeature.get().uninstall();
    }
}
