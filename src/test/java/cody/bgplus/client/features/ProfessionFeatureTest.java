/*
 * Drives the XP tracker through a started test game. The first test answers the professions,
 * proficiencies and reputations reads in turn through each container mixin's handlers. The second
 * feeds boss-bar titles in to record XP gains, the HUD card and the rate file. Both tests share
 * one host, client and config, set up once. JUnit runs them by method name, so the reads test
 * (starting with s) comes before the boss-bar test (starting with x). The static helpers serve and
 * sentDuring are also called from other test classes.
 */
package cody.bgplus.client.features;

import static cody.bgplus.client.TestGame.handler;
import static cody.bgplus.client.TestGame.item;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.mixin.BossBarHudMixin;
import cody.bgplus.client.mixin.ProfessionContainerMixin;
import cody.bgplus.client.mixin.ProficiencyContainerMixin;
import cody.bgplus.client.mixin.ReputationContainerMixin;

import host.ClientHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_2815;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_345;
import net.minecraft.class_3917;
import net.minecraft.class_3944;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** XP tracker: silent menu reads fill the levels and the reputation toggles; boss-bar XP gains feed rows, card and rates. */
@TestMethodOrder(MethodOrderer.MethodName.class) // the reads start on the first tick with the tracker on
class ProfessionFeatureTest {

    /**
     * Shared by both tests; set once in start and never replaced.
     */
    private static ClientHost host;
    private static class_310 mc;

    @BeforeAll
    static void start() {
        // Started once for the class, and the tracker is switched on before any tick runs, so the
        // first tick of the first test is also the first tick with the tracker on.
        host = TestGame.started(null);
        mc = class_310.method_1551();
        TestGame.config().xpTrackerEnabled = true;
    }

