package cody.bgplus.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The numbers /bgplus session prints: coins earned since the join and XP per category, largest
 * first. XP arrives through ProfessionTracker as the XP packets give it; the join's reset and the
 * coin count are called as BlockgamePlusClient and CoinHudFeature call them (neither is in the build
 * yet).
 */
class SessionSummaryTest {

    @Test
    void summaryCountsSinceJoin() {
        SessionTracker.addXp("Mining", 999);
        SessionTracker.addCoins(999);
        long before = System.currentTimeMillis();
        SessionTracker.reset();
        assertTrue(SessionTracker.startMs() >= before);

        ProfessionTracker.onXpGain("Mining", 5, 5, 0.10f);
        ProfessionTracker.onXpGain("Mining", 7, 12, 0.11f);
        ProfessionTracker.onXpGain("Fishing", 20, 20, 0.50f);
        SessionTracker.addCoins(30);

        assertEquals(30, SessionTracker.coins());
        Map<String, Long> xp = SessionTracker.xpDescending();
        assertEquals(List.of("Fishing", "Mining"), List.copyOf(xp.keySet()));
        assertEquals(20L, xp.get("Fishing"));
        assertEquals(12L, xp.get("Mining"));
    }
}
