package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.hud.BgplusHud;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * Shows the game time and weather on a HUD widget that can be dragged into place
 * via the {@link HudLayoutScreen} editor.
 *
 * <p>Coordinates are stored as 0.0-1.0 screen fractions in {@link ModConfig}.
 */
@Environment(EnvType.CLIENT)
public class TimeWeatherWidgetFeature {

    public void register() {
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.field_1687 == null) return;
            if (!ServerGuard.isAllowed()) return;
            if (mc.field_1755 instanceof HudLayoutScreen) return;
            if (!ModConfig.get().timeWidgetEnabled) return;
            renderWidget(g, mc, ModConfig.get(), false);
        });
    }

    /**
     * Draw the widget. {@code editorPreview} shows a fixed sample time and clear weather
     * instead of the world's.
     */
    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean editorPreview) {
        String text = buildText(mc, config, editorPreview);
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        // Stored fractions become pixels of the scaled window; 0.5 on a 480-wide window puts the
        // left edge at 240.
        int baseX = (int) (config.timeWidgetX * screenW);
        int baseY = (int) (config.timeWidgetY * screenH);
        float scale = config.timeWidgetScale;

        class_327 font = mc.field_1772;
        var pose = g.method_51448();
        pose.method_22903();
        // Depth 200 lifts the widget above most HUD elements drawn at lower depth.
        pose.method_46416(baseX, baseY, 200.0F);
        pose.method_22905(scale, scale, 1f);

        int w = font.method_1727(text);
        // The background extends 3 px left/right and 2 px above/below the text, matching the +6
        // and +4 in getWidgetBounds.
        g.method_25294(-3, -2, w + 3, font.field_2000 + 2, 0x90000000);
        g.method_51433(font, text, 0, 0, 0xFFFFFFFF, true);

        // Pop matches the earlier push so the translate and scale do not leak into later HUD
        // drawing.
        pose.method_22909();
    }

    private static String buildText(class_310 mc, ModConfig config, boolean editorPreview) {
        // 24000 ticks = one in-game day; tick 0 is 6:00, so offset by 360 minutes.
        long dayTime = (editorPreview || mc.field_1687 == null) ? 14000L : mc.field_1687.method_8532();
        // Double modulo keeps the time in 0..23999 even for negative day time values.
        long tod = ((dayTime % 24000) + 24000) % 24000;
        // Tick 14000 gives 14000*60/1000 = 840 minutes, plus 360 is 1200, so 20:00 or 8:00 PM.
        int minutes = (360 + (int) (tod * 60 / 1000)) % 1440;
        int hh = minutes / 60;
        int mm = minutes % 60;
        String clock;
        if (config.timeWidget24Hour) {
            clock = String.format("%02d:%02d", hh, mm);
        } else {
            int h12 = hh % 12;
            if (h12 == 0) h12 = 12;
            clock = String.format("%d:%02d %s", h12, mm, hh < 12 ? "AM" : "PM");
        }

        StringBuilder sb = new StringBuilder("§f").append(clock);
        if (config.timeWidgetShowWeather) {
            String w;
            if (editorPreview) {
                w = "§eClear";
            } else if (mc.field_1687 != null && mc.field_1687.method_8546()) {
                w = "§dStorm";
            } else if (mc.field_1687 != null && mc.field_1687.method_8419()) {
                w = "§bRain";
            } else {
                w = "§eClear";
            }
            sb.append("  §8| ").append(w);
        }
        return sb.toString();
    }

    /**
     * Screen-space bounds of the widget — {@code {x, y, w, h}} in pixels. Used by the layout
     * editor for drag hit-testing.
     */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        float scale = config.timeWidgetScale;
        // Width uses the preview text, so in the live HUD the real weather word may make the drawn
        // box a little wider than these bounds.
        String text = buildText(mc, config, true); // editorPreview=true for stable preview width
        int w = mc.field_1772.method_1727(text);
        // The returned x and y are the text origin; the drawn background starts 3 px left and 2 px
        // above it.
        return new int[]{
                (int) (config.timeWidgetX * screenW),
                (int) (config.timeWidgetY * screenH),
                (int) ((w + 6) * scale),
                (int) ((mc.field_1772.field_2000 + 4) * scale)
        };
    }
}