    @AfterAll
    static void forgetSavedSettings() throws Exception {
        // Save wrote this class's toggles; the next test class starts from the defaults.
        Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("bgplus.json"));
    }

    /** The server's answer to a read: the menu opens, then its content; both taken by the mixin's handlers {@code open} and {@code content}. */
    static void serve(Class<?> mixin, String open, String content, int id, String title, class_1799... items) {
        // The open packet carries the container id and title. The content packet reuses the same
        // id with revision 0, the given slot stacks and an empty cursor stack. Each assertTrue
        // fails the test if the handler does not take its packet.
        assertTrue(handler(mixin, open, new class_3944(id, class_3917.field_17326, class_2561.method_43470(title))));
        assertTrue(handler(mixin, content, new class_2649(id, 0, Arrays.asList(items), class_1799.field_8037)));
    }

    /** Commands the mod sent to the server while the host ran this line. */
    static List<String> sentDuring(ClientHost host, String line) {
        // The client keeps every command it sent in this list, so its size before the run marks
        // where this line's commands begin.
        List<String> sent = class_310.method_1551().method_1562().sentCommands();
        int before = sent.size();
        host.run(line);
        // subList is a live view of the growing list, so it is copied before later runs add to it.
        return List.copyOf(sent.subList(before, sent.size()));
    }

    @Test
    void silentReadsFillLevelsAndReputationToggles() throws Exception {
        assertTrue(sentDuring(host, "tick 1").contains("professions"));
        // Slot 0 is left empty and the Mining entry sits in slot 1.
        serve(ProfessionContainerMixin.class, "bgplus$onHandleOpenScreen", "bgplus$onHandleContainerContent", 3, "Your Professions", class_1799.field_8037,
                item(class_1802.field_8477, "Mining", "Level: 12", "Progression: 1,250 / 5,000", "|||||||| 25.0%"));
        ProfessionTracker.Entry mining = ProfessionTracker.professions.stream()
                .filter(e -> e.name.equals("Mining")).findFirst().orElseThrow();
        assertEquals(12, mining.level);
        assertEquals(1250L, mining.currentXP);
        assertEquals(5000L, mining.maxXP);
        // 0.25 matches both 1,250 / 5,000 and the 25.0% bar line; the 1e-6 tolerance absorbs float
        // rounding.
        assertEquals(0.25f, mining.percent, 1e-6);

        assertTrue(sentDuring(host, "tick 1").contains("proficiencies"), "next read once the last was parsed");
        // A proficiency menu with no items still counts as answered, so the next tick moves on to
        // reputations.
        serve(ProficiencyContainerMixin.class, "bgplus$onProficiencyOpenScreen", "bgplus$onProficiencyContainerContent", 4, "Your Proficiencies");
        assertTrue(sentDuring(host, "tick 1").contains("reputations"));
        serve(ReputationContainerMixin.class, "bgplus$onReputationOpenScreen", "bgplus$onReputationContainerContent", 5, "Your Reputations",
                item(class_1802.field_8477, "Fishers' Guild", "Level: 3", "Progression: 10 / 100"));
        // The server-side close of each read menu is queued to the next tick, as SilentCloseTest
        // shows; this tick sends the close packets checked below.
        host.run("tick 1");
        assertNull(mc.field_1755, "no menu shows");
        // Exactly one close per read, in the order the menus were served: ids 3, 4 and 5.
        assertEquals(List.of(3, 4, 5), mc.method_1562().sentPackets().stream()
                .filter(p -> p instanceof class_2815).map(p -> ((class_2815) p).syncId()).toList());

        // Settings › XP tracker › Reputations: one toggle per name read; unchecked + Save hides it.
        TestGame.flipSetting("Show Fishers' Guild");
        assertNull(mc.field_1755, "saved and closed");
        // The hidden list holds the unchecked name exactly as it was read.
        assertEquals(List.of("Fishers' Guild"), ModConfig.get().xpTrackerHiddenReputations);
    }

    @Test
    void xpBarGainUpdatesRowFlashAndRates() throws Exception {
        ModConfig cfg = ModConfig.get();
        // With this on, the boss-bar hook checked below hides the bars while the XP card shows.
        cfg.xpTrackerSuppressBossBars = true;
        UUID id = UUID.randomUUID();
        // Progress 0.26 is what the Logging row later shows as 26.0%.
        class_345 bar = new class_345(id, class_2561.method_43470("Logging +25 XP"), 0.26f, false);
        // Put straight into the HUD's boss-bar map, where the tracker finds it on its next tick.
        mc.field_1705.method_1740().bossBars().put(id, bar);
        host.run("tick 1");
        // The same bar now reads +40. Its number is a running total, so the tracker adds only the
        // 15 more, giving 40 in all.
        bar.method_5413(class_2561.method_43470("Logging +40 XP"));
        host.run("tick 1");
        ProfessionTracker.Entry logging = ProfessionTracker.professions.stream()
                .filter(e -> e.name.equals("Logging")).findFirst().orElseThrow();
        assertEquals(40, logging.xpSinceLastSnapshot, "25, then only the change");
        String hud = TestGame.printed();
        // The row shows level 0 since no level was ever read for Logging; the flash shows the last
        // change, +15.
        assertTrue(hud.contains("Logging Lv 0 26.0%") && hud.contains("+15 Logging XP"), hud);
        assertTrue(handler(BossBarHudMixin.class, "bgplus$hideDuringXpFlash", new class_332(mc)), "boss bars hidden under the card");
        host.run("key key.bgplus.copy_bossbar_debug");
        // The copied line numbers each bar, quotes its title and gives its progress to four
        // decimals, so 0.26 becomes 0.2600.
        assertEquals("1. \"Logging +40 XP\" 0.2600", mc.field_1774.method_1460());

        // Once xpRateUpdateMinutes passed, the gains become the rate and the lifetime file.
        Path rates = FabricLoader.getInstance().getGameDir().resolve("bgplus/xp-rate-stats.json");
        // Backdates the last rate update by exactly xpRateUpdateMinutes (60,000 ms a minute), so
        // the next tick finds the interval elapsed.
        logging.lastXpRateUpdateTime = System.currentTimeMillis() - cfg.xpRateUpdateMinutes * 60_000L;
        host.run("tick 1");
        assertTrue(logging.cachedXpRatePerMs > 0);
        assertTrue(Files.readString(rates).contains("Logging"), "lifetime rate saved");
    }
}
