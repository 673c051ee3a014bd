package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import host.ClientHost;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** Off Windows, "Tabbed-Out Right Click" ON + Save in the settings is forced off with a warning, and no key poller starts. */
class TabbedOutClickFeatureTest {

    @Test
    void saveForcesItOffOutsideWindows() {
        ClientHost host = TestGame.started(null);
        class_310 mc = class_310.method_1551();
        host.run("key key.bgplus.open_settings");
        ClothConfigScreen screen = (ClothConfigScreen) mc.field_1755;
        int y = screen.showEntry(screen.findEntry("Tabbed-Out Right Click"));
        host.run("click 30 " + y);
        assertTrue(TestGame.printed().contains("Tabbed-Out Right Click | Yes"), TestGame.printed());
        int w = mc.method_22683().method_4486(), h = mc.method_22683().method_4502();
        host.run("click " + (w / 2 + 80) + " " + (h - 16));
        assertFalse(ModConfig.get().fishingTabbedOutRightClick);
        assertTrue(TestGame.printed().contains("[chat] [Blockgame+] Tabbed-out right click is a Windows-only feature"));
        assertFalse(Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("bgplus-tabbed-out-click")));
    }
}
