/*
 * Feeds server chat lines through the chat handler on one started client, backed by loopback
 * servers. The tests check that coin lines reach the balance on the ranks screen, the HUD and the
 * shop, that a quest reward is counted and an own deposit asks for the balance, that the refresh
 * timer sends one request, and that skill level-ups are uploaded. All four tests share the client,
 * the servers and the static trackers and config. So each reads its counters before acting and
 * asserts on the change, not on absolute values.
 */
package cody.bgplus.client.features;

import static cody.bgplus.client.TestGame.register;
import static cody.bgplus.client.TestGame.serverLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.CoinTracker;
import cody.bgplus.client.SessionTracker;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import host.ClientHost;

import me.shedaniel.autoconfig.AutoConfig;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_3917;
import net.minecraft.class_3944;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import servers.Servers;

/**
 * Server chat lines through ChatInterceptMixin's handler: coin pickup, balance reply, quest reward
 * and own bank deposit feed the coin counter (HUD, shop and ranks screens); level-ups are uploaded.
 */
class ChatLinesTest {

    /**
     * Started once in start and closed in stop; shared by every test in the class.
     */
    private static Servers servers;
    private static ClientHost host;
    private static class_310 mc;

    @BeforeAll
    static void start() {
        servers = Servers.start(Path.of("target"));
        host = TestGame.started(servers);
        mc = class_310.method_1551();
    }

