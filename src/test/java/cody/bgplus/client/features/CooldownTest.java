/*
 * Checks cooldown display and the spell cycler on the test client without a host. It records
 * cooldowns straight into CooldownTracker, renders the widget into a recording draw context, and
 * holds a key binding to cycle hotbar spell books. Both tests share the spell book item and the
 * cycler registered in setUp.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.CooldownTracker;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import java.util.List;

import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7923;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * "[CD] 12.5s Cooldown Remaining" after casting a book: a widget row counting down that is gone
 * after expiry, and the spell cycler skips that book. The cooldown is recorded as the chat hook
 * does (ChatInterceptMixin is not in the build yet: its stats/talents/tutorial classes come later).
 */
class CooldownTest {

    private static class_1792 book;
    private static SpellCyclerFeature cycler;

    @BeforeAll
    static void setUp() {
        TestGame.client();
        // Looks the id up first, so this class reuses the same item when an earlier class in the
        // run already registered it.
        class_2960 id = class_2960.method_60655("blockgame", "spell_book");
        book = class_7923.field_41178.method_10250(id) ? class_7923.field_41178.method_63535(id)
                : class_2378.method_10230(class_7923.field_41178, id, new class_1792());
        // Registered once here; the cycler test then drives it through ticks.
        cycler = new SpellCyclerFeature();
        cycler.register();
    }

    /**
     * Renders once into a fresh context and returns the trimmed texts, so rows can be matched
     * exactly.
     */
    private static List<String> widgetText(class_310 mc) {
        class_332 g = new class_332(mc);
        CooldownFeature.renderWidget(g, mc, TestGame.config());
        return g.drawnTexts().stream().map(class_332.DrawnText::text).map(String::trim).toList();
    }

    @Test
    void cooldownRowCountsDownAndExpires() throws Exception {
        class_310 mc = TestGame.client();
        CooldownTracker.set(TestGame.item(book, "Frost Nova").method_7972(), 12.5f);
        // 0.3 s runs out during the 400 ms sleep below, while the 12.5 s cooldown stays.
        CooldownTracker.set(TestGame.item(book, "Spark").method_7972(), 0.3f);

        List<String> rows = widgetText(mc);
        assertTrue(rows.contains("Frost Nova"), rows.toString());
        assertTrue(rows.contains("12s"), "12.5 s left, shown as whole seconds above 10: " + rows);
        assertTrue(rows.contains("Spark"), rows.toString());

        Thread.sleep(400);
        rows = widgetText(mc);
        assertFalse(rows.contains("Spark"), "expired row dropped: " + rows);
        assertTrue(rows.contains("Frost Nova"), rows.toString());
        // Cooldowns are keyed by the book's display name, and exactly one entry with that key
        // remains.
        assertEquals(1, CooldownTracker.activeEntries().stream().filter(e -> e.key.equals("Frost Nova")).count());
    }

    @Test
    void spellCyclerSkipsBookOnCooldown() {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        cfg.spellCyclerEnabled = true;
        // INDIVIDUAL trigger and RIGHT direction: from slot 0 the next book is slot 1, which is on
        // cooldown, so the cycler must land on slot 2.
        cfg.spellCycleTrigger = ModConfig.SpellCycleTrigger.INDIVIDUAL;
        cfg.spellCycleDirection = ModConfig.SpellCycleDirection.RIGHT;
        cfg.spellCycleRespectCooldown = true;
        class_1661 inv = mc.field_1724.method_31548();
        inv.method_5447(0, TestGame.item(book, "Fireball"));
        inv.method_5447(1, TestGame.item(book, "Ice Lance"));
        inv.method_5447(2, TestGame.item(book, "Heal"));
        inv.field_7545 = 0;
        // A new stack with the same name marks slot 1, since the key is the name.
        CooldownTracker.set(TestGame.item(book, "Ice Lance"), 12.5f);
        // With no screen open the held key reaches the game's tick.
        mc.method_1507(null);
        try {
            // Holds the key binding for one tick, which makes one cycle step.
            mc.field_1690.field_1904.method_23481(true);
            TestGame.tick(mc, 1);
            assertEquals(2, inv.field_7545, "Ice Lance is on cooldown, so the cycler goes on to Heal");
        } finally {
            // Releases the key and ticks so the release is seen, then clears slots 0-2 and the
            // selection so later tests start from an empty hotbar.
            mc.field_1690.field_1904.method_23481(false);
            TestGame.tick(mc, 1);
            cfg.spellCyclerEnabled = false;
            for (int i = 0; i < 3; i++) inv.method_5447(i, class_1799.field_8037);
            inv.field_7545 = 0;
        }
    }
}
