/*
 * Tests the tooltip features on diamonds that carry a JSON stamp as a "bgi" byte array in custom
 * data, plus lore lines. Hovering a stamped item through tooltip() teaches the mod a stat's range,
 * which learned() uses to set up a 10 to 20 range. hover() puts a stack in a player storage slot
 * and opens or reuses a Chest screen. It then moves the mouse onto that slot, renders a frame, and
 * keeps the texts drawn 12 pixels right of the mouse. key() sends raw key events. game() sets the
 * tooltip options before each test, and reset() clears the screen, held keys and inventory after
 * it.
 */
package cody.bgplus.client.tooltips;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import host.ClientHost;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.class_1661;
import net.minecraft.class_1707;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2479;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_476;
import net.minecraft.class_9279;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Stamped items hovered in a container screen of the started mod, and the pin key over a slot. */
public class ItemTooltipsTest {
    /**
     * GLFW codes for left Control, left Shift and left Alt, the keys the tooltip options below
     * name.
     */
    public static final int CTRL = 341, SHIFT = 340, ALT = 342;
    private static ClientHost host;

    /** A chest screen whose mouse can be put over a slot. */
    static class Chest extends class_476 {
        Chest(class_1707 handler, class_1661 inv) { super(handler, inv, class_2561.method_43470("Chest")); }
        void hover(class_1735 slot) {
            // The screen origin plus the slot's position plus 8 puts the mouse in the middle of
            // the 16-pixel slot.
            field_22787.mouseX = field_2776 + slot.field_7873 + 8;
            field_22787.mouseY = field_2800 + slot.field_7872 + 8;
        }
    }

    /** The mod started as the host starts it, with the tooltip options at their defaults. */
    public static synchronized class_310 game() {
        host = TestGame.started(null);
        ModConfig cfg = TestGame.config();
        cfg.itemTooltipsEnabled = cfg.itemTooltipsHint = cfg.tooltipCompareEnabled = true;
        cfg.itemTooltipsToggleCtrl = cfg.tooltipCommunitySync = false;
        // Control opens the panel and Shift adds ranges; rangeKeyShowsRangesAndHintNamesIt
        // switches the range key to Alt, and the next game() call sets it back.
        cfg.tooltipPanelKey = ModConfig.TooltipKey.CONTROL;
        cfg.tooltipRangeKey = ModConfig.TooltipKey.SHIFT;
        return class_310.method_1551();
    }

    /** A stack whose custom data carries the BGI stamp {@code json}, with lore lines. */
    public static class_1799 stamped(String json, String... lore) {
        class_1799 s = new class_1799(class_1802.field_8477);
        class_2487 tag = new class_2487();
        // The stamp JSON goes in as UTF-8 bytes under the "bgi" key of the custom-data compound.
        tag.method_10566("bgi", new class_2479(json.getBytes(StandardCharsets.UTF_8)));
        s.method_57379(class_9334.field_49628, class_9279.method_57456(tag));
        s.method_57379(class_9334.field_49632, new class_9290(Arrays.stream(lore).map(l -> (class_2561) class_2561.method_43470(l)).toList()));
        return s;
    }

    /** An item with Max Health {@code hp} whose range 10-20 has been learned by hovering. */
    public static class_1799 learned(String id, int hp) {
        // Hovering stamps with 10 and 20 sets the learned range to 10 to 20, so a returned item
        // with hp 15 sits at (15 - 10) / (20 - 10) = 50%.
        for (int v : new int[] {10, 20}) tooltip(stamped(stamp(id, v)));
        return stamped(stamp(id, hp), "Max Health: +" + hp, "Tier: 3");
    }

    private static String stamp(String id, int hp) {
        // REVISION_ID is always 1, which is the revision the tick test looks up.
        return "{\"ITEM_ID\":\"" + id + "\",\"REVISION_ID\":1,\"MAX_HEALTH\":" + hp + "}";
    }

    /** The tooltip lines as the game builds them (getTooltipFromItem fires the tooltip event). */
    public static List<String> tooltip(class_1799 stack) {
        return class_437.method_25408(class_310.method_1551(), stack).stream().map(class_2561::getString).collect(Collectors.toList());
    }

    public static void key(int code, boolean down) {
        // GLFW action 1 is press and 0 is release; window handle, scancode and modifiers are all
        // passed as 0.
        class_310.method_1551().field_1774.method_1466(0L, code, 0, down ? 1 : 0, 0);
    }

    /**
     * The stack in the player's first storage slot of an open chest, hovered: the tooltip lines the
     * screen draws beside the mouse in the next frame.
     */
    static List<String> hover(class_1799 stack) {
        class_310 mc = class_310.method_1551();
        class_1661 inv = mc.field_1724.method_31548();
        // Index 9 is the first main-storage slot after the nine hotbar slots.
        inv.method_5447(9, stack);
        if (!(mc.field_1755 instanceof Chest)) {
            // The player's open menu is set before the screen opens, so the screen and the player
            // share one menu that holds the inventory stack.
            mc.field_1724.field_7512 = class_1707.method_19248(1, inv);
            mc.method_1507(new Chest((class_1707) mc.field_1724.field_7512, inv));
        }
        Chest chest = (Chest) mc.field_1755;
        // Slots are matched by identity, so the slot that must hold this exact stack object is
        // found; orElseThrow fails the test if no slot holds it.
        chest.hover(chest.method_17577().field_7761.stream().filter(sl -> sl.method_7677() == stack).findFirst().orElseThrow());
        class_332 g = new class_332(mc);
        chest.method_25394(g, mc.mouseX, mc.mouseY, 1f);
        // Tooltip lines are drawn 12 pixels right of the mouse; this filter drops the screen's
        // other texts, such as its title.
        return g.drawnTexts().stream().filter(t -> t.x() == mc.mouseX + 12).map(class_332.DrawnText::text).toList();
    }

