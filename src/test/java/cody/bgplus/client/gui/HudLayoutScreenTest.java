/*
 * Drives HudLayoutScreen on the client from TestGame.client(): it opens the editor with both
 * widgets on, renders once to check the preview label, then drags the time widget, scrolls over
 * the item tracker and presses Esc. Each step is checked against the shared ModConfig, and the
 * last against the bgplus.json written under the bgplus.gameDir property. Both widgets are
 * switched off at the end because the config object outlives the test.
 */
package cody.bgplus.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ItemTrackerFeature;
import cody.bgplus.client.features.TimeWeatherWidgetFeature;

import net.minecraft.class_310;
import net.minecraft.class_332;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The layout editor moves a widget by dragging, scales one by scrolling, and saves on Esc. */
class HudLayoutScreenTest {

    @Test
    void dragMovesScrollScalesEscSaves() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig cfg = ModConfig.get();
        cfg.timeWidgetEnabled = true;
        cfg.itemTrackerEnabled = true;
        // Starting values the later assertions count from: X 0.1 and scale 1.0.
        cfg.timeWidgetX = 0.1f;
        cfg.itemTrackerScale = 1.0f;
        mc.method_1507(new HudLayoutScreen(null));
        HudLayoutScreen editor = (HudLayoutScreen) mc.field_1755;
        class_332 g = new class_332(mc);
        editor.method_25394(g, 0, 0, 0f);
        assertTrue(g.drawnTexts().stream().anyMatch(t -> t.text().equals("Time & Weather")), "labelled preview");

        int w = mc.method_22683().method_4486();
        int[] time = TimeWeatherWidgetFeature.getWidgetBounds(mc, cfg);
        // One pixel in from the first two bound values, so the press lands inside the widget
        // rather than on its edge.
        double gx = time[0] + 1, gy = time[1] + 1;
        assertTrue(editor.method_25402(gx, gy, 0));
        // Dragging a tenth of the screen width moves the stored X by 0.1, from 0.1 to 0.2, so X is
        // kept as a fraction of the width.
        editor.method_25403(gx + w / 10.0, gy, 0, w / 10.0, 0);
        editor.method_25406(gx + w / 10.0, gy, 0);
        assertEquals(0.2f, cfg.timeWidgetX, 0.001f);

        int[] tracker = ItemTrackerFeature.getWidgetBounds(mc, cfg);
        // One scroll notch over the tracker raises its scale by 0.1: 1.0 becomes 1.1.
        editor.method_25401(tracker[0] + 1, tracker[1] + 1, 0, 1);
        assertEquals(1.1f, cfg.itemTrackerScale, 0.001f);

        editor.method_25404(256, 0, 0);
        assertNull(mc.field_1755);
        String saved = Files.readString(Path.of(System.getProperty("bgplus.gameDir"), "config", "bgplus.json"));
        assertTrue(saved.contains("\"timeWidgetX\": 0.2"), saved.substring(0, 0));
        cfg.timeWidgetEnabled = false;
        cfg.itemTrackerEnabled = false;
    }
}
