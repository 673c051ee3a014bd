package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.CoinTracker;
import cody.bgplus.client.SessionTracker;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import java.util.regex.Matcher;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Coin lines as the chat hook (ChatInterceptMixin, still left out of the build) hands them over:
 * pickup and balance reply hidden, quest reward kept; the timed silent balance request.
 */
class CoinHudFeatureTest {

    @BeforeAll
    static void registerFeature() {
        TestGame.client();
        TestGame.config().coinCounterEnabled = true;
        new CoinHudFeature().register();
    }

    @AfterAll
    static void quiet() {
        // The listener stays registered in the shared JVM; this stops its balance requests.
        TestGame.config().coinCounterEnabled = false;
    }

    /** ChatInterceptMixin:90-105 and :266-272, in order; true when the line is hidden. */
    private static boolean chatLine(class_310 mc, String text) {
        Matcher coin = CoinHudFeature.COIN_PATTERN.matcher(text);
        if (coin.find()) {
            int n = Integer.parseInt(coin.group(1));
            mc.execute(() -> CoinHudFeature.onCoinFound(n));
            return true;
        }
        Matcher bal = CoinHudFeature.BALANCE_PATTERN.matcher(text);
        if (bal.find()) {
            String raw = bal.group(1);
            mc.execute(() -> CoinHudFeature.onBalanceReceived(raw));
            return true;
        }
        Matcher quest = CoinHudFeature.QUEST_COIN_PATTERN.matcher(text);
        if (quest.find()) {
            int n = Integer.parseInt(quest.group(1).replace(",", ""));
            if (n > 0) mc.execute(() -> CoinHudFeature.onCoinFound(n));
        }
        return false;
    }

    @Test
    void balanceReplyThenPickup() {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        assertTrue(chatLine(mc, "Balance: 1,234.5"), "balance reply hidden");
        TestGame.tick(mc, 1);
        assertEquals("1,234.5", CoinTracker.balance);
        assertEquals("1,234.5", CoinHudFeature.balanceRaw());
        assertEquals(1234.5f, CoinHudFeature.currentBalance(), 0.01f);

        long session = SessionTracker.coins(), lifetime = cfg.lifetimeCoinsCollected;
        assertTrue(chatLine(mc, "You picked up 25 Coins"), "pickup line hidden");
        TestGame.tick(mc, 1);
        assertEquals(session + 25, SessionTracker.coins());
        assertEquals(lifetime + 25, cfg.lifetimeCoinsCollected);
        assertEquals(1259.5f, CoinHudFeature.currentBalance(), 0.01f);
        assertEquals("1,234.5", CoinHudFeature.balanceRaw(), "raw changes only on a reply");
    }

    /** The "+N" the widget shows; 0 when none. */
    private static long shownGain(class_310 mc) {
        class_332 g = new class_332(mc);
        CoinHudFeature.renderWidget(g, mc, TestGame.config(), false);
        return g.drawnTexts().stream().map(class_332.DrawnText::text).filter(t -> t.startsWith("+"))
                .mapToLong(t -> Long.parseLong(t.substring(1))).sum();
    }

    @Test
    void questRewardKeptAndShownAsGain() {
        class_310 mc = TestGame.client();
        long session = SessionTracker.coins(), gain = shownGain(mc);
        assertFalse(chatLine(mc, "Quest reward: 1,250 Coins"), "reward line stays visible");
        TestGame.tick(mc, 1);
        assertEquals(session + 1250, SessionTracker.coins());
        assertEquals(gain + 1250, shownGain(mc), "summed with pickups inside coinDebounceSeconds");
    }

    @Test
    void refreshTimerSendsOneBalanceCommand() {
        class_310 mc = TestGame.client();
        TestGame.config().balanceRefreshSeconds = 30;
        long before = mc.method_1562().sentCommands().stream().filter("balance"::equals).count();
        TestGame.tick(mc, 30 * 20);
        assertEquals(before + 1, mc.method_1562().sentCommands().stream().filter("balance"::equals).count());
        TestGame.config().balanceRefreshSeconds = 60;
    }
}