    @BeforeEach
    void setUp() {
        game();
    }

    @AfterEach
    void reset() {
        class_310 mc = class_310.method_1551();
        mc.method_1507(null);
        // Gives the player back the inventory menu in place of the test chest's menu.
        mc.field_1724.field_7512 = mc.field_1724.field_7498;
        for (int k : new int[] {CTRL, SHIFT, ALT}) key(k, false);
        // Clears hotbar and main storage, 36 slots, so stacks and the held item don't carry into
        // the next test.
        for (int i = 0; i < 36; i++) mc.field_1724.method_31548().method_5447(i, class_1799.field_8037);
    }

    @Test
    void tooltipEventAddsChipAndHint() {
        List<String> lines = hover(learned("T_CHIP", 15));
        // 15 in the learned range 10 to 20 gives the "[50%]" chip.
        assertEquals(List.of("Diamond", "Max Health: +15 [50%]", "[Ctrl] roll details", "", "Tier: 3"), lines);
    }

    @Test
    void panelKeyShowsVerdictAndBars() {
        class_1799 item = learned("T_PANEL", 15);
        key(CTRL, true);
        List<String> lines = hover(item);
        int at = lines.indexOf("Original Stats");
        // A 50% roll fills 5 of the 10 bar cells.
        assertEquals(List.of("Original Stats", "\u25c6 Roll 50%", "  Max Health: +15.00", "   \u25a0\u25a0\u25a0\u25a0\u25a0\u25a1\u25a1\u25a1\u25a1\u25a1 50%",
                "[+Shift] ranges & unrolled stats"), lines.subList(at, lines.size()));
        assertFalse(lines.contains("[Ctrl] roll details"), "no hint while the panel is open");
    }

    @Test
    void rangeKeyShowsRangesAndHintNamesIt() {
        class_1799 item = learned("T_RANGE", 12);
        key(CTRL, true);
        key(SHIFT, true);
        assertTrue(hover(item).contains("   range 10.00 - 20.00"));
        key(SHIFT, false);
        TestGame.config().tooltipRangeKey = ModConfig.TooltipKey.ALT;
        // With Alt as the range key, the hint names Alt in place of Shift.
        assertTrue(hover(item).contains("[+Alt] ranges & unrolled stats"));
    }

    @Test
    void tickLearnsRangesFromInventory() {
        class_310 mc = class_310.method_1551();
        mc.field_1724.method_31548().method_5447(9, stamped(stamp("T_TICK", 12)));
        mc.field_1724.method_31548().method_5447(10, stamped(stamp("T_TICK", 17)));
        // No hover here: ticking for 40 ticks lets the mod scan the inventory, so the stamps with
        // 12 and 17 alone set the minimum and maximum.
        host.run("tick 40");
        TooltipItemDB.MinMax mm = TooltipItemDB.get("T_TICK", 1).stats.get("MAX_HEALTH");
        assertEquals(12.0, mm.min);
        assertEquals(17.0, mm.max);
    }

    @Test
    void altComparesAgainstMainHandWithCooldownInverted() {
        class_310 mc = class_310.method_1551();
        class_1799 held = stamped("{\"ITEM_ID\":\"T_OLD\",\"MAX_HEALTH\":10,\"DEFENSE\":5,"
                + "\"ABILITY\":[{\"id\":\"nova\",\"modifiers\":{\"cooldown\":5}}]}");
        held.method_57379(class_9334.field_49631, class_2561.method_43470("Old Blade"));
        // Puts the item in the selected hotbar slot, making it the main-hand item compared
        // against.
        mc.field_1724.method_31548().method_5447(mc.field_1724.method_31548().field_7545, held);
        class_1799 item = stamped("{\"ITEM_ID\":\"T_NEW\",\"MAX_HEALTH\":15,\"DEFENSE\":3,"
                + "\"ABILITY\":[{\"id\":\"nova\",\"modifiers\":{\"cooldown\":4}}]}");
        key(ALT, true);
        List<String> lines = hover(item);
        int at = lines.indexOf("Compare vs Old Blade");
        // Defense 3 vs 5 gives ▼ -2; Max Health 15 vs 10 gives ▲ +5; cooldown 4 vs 5 is -1, yet
        // shows ▲ because a lower cooldown counts as better.
        assertEquals(List.of(" Defense: 3.00  \u25bc -2.00", " Max Health: 15.00  \u25b2 +5.00", " cooldown: 4.00  \u25b2 -1.00"),
                lines.subList(at + 1, lines.size()));
    }

    @Test
    void pinKeyOverASlotPinsAndUnpins() {
        class_310 mc = class_310.method_1551();
        class_1799 pin = stamped("{\"ITEM_ID\":\"T_PIN\",\"MAX_HEALTH\":20}");
        hover(pin);
        host.run("press b");
        assertTrue(mc.field_1705.overlayMessage().getString().contains("Pinned"));
        key(ALT, true);
        List<String> lines = hover(stamped("{\"ITEM_ID\":\"T_OTHER\",\"MAX_HEALTH\":15}"));
        // The pinned Diamond's Max Health of 20 against 15 gives ▼ -5.
        assertEquals(List.of("Compare vs Diamond (pinned)", " Max Health: 15.00  \u25bc -5.00"),
                lines.subList(lines.indexOf("Compare vs Diamond (pinned)"), lines.size()));
        // A copy sits in the slot this time, so pressing b again clears the pin for a stack equal
        // in content, not just the same object.
        hover(pin.method_7972());
        host.run("press b");
        assertTrue(mc.field_1705.overlayMessage().getString().contains("cleared"));
    }
}
