package cody.bgplus.client.tutorial;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.map.RouteBeacon;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5481;

/**
 * While the tutorial runs: a "Guide" box at the top of the screen with the current step's text,
 * and, when the step has a waypoint in this dimension, a screen marker "label • Nm" over it
 * (projected like the party pings).
 */
@Environment(EnvType.CLIENT)
public class TutorialOverlay {
    private static final int BOX_W = 220;

    /** Waypoint's projected position in framebuffer pixels, from the last world frame. */
    private boolean onScreen = false;
    private float sx, sy;

    public void register() {
        WorldRenderEvents.END.register(ctx -> {
            // Cleared every frame, so a marker never stays from an earlier step or a failed
            // projection.
            onScreen = false;
            class_310 mc = class_310.method_1551();
            TutorialEngine.Waypoint wp = waypoint(mc);
            if (wp == null) return;
            float[] at = RouteBeacon.project(ctx, wp.x, wp.y, wp.z);
            if (at == null) return;
            sx = at[0];
            sy = at[1];
            onScreen = true;
        });

        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            TutorialEngine.Step step = TutorialEngine.current();
            // The box and marker are hidden whenever any screen is open.
            if (step == null || mc.field_1724 == null || mc.field_1755 != null || !ServerGuard.isAllowed()) return;
            drawBox(g, mc, step.text);
            TutorialEngine.Waypoint wp = waypoint(mc);
            // Uses the position projected during the last world frame.
            if (wp != null && onScreen)
                RouteBeacon.drawMarker(g, mc, sx, sy, wp.x, wp.y, wp.z, wp.label == null ? "Waypoint" : wp.label, 0xFFFFAA00);
        });
    }

    /** The current step's waypoint when it is in the player's dimension. */
    private static TutorialEngine.Waypoint waypoint(class_310 mc) {
        TutorialEngine.Step step = TutorialEngine.current();
        if (step == null || step.waypoint == null || mc.field_1687 == null) return null;
        String dim = mc.field_1687.method_27983().method_29177().method_12832();
        // A waypoint with no dim shows in every dimension. Only the path is compared, without the
        // namespace.
        return step.waypoint.dim == null || step.waypoint.dim.equals(dim) ? step.waypoint : null;
    }

    private static void drawBox(class_332 g, class_310 mc, String text) {
        var font = mc.field_1772;
        // Wrapping at BOX_W - 12 leaves a 6px margin on each side.
        var lines = font.method_1728(class_2561.method_43470(text == null ? "" : text), BOX_W - 12);
        int x = (mc.method_22683().method_4486() - BOX_W) / 2, y = 8;
        // 20px covers the title and padding, plus the font height + 1 for each line: 3 lines with
        // a 9px font give 50.
        int h = 20 + lines.size() * (font.field_2000 + 1);
        g.method_25294(x, y, x + BOX_W, y + h, 0xC0101014);
        g.method_49601(x, y, BOX_W, h, 0xFFFFAA00);
        g.method_51433(font, "§6Guide", x + 6, y + 5, 0xFFFFFFFF, true);
        int ly = y + 17;
        for (class_5481 line : lines) {
            g.method_51430(font, line, x + 6, ly, 0xFFE8E8EE, false);
            ly += font.field_2000 + 1;
        }
    }
}
