package cody.bgplus.client.talents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.mixin.ChatInterceptMixin;
import cody.bgplus.client.mixin.ProfileContainerMixin;

import host.ClientHost;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;

import java.lang.reflect.Method;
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
import net.minecraft.class_7439;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The build panel on the Talents menu and the Current Build widget, as the mod starts them. */
class TalentsFeatureTest {
    static ClientHost host;
    static class_310 mc;
    static int syncId = 10;

    @BeforeAll
    static void start() throws Exception {
        Files.deleteIfExists(FabricLoader.getInstance().getGameDir().resolve("bgplus/talent-builds.json"));
        host = TestGame.started(null);
        mc = class_310.method_1551();
    }

    /** Flips a row on the settings screen (MMI, opened with its key), then Save. */
    static void flipSetting(String row) {
        host.run("key key.bgplus.open_settings");
        ClothConfigScreen s = (ClothConfigScreen) class_310.method_1551().field_1755;
        host.run("click 300 " + s.showEntry(s.findEntry(row)));
        host.run("click " + (s.field_22789 / 2 + 80) + " " + (s.field_22790 - 16));
    }

    static class_1799 item(String name, String... lore) {
        class_1799 s = new class_1799(class_1802.field_8871);
        s.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        List<class_2561> l = new ArrayList<>();
        for (String line : lore) l.add(class_2561.method_43470(line));
        s.method_57379(class_9334.field_49632, new class_9290(l));
        return s;
    }

    /** Runs a mixin's handler on a new instance; true when it cancelled. */
    static boolean hook(Object mixin, String name, Object packet) throws Exception {
        CallbackInfo ci = new CallbackInfo(name, true);
        Method m = mixin.getClass().getDeclaredMethod(name, packet.getClass(), CallbackInfo.class);
        m.setAccessible(true);
        m.invoke(mixin, packet, ci);
        return ci.isCancelled();
    }

    /** The server opens a menu and fills it: the container mixin's handlers first, then the game's own handling. */
    static void serverMenu(String title, List<class_1799> items) throws Exception {
        class_3944 open = new class_3944(++syncId, class_3917.field_17326, class_2561.method_43470(title));
        if (!hook(new ProfileContainerMixin(), "bgplus$onHandleOpenScreen", open)) mc.method_1562().method_17587(open);
        fill(items);
    }

    static void fill(List<class_1799> items) throws Exception {
        class_2649 content = new class_2649(syncId, 1, items, class_1799.field_8037);
        if (!hook(new ProfileContainerMixin(), "bgplus$onHandleContainerContent", content)) mc.method_1562().method_11153(content);
        host.run("tick 1");
    }

    /** The Talents menu: two stats in slots 0 and 1, the reset item in slot 8. */
    static List<class_1799> talents(int str, int agi) {
        List<class_1799> items = new ArrayList<>(List.of(item("Strength", "§7Points: " + str), item("Agility", "Points: " + agi)));
        for (int i = 2; i < 8; i++) items.add(class_1799.field_8037);
        items.add(item("Reset Talents"));
        return items;
    }

    /** A talent line from the server, through ChatInterceptMixin; true when hidden. */
    static boolean talentLineHidden() throws Exception {
        return hook(new ChatInterceptMixin(), "onHandleSystemChat", new class_7439(class_2561.method_43470("You spent a talent point on Strength."), false));
    }

    static List<String> labels() {
        return mc.field_1755.method_25396().stream().filter(c -> c instanceof class_4185)
                .map(c -> ((class_339) c).method_25369().getString().replaceAll("§.", "")).toList();
    }

    static void clickAt(class_339 w) {
        host.run("click " + (w.method_46426() + 1) + " " + (w.method_46427() + 1));
    }

    static void press(String label) {
        clickAt(mc.field_1755.method_25396().stream().filter(c -> c instanceof class_4185 b && b.method_25369().getString().replaceAll("§.", "").equals(label))
                .map(c -> (class_4185) c).findFirst().orElseThrow(() -> new AssertionError(label + " in " + labels())));
    }

    static void saveAs(String name) {
        clickAt((class_342) mc.field_1755.method_25396().stream().filter(c -> c instanceof class_342).findFirst().orElseThrow());
        host.run("type " + name);
        press("Save build");
    }

    static List<String> widget() {
        class_332 g = new class_332(mc);
        mc.field_1705.method_1753(g, mc.method_61966());
        return g.drawnTexts().stream().map(class_332.DrawnText::text).filter(t -> t.startsWith("Build:")).toList();
    }

    @Test
    void saveApplyByClicksMarkShortBuildsAndHideTalentLines() throws Exception {
        // The profile menu's Talents item gives the player's talent total.
        serverMenu("Character Stats", List.of(item("Talents", "Total Talent Points: 10")));
        host.run("press escape");
        host.run("key key.bgplus.open_talents");
        assertEquals("talents", mc.method_1562().sentCommands().get(mc.method_1562().sentCommands().size() - 1));
        serverMenu("Your Talents", talents(3, 1));
        saveAs("Speed");
        assertTrue(Files.readString(FabricLoader.getInstance().getGameDir().resolve("bgplus/talent-builds.json"))
                .replaceAll("\\s", "").contains("\"Speed\":{\"Strength\":3,\"Agility\":1}"));
        assertTrue(labels().contains("! Apply Speed"), "4 of 10 points spent: " + labels());

        fill(talents(0, 5));
        int before = mc.field_1761.slotClicks().size();
        press("! Apply Speed");
        assertTrue(talentLineHidden());
        host.run("tick 5");
        List<Integer> slots = mc.field_1761.slotClicks().subList(before, mc.field_1761.slotClicks().size()).stream().map(c -> c.slotId()).toList();
        assertEquals(List.of(8, 0, 0, 0, 1), slots, "reset, then one click per point");
        host.run("tick 20");
        assertFalse(talentLineHidden(), "shown again after applying");

        host.run("press escape");
        flipSetting("Talent Profiles");
        host.run("/talents");
        serverMenu("Your Talents", talents(3, 1));
        assertFalse(labels().contains("Save build"), "off: the plain menu");
        host.run("press escape");
        flipSetting("Talent Profiles");
    }

    @Test
    void widgetNamesBuildAndStarsChanges() throws Exception {
        TestGame.config().talentWidgetEnabled = true;
        host.run("/talents");
        serverMenu("Your Talents", talents(4, 2));
        saveAs("Tank");
        host.run("press escape");
        assertEquals(List.of("Build: Tank"), widget());

        host.run("/talents");
        serverMenu("Your Talents", talents(5, 2));
        host.run("press escape");
        assertEquals(List.of("Build: Tank *"), widget());
    }
}
