package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.hud.BgplusHud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Brings back an air indicator while "Hide Hotbar Overlays" hides the vanilla bubbles: a bar with
 * the air left, shown only underwater or while air is still refilling.
 */
@Environment(EnvType.CLIENT)
public class AirWidgetFeature {
    private static final int BAR_W = 81;
    /** Bar (3 px) over one line of text. */
    private static final int H = 13;

    public void register() {
        BgplusHud.register((g, tickDelta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1755 instanceof HudLayoutScreen) return; // the editor draws the preview
            ModConfig config = ModConfig.get();
            if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
            if (!config.actionBarEnabled || !config.actionBarHideHotbarOverlays || !config.airWidgetEnabled) return;
            // Hidden only when the player is not underwater and air is already at its maximum.
            if (!mc.field_1724.method_5869() && mc.field_1724.method_5669() >= mc.field_1724.method_5748()) return;
            renderWidget(g, mc, config, false);
        });
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean preview) {
        // The max is at least 1 so the divisions below cannot be by zero. 300 is used when there
        // is no player (editor preview).
        int max = mc.field_1724 != null ? Math.max(1, mc.field_1724.method_5748()) : 300;
        // The preview shows a full bar. Negative air is clamped to 0, which turns the bar red.
        int air = mc.field_1724 != null && !preview ? Math.max(0, mc.field_1724.method_5669()) : max;
        int[] b = getWidgetBounds(mc, config);
        float s = config.airWidgetScale;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 0.0f);
        pose.method_22905(s, s, 1.0f);
        g.method_25294(0, 0, BAR_W, 3, 0x80000000);
        // Blue like the vanilla bubbles; red once they are gone.
        g.method_25294(0, 0, BAR_W * Math.min(air, max) / max, 3, air > 0 ? 0xFF55AAFF : 0xFFFF5555);
        g.method_51433(mc.field_1772, "Air " + (air * 100 / max) + "%", 0, 4, 0xFFFFFFFF, true);
        pose.method_22909();
    }

    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        int x = (int) (config.airWidgetX * mc.method_22683().method_4486());
        int y = (int) (config.airWidgetY * mc.method_22683().method_4502());
        return new int[]{x, y, (int) (BAR_W * config.airWidgetScale), (int) (H * config.airWidgetScale)};
    }
}
