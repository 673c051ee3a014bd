package cody.bgplus.client.talents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.features.ProfileMenuFeature;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1707;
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
import net.minecraft.class_476;
import net.minecraft.class_636;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The build panel on the Talents menu and the Current Build widget. */
class TalentsFeatureTest {

    @BeforeAll
    static void registerOnce() throws Exception {
        TestGame.client();
        Files.deleteIfExists(FabricLoader.getInstance().getGameDir().resolve("bgplus/talent-builds.json"));
        TalentsFeature.register();
        new TalentWidgetFeature().register();
    }

    static class_1799 item(String name, String... lore) {
        class_1799 s = new class_1799(class_1802.field_8871);
        s.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        List<class_2561> l = new ArrayList<>();
        for (String line : lore) l.add(class_2561.method_43470(line));
        s.method_57379(class_9334.field_49632, new class_9290(l));
        return s;
    }

    /** The menu as the server fills it: two stats in slots 0 and 1, the reset item in slot 8. */
    static void fill(class_476 screen, int str, int agi) {
        List<class_1799> items = new ArrayList<>();
        items.add(item("Strength", "§7Points: " + str));
        items.add(item("Agility", "Points: " + agi));
        for (int i = 2; i < 8; i++) items.add(class_1799.field_8037);
        items.add(item("Reset Talents"));
        screen.method_17577().method_7610(1, items, class_1799.field_8037);
    }

    static class_476 open(class_310 mc) {
        class_1707 handler = class_1707.method_19248(12, mc.field_1724.method_31548());
        mc.field_1724.field_7512 = handler;
        class_476 screen = new class_476(handler, mc.field_1724.method_31548(), class_2561.method_43470("Your Talents"));
        mc.method_1507(screen);
        fill(screen, 3, 1);
        return screen;
    }

    static List<String> labels(class_310 mc) {
        return mc.field_1755.method_25396().stream().filter(c -> c instanceof class_4185)
                .map(c -> ((class_339) c).method_25369().getString().replaceAll("§.", "")).toList();
    }

    static void press(class_310 mc, String label) {
        mc.field_1755.method_25396().stream().filter(c -> c instanceof class_4185 b && b.method_25369().getString().replaceAll("§.", "").equals(label))
                .map(c -> (class_4185) c).findFirst().orElseThrow(() -> new AssertionError(label + " in " + labels(mc))).method_25306();
    }

    static List<String> widget(class_310 mc) {
        class_332 g = new class_332(mc);
        mc.field_1705.method_1753(g, mc.method_61966());
        return g.drawnTexts().stream().map(class_332.DrawnText::text).filter(t -> t.startsWith("Build:")).toList();
    }

    /** The profile menu reads the player's talent total from its Talents item (its screen stays open). */
    static void talentTotal(class_310 mc, int total) {
        TestGame.config().profileScreenEnabled = true;
        ProfileMenuFeature.onOpenScreen(new class_3944(240, class_3917.field_17327, class_2561.method_43470("Character Stats")),
                ProfileMenuFeature.Tab.PROFILE);
        ProfileMenuFeature.onContent(new class_2649(240, 1, List.of(item("Talents", "Total Talent Points: " + total)), class_1799.field_8037));
        TestGame.tick(mc, 2);
    }

    @Test
    void saveApplyByClicksMarkShortBuildsAndHideTalentLines() throws Exception {
        class_310 mc = TestGame.client();
        TestGame.config().talentProfilesEnabled = true;
        TestGame.config().customMenusEnabled = true;
        talentTotal(mc, 10);
        class_476 screen = open(mc);
        class_342 name = (class_342) mc.field_1755.method_25396().stream().filter(c -> c instanceof class_342).findFirst().orElseThrow();
        name.method_1852("Speed");
        press(mc, "Save build");
        assertTrue(Files.readString(FabricLoader.getInstance().getGameDir().resolve("bgplus/talent-builds.json"))
                .replaceAll("\\s", "").contains("\"Speed\":{\"Strength\":3,\"Agility\":1}"));
        assertTrue(labels(mc).contains("! Apply Speed"), "4 of 10 points spent: " + labels(mc));

        fill(screen, 0, 5);
        class_636 im = mc.field_1761;
        int before = im.slotClicks().size();
        press(mc, "! Apply Speed");
        assertTrue(TalentsFeature.onChat("You spent a talent point on Strength."));
        TestGame.tick(mc, 5);
        List<Integer> slots = im.slotClicks().subList(before, im.slotClicks().size()).stream().map(c -> c.slotId()).toList();
        assertEquals(List.of(8, 0, 0, 0, 1), slots, "reset, then one click per point");
        TestGame.tick(mc, 20);
        assertFalse(TalentsFeature.onChat("You spent a talent point on Strength."), "shown again after applying");

        mc.method_1507(null);
        TestGame.config().talentProfilesEnabled = false;
        open(mc);
        assertFalse(labels(mc).contains("Save build"), "off: the plain menu");
        TestGame.config().talentProfilesEnabled = true;
        mc.method_1507(null);
    }

    @Test
    void widgetNamesBuildAndStarsChanges() {
        class_310 mc = TestGame.client();
        TestGame.config().talentWidgetEnabled = true;
        TestGame.config().talentProfilesEnabled = true;
        class_476 screen = open(mc);
        mc.field_1755.method_25396().stream().filter(c -> c instanceof class_342).map(c -> (class_342) c)
                .findFirst().orElseThrow().method_1852("Tank");
        press(mc, "Save build");
        mc.method_1507(null);
        assertEquals(List.of("Build: Tank"), widget(mc));

        mc.method_1507(screen);
        fill(screen, 4, 1);
        TestGame.tick(mc, 1);
        mc.method_1507(null);
        assertEquals(List.of("Build: Tank *"), widget(mc));
    }
}
