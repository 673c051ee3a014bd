package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.SessionTracker;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.mixin.BossHealthOverlayAccessor;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_337;
import net.minecraft.class_345;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** XP tracker: silent menu reads fill the levels, boss-bar XP gains feed the session and the rates. */
class ProfessionFeatureTest {

    /** The boss bar HUD as the accessor mixin makes it. */
    static class BarsHud extends class_337 implements BossHealthOverlayAccessor {
        BarsHud(class_310 mc) { super(mc); }

        @Override
        public Map<UUID, class_345> bgplus_getEvents() { return bossBars(); }
    }

    private static BarsHud bars;

    @BeforeAll
    static void registerFeature() throws Exception {
        class_310 mc = TestGame.client();
        bars = new BarsHud(mc);
        Field f = class_329.class.getDeclaredField("field_2030");
        f.setAccessible(true);
        f.set(mc.field_1705, bars);
        new ProfessionFeature().register();
    }

    @BeforeEach
    void freshState() throws Exception {
        for (String name : new String[]{"readIndex", "lastRefreshMs"}) {
            Field f = ProfessionFeature.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, name.equals("readIndex") ? (Object) (-1) : (Object) 0L);
        }
        ProfessionTracker.professions.clear();
        ContainerGuard.reset();
        TestGame.config().xpTrackerEnabled = true;
    }

    @AfterEach
    void off() {
        TestGame.config().xpTrackerEnabled = false;
        bars.bossBars().clear();
        ProfessionTracker.pendingProfessions = 0;
        ProfessionTracker.pendingProficiencies = 0;
        ProfessionTracker.pendingReputations = 0;
    }

    private static class_1799 item(String name, String... lore) {
        class_1799 st = new class_1799(class_1802.field_8477);
        st.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        st.method_57379(class_9334.field_49632, new class_9290(
                java.util.Arrays.stream(lore).map(l -> (class_2561) class_2561.method_43470(l)).toList()));
        return st;
    }

    private static String lastCommand(class_310 mc) {
        List<String> sent = mc.method_1562().sentCommands();
        return sent.isEmpty() ? "" : sent.get(sent.size() - 1);
    }

    @Test
    void refreshReadsFillLevelsAndReputationNames() {
        class_310 mc = TestGame.client();
        TestGame.tick(mc, 1);
        assertEquals("professions", lastCommand(mc));
        assertEquals(1, ProfessionTracker.pendingProfessions, "expected before sending");

        // What ProfessionContainerMixin does with the hidden menu: consume, then hand over its content.
        ProfessionTracker.consumeProfessions();
        ProfessionFeature.parseSlots(List.of(class_1799.field_8037,
                item("Mining", "Level: 12", "Progression: 1,250 / 5,000", "|||||||| 25.0%")));
        ProfessionTracker.Entry mining = ProfessionTracker.professions.get(0);
        assertEquals("Mining", mining.name);
        assertEquals(12, mining.level);
        assertEquals(1250L, mining.currentXP);
        assertEquals(5000L, mining.maxXP);
        assertEquals(0.25f, mining.percent, 1e-6);

        TestGame.tick(mc, 1);
        assertEquals("proficiencies", lastCommand(mc), "next read once the last was parsed");
        ProfessionTracker.consumeProficiencies();
        ProfessionFeature.parseSlots(List.of());
        TestGame.tick(mc, 1);
        assertEquals("reputations", lastCommand(mc));
        ProfessionTracker.consumeReputations();
        ProfessionFeature.parseSlots(List.of(item("Fishers' Guild", "Level: 3", "Progression: 10 / 100")));
        assertTrue(ProfessionFeature.knownReputationNames().contains("Fishers' Guild"));
    }

    @Test
    void xpBarGainFeedsSessionAndRates() throws Exception {
        class_310 mc = TestGame.client();
        SessionTracker.reset();
        UUID id = UUID.randomUUID();
        class_345 bar = new class_345(id, class_2561.method_43470("Mining +25 XP"), 0.26f, false);
        bars.bossBars().put(id, bar);
        TestGame.tick(mc, 1);
        assertEquals(25L, SessionTracker.xpDescending().get("Mining"));
        bar.method_5413(class_2561.method_43470("Mining +40 XP"));
        TestGame.tick(mc, 2);
        assertEquals(40L, SessionTracker.xpDescending().get("Mining"), "only the change counts");
        assertTrue(ProfessionFeature.xpFlashShowing());

        Path rates = FabricLoader.getInstance().getGameDir().resolve("bgplus/xp-rate-stats.json");
        Files.deleteIfExists(rates);
        ProfessionTracker.Entry mining = ProfessionTracker.professions.get(0);
        mining.lastXpRateUpdateTime = System.currentTimeMillis() - 60_000L;
        TestGame.tick(mc, 1);
        assertTrue(mining.cachedXpRatePerMs > 0);
        assertTrue(Files.readString(rates).contains("Mining"), "lifetime rate saved");
        Files.delete(rates);
    }
}
