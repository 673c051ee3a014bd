/*
 * Renders and clicks the Done button of a colour picker, opened with a start colour and a callback
 * into an AtomicInteger, first inactive and then active. An inactive button draws its label
 * dimmed, refuses the click and leaves the screen in place. An active button under the mouse draws
 * white, hands the colour to the callback and closes to the null parent.
 */
package cody.bgplus.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

/**
 * Flat buttons act when clicked and inactive ones do not. Shown on the colour picker (the party,
 * voice and guide screens that also use them are not in the build yet).
 */
class FlatButtonTest {

    private static FlatButton done(ColorPickerScreen s) {
        return s.method_25396().stream().filter(c -> c instanceof FlatButton b && b.method_25369().getString().equals("Done"))
                .map(c -> (FlatButton) c).findFirst().orElseThrow();
    }

    /**
     * Draws the button into a fresh graphics object with the mouse at mx, my, and returns the Done
     * text it drew, whose colour the test checks.
     */
    private static class_332.DrawnText label(class_310 mc, FlatButton b, int mx, int my) {
        class_332 g = new class_332(mc);
        b.method_25394(g, mx, my, 0f);
        return g.drawnTexts().stream().filter(t -> t.text().equals("Done")).findFirst().orElseThrow();
    }

    @Test
    void activeActsInactiveDoesNot() {
        class_310 mc = TestGame.client();
        // -1 marks that the callback never ran.
        AtomicInteger chosen = new AtomicInteger(-1);

        ColorPickerScreen picker = new ColorPickerScreen(null, "Glow", 0x55FF55, chosen::set, null);
        mc.method_1507(picker);
        FlatButton b = done(picker);
        // Centre of the button: left edge plus half the width, top edge plus half the height.
        int cx = b.method_46426() + b.method_25368() / 2, cy = b.method_46427() + b.method_25364() / 2;
        b.field_22763 = false;
        assertEquals(0xFF6A6E7A, label(mc, b, cx, cy).color(), "dimmed");
        assertFalse(picker.method_25402(cx, cy, 0));
        assertEquals(-1, chosen.get(), "inactive: no action");
        assertSame(picker, mc.field_1755);

        b.field_22763 = true;
        assertEquals(0xFFFFFFFF, label(mc, b, cx, cy).color(), "hovered");
        assertTrue(picker.method_25402(cx, cy, 0));
        assertEquals(0x55FF55, chosen.get(), "Done passes the colour on");
        assertNull(mc.field_1755, "and returns to the parent");
    }
}
