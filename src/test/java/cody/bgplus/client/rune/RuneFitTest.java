/*
 * Checks that rune labels resolve to stat keys taken from the loaded stats. A lower-case label
 * with a leading space still maps to its upper-case key, and an unknown label gives null.
 */
package cody.bgplus.client.rune;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cody.bgplus.client.tooltips.TooltipStats;

import org.junit.jupiter.api.Test;

class RuneFitTest {
    @Test
    void runeLabelsMapToStatKeysFromStatsJson() {
        // Stats are loaded first, since keyFor looks labels up in them.
        TooltipStats.load();
        assertEquals("CRITICAL_STRIKE_CHANCE", RuneFit.keyFor(" critical strike chance"));
        assertNull(RuneFit.keyFor("Shiny"));
    }
}