    @AfterAll
    static void stop() {
        servers.close();
        // The token is saved with the coin totals; later test classes start without it.
        ModConfig.get().communityToken = "";
        // Saving writes the cleared token into the stored config, so later classes do not load the
        // token registered here.
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    /**
     * Counts every "balance" command the connection has sent so far; tests compare before and
     * after because earlier tests also send some.
     */
    private static long balanceRequests() {
        return mc.method_1562().sentCommands().stream().filter("balance"::equals).count();
    }

    @Test
    void balanceReplyAndPickupOnHudShopAndRanks() throws Exception {
        ModConfig cfg = ModConfig.get();
        // What the ranks container mixin runs when the server opens the menu.
        RanksFeature.onOpenScreen(new class_3944(5, class_3917.field_17326, class_2561.method_43470("Ranks")));
        // One tick lets the client take in the opened screen before its contents arrive.
        host.run("tick 1");
        // The ranks grid, then the player's inventory (from slot 27) holding a tagged item without a coin line.
        List<class_1799> grid = new ArrayList<>(Collections.nCopies(63, class_1799.field_8037));
        grid.set(0, TestGame.item(class_1802.field_8477, "[Member]"));
        grid.set(1, TestGame.item(class_1802.field_8477, "[Hero]", "Cost: 5,000 Coins"));
        grid.set(30, TestGame.item(class_1802.field_8802, "[Legendary] Sword"));
        // The assertions after it check the outcome: the entry without a cost line becomes the
        // current rank, and the one with a cost line becomes purchasable.
        assertTrue(RanksFeature.onContent(new class_2649(5, 1, grid, class_1799.field_8037)));
        assertEquals("Member", RanksFeature.currentRank());
        assertEquals(RanksFeature.Status.PURCHASABLE, RanksFeature.ranks().get(1).status());
        // Before any balance reply the ranks screen shows "---" in place of a number.
        assertTrue(TestGame.printed().contains("| Balance: ---"), TestGame.printed());
        // serverLine returns true when the handler hid the line from chat.
        assertTrue(serverLine("Balance: 1,234"), "reply hidden");
        assertTrue(TestGame.printed().contains("| Balance: 1,234"), "ranks screen shows the reply");
        host.run("press escape");
        // CoinTracker keeps the reply text as received, grouping comma included.
        assertEquals("1,234", CoinTracker.balance);
        assertEquals(1234f, CoinHudFeature.currentBalance(), 0.01f);

        long session = SessionTracker.coins(), lifetime = cfg.lifetimeCoinsCollected;
        assertTrue(serverLine("You picked up 25 Coins"), "pickup hidden");
        assertEquals(session + 25, SessionTracker.coins());
        assertEquals(lifetime + 25, cfg.lifetimeCoinsCollected);
        // The HUD adds the pickup onto the last reply: 1,234 + 25 = 1259, while the raw value
        // stays at the reply.
        assertEquals(1259f, CoinHudFeature.currentBalance(), 0.01f);
        assertEquals("1,234", CoinHudFeature.balanceRaw(), "raw changes only on a reply");
        assertTrue(TestGame.printed().contains("[hud] Coins: 1,259 | +"), TestGame.printed());

        // What the shop container mixin runs when the server opens a shop.
        ShopFeature.onOpenScreen(new class_3944(6, class_3917.field_17327, class_2561.method_43470("Smith (1/1)")));
        host.run("tick 1");
        // (?s) lets .* span lines; the shop prints the balance without a grouping comma.
        assertTrue(TestGame.printed().matches("(?s).*\\[screen ShopScreen].*\\| 1259 \\|.*"), TestGame.printed());
        long asked = balanceRequests();
        host.run("press escape");
        // Closing the shop sends exactly one balance command.
        assertEquals(asked + 1, balanceRequests(), "shop close asks for the balance");
    }

    @Test
    void questRewardKeptAndOwnDepositAsksBalance() throws Exception {
        long session = SessionTracker.coins();
        // false means the line stays in chat, yet the reward is still added: "1,250" is counted as
        // 1250.
        assertFalse(serverLine("Quest reward: 1,250 Coins"), "reward line kept");
        assertTrue(TestGame.printed().contains("[chat] Quest reward: 1,250 Coins"));
        assertEquals(session + 1250, SessionTracker.coins());

        long asked = balanceRequests();
        // A deposit line naming another player sends no request; only a line naming the local
        // player does.
        serverLine("Someone deposited 50 Coins");
        assertEquals(asked, balanceRequests(), "another player's deposit");
        serverLine("Tester deposited 50 Coins");
        assertEquals(asked + 1, balanceRequests());
    }

    @Test
    void refreshTimerSendsOneBalanceCommand() {
        // 600 ticks is 30 s at the game's 20 ticks per second, which is one refresh interval of 30
        // s, so one request is due.
        ModConfig.get().balanceRefreshSeconds = 30;
        long asked = balanceRequests();
        host.run("tick 600");
        assertEquals(asked + 1, balanceRequests());
        // Restores the interval so later tests see the usual timer.
        ModConfig.get().balanceRefreshSeconds = 60;
    }

    @Test
    void skillLevelUpUploadedOnceAMinute() throws Exception {
        ModConfig cfg = ModConfig.get();
        // register returns a fresh token from the community server for this username.
        cfg.communityToken = register(cfg.communityEndpointUrl, "Tester");
        cfg.communityUsername = "Tester";

        serverLine("You are now level 12 in Mining!");
        serverLine("You are now level 13 in Mining!");
        List<CommunityClient.PlayerStats> all = List.of();
        // Polls up to 50 times, 100 ms apart (about 5 s), until the server returns any stats; each
        // fetch waits at most 5 s.
        for (int i = 0; i < 50 && all.isEmpty(); i++) {
            Thread.sleep(100);
            CompletableFuture<List<CommunityClient.PlayerStats>> stats = new CompletableFuture<>();
            CommunityClient.fetchPlayerStats(cfg.communityEndpointUrl, cfg.communityToken, stats::complete);
            all = stats.get(5, TimeUnit.SECONDS);
        }
        // Only level 12 is stored, because the second change inside the same minute is held back.
        assertEquals(1, all.size());
        assertEquals(List.of(new CommunityClient.SkillLevel("Mining", 12, "skill")), all.get(0).skills(),
                "the second change waits out the minute");
    }
}
