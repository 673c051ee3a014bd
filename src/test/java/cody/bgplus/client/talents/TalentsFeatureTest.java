/*
 * Drives a started client through the Talents features. serverMenu and fill imitate the server:
 * they hand each open-screen or content packet to ProfileContainerMixin's handler and pass it to
 * the game's network handler only when that handler returns false, then run one tick. labels and
 * widget read back the buttons on screen and the HUD's "Build:" lines. Both tests share the static
 * host, mc and syncId, and the builds file that start() deletes, so one test's saved builds can be
 * seen by the other.
 */
package cody.bgplus.client.talents;

import static cody.bgplus.client.TestGame.flipSetting;
import static cody.bgplus.client.TestGame.handler;
import static cody.bgplus.client.TestGame.item;
import static cody.bgplus.client.TestGame.press;
import static cody.bgplus.client.TestGame.serverLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.mixin.ProfileContainerMixin;

import host.ClientHost;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_4185;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The build panel on the Talents menu and the Current Build widget, as the mod starts them. */
class TalentsFeatureTest {
    static ClientHost host;
    static class_310 mc;
    /**
     * Each serverMenu call raises this by one, so the first menu gets 11; fill reuses the current
     * value so its items land in the menu opened last.
     */
    static int syncId = 10;

    @BeforeAll
    static void start() throws Exception {
        // Builds saved by an earlier run would otherwise add Apply buttons and change what the
        // assertions see.
        Files.deleteIfExists(FabricLoader.getInstance().getGameDir().resolve("bgplus/talent-builds.json"));
        host = TestGame.started(null);
        mc = class_310.method_1551();
    }

    /** The server opens a menu and fills it: the container mixin's handlers first, then the game's own handling. */
    static void serverMenu(String title, List<class_1799> items) throws Exception {
        class_3944 open = new class_3944(++syncId, class_3917.field_17326, class_2561.method_43470(title));
        // A true result means the mixin took the packet, so the game must not open the screen a
        // second time.
        if (!handler(ProfileContainerMixin.class, "bgplus$onHandleOpenScreen", open)) mc.method_1562().method_17587(open);
        fill(items);
    }

    static void fill(List<class_1799> items) throws Exception {
        // The content packet carries the current menu's id, state id 1, the slot list and an empty
        // carried stack; the tick after it gives the mod a chance to read the new slots.
        class_2649 content = new class_2649(syncId, 1, items, class_1799.field_8037);
        if (!handler(ProfileContainerMixin.class, "bgplus$onHandleContainerContent", content)) mc.method_1562().method_11153(content);
        host.run("tick 1");
    }

    /** The Talents menu: two stats in slots 0 and 1, the reset item in slot 8. */
    static List<class_1799> talents(int str, int agi) {
        // Strength's lore starts with a formatting code and Agility's has none, so the point count
        // is read from both forms.
        List<class_1799> items = new ArrayList<>(List.of(item(class_1802.field_8871, "Strength", "§7Points: " + str),
                item(class_1802.field_8871, "Agility", "Points: " + agi)));
        // Slots 2 to 7 are empty so that the reset item lands at index 8 and the list has nine
        // entries.
        for (int i = 2; i < 8; i++) items.add(class_1799.field_8037);
        items.add(item(class_1802.field_8871, "Reset Talents"));
        return items;
    }

    static List<String> labels() {
        return mc.field_1755.method_25396().stream().filter(c -> c instanceof class_4185)
                .map(c -> ((class_339) c).method_25369().getString().replaceAll("§.", "")).toList();
    }

    static void clickAt(class_339 w) {
        // One pixel in from the widget's top-left corner, so the click falls inside it and not on
        // its edge.
        host.run("click " + (w.method_46426() + 1) + " " + (w.method_46427() + 1));
    }

    static void saveAs(String name) {
        // The first text field on the screen is the build-name box; clicking it focuses it before
        // the name is typed.
        clickAt((class_342) mc.field_1755.method_25396().stream().filter(c -> c instanceof class_342).findFirst().orElseThrow());
        host.run("type " + name);
        press("Save build");
    }

    static List<String> widget() {
        class_332 g = new class_332(mc);
        // Renders the HUD into a fresh context and keeps only the drawn texts that begin with
        // "Build:".
        mc.field_1705.method_1753(g, mc.method_61966());
        return g.drawnTexts().stream().map(class_332.DrawnText::text).filter(t -> t.startsWith("Build:")).toList();
    }

    @Test
    void saveApplyByClicksMarkShortBuildsAndHideTalentLines() throws Exception {
        // The profile menu's Talents item gives the player's talent total.
        serverMenu("Character Stats", List.of(item(class_1802.field_8871, "Talents", "Total Talent Points: 10")));
        host.run("press escape");
        host.run("key key.bgplus.open_talents");
        // The open-talents key works by sending the "talents" command, so the last command sent
        // must be that one.
        assertEquals("talents", mc.method_1562().sentCommands().get(mc.method_1562().sentCommands().size() - 1));
        serverMenu("Your Talents", talents(3, 1));
        saveAs("Speed");
        assertTrue(Files.readString(FabricLoader.getInstance().getGameDir().resolve("bgplus/talent-builds.json"))
                .replaceAll("\\s", "").contains("\"Speed\":{\"Strength\":3,\"Agility\":1}"));
        assertTrue(labels().contains("! Apply Speed"), "4 of 10 points spent: " + labels());

        // The menu now holds 0 and 5, so it no longer matches the saved Speed build of 3 and 1.
        fill(talents(0, 5));
        int before = mc.field_1761.slotClicks().size();
        press("! Apply Speed");
        // Going by the assertion messages, serverLine is true while the point-spent chat line is
        // hidden during an apply.
        assertTrue(serverLine("You spent a talent point on Strength."));
        host.run("tick 5");
        List<Integer> slots = mc.field_1761.slotClicks().subList(before, mc.field_1761.slotClicks().size()).stream().map(c -> c.slotId()).toList();
        // Applying Speed (3 Strength, 1 Agility) gives slot 8 for the reset, then slot 0 three
        // times and slot 1 once: five clicks in all.
        assertEquals(List.of(8, 0, 0, 0, 1), slots, "reset, then one click per point");
        host.run("tick 20");
        assertFalse(serverLine("You spent a talent point on Strength."), "shown again after applying");

        host.run("press escape");
        // With Talent Profiles off the menu has no Save button; the second flip below turns the
        // setting back on for later tests.
        flipSetting("Talent Profiles");
        host.run("/talents");
        serverMenu("Your Talents", talents(3, 1));
        assertFalse(labels().contains("Save build"), "off: the plain menu");
        host.run("press escape");
        flipSetting("Talent Profiles");
    }

    @Test
    void widgetNamesBuildAndStarsChanges() throws Exception {
        // Set directly in the config, because the widget must be on for widget() to find a
        // "Build:" line.
        TestGame.config().talentWidgetEnabled = true;
        host.run("/talents");
        serverMenu("Your Talents", talents(4, 2));
        saveAs("Tank");
        host.run("press escape");
        assertEquals(List.of("Build: Tank"), widget());

        host.run("/talents");
        serverMenu("Your Talents", talents(5, 2));
        host.run("press escape");
        // Strength changed from 4 to 5 after saving Tank, so the allocation differs from the build
        // and a star follows its name.
        assertEquals(List.of("Build: Tank *"), widget());
    }
}
