package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.hud.BgplusHud;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/**
 * The booty widget: chests opened and structures (chest clusters) visited since the current
 * Myrk cycle began. Placed by bootyWidgetX/Y (0.0-1.0 screen fractions) and bootyWidgetScale.
 */
@Environment(EnvType.CLIENT)
public class BootyHudFeature {

    public void register() {
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1755 instanceof HudLayoutScreen) return; // the editor draws the preview
            if (mc.field_1724 == null || mc.field_1687 == null) return;
            if (!ServerGuard.isAllowed()) return;
            if (!ModConfig.get().bootyWidgetEnabled) return;
            renderWidget(g, mc, ModConfig.get(), false);
        });
    }

    /** Draw the widget. {@code editorPreview} shows both lines whatever their toggles, so the box can be placed. */
    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean editorPreview) {
        List<String> lines = lines(config, editorPreview);
        // With both counters off outside the editor, nothing is drawn, not even the background.
        if (lines.isEmpty()) return;
        class_327 font = mc.field_1772;
        var pose = g.method_51448();
        pose.method_22903();
        pose.method_46416((int) (config.bootyWidgetX * mc.method_22683().method_4486()),
                (int) (config.bootyWidgetY * mc.method_22683().method_4502()), 200.0F);
        // The background is drawn after scaling, so its padding scales with the text.
        pose.method_22905(config.bootyWidgetScale, config.bootyWidgetScale, 1f);
        int w = 0;
        for (String l : lines) w = Math.max(w, font.method_1727(l));
        // The background extends 3 px left/right and 2 px above/below the text, as getWidgetBounds.
        g.method_25294(-3, -2, w + 3, lines.size() * font.field_2000 + 2, 0x90000000);
        for (int i = 0; i < lines.size(); i++) {
            g.method_51433(font, lines.get(i), 0, i * font.field_2000, 0xFFFFFFFF, true);
        }
        pose.method_22909();
    }

    private static List<String> lines(ModConfig config, boolean editorPreview) {
        // Cached in BootyStateManager, so calling this every frame does not regroup chests.
        int[] counts = BootyStateManager.get().cycleCounts(config.clusterRadius);
        List<String> lines = new ArrayList<>();
        if (config.showChestCounter || editorPreview) lines.add("§6Chests: §f" + counts[0]);
        if (config.showStructureCounter || editorPreview) lines.add("§6Structures: §f" + counts[1]);
        return lines;
    }

    /** Screen-space bounds of the widget, {@code {x, y, w, h}} in pixels, for the layout editor. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        // Always sized as the preview (both lines), so the editor box keeps its size when a
        // counter is toggled off.
        List<String> lines = lines(config, true);
        int w = 0;
        for (String l : lines) w = Math.max(w, mc.field_1772.method_1727(l));
        float scale = config.bootyWidgetScale;
        return new int[]{
                (int) (config.bootyWidgetX * mc.method_22683().method_4486()),
                (int) (config.bootyWidgetY * mc.method_22683().method_4502()),
                (int) ((w + 6) * scale),
                (int) ((lines.size() * mc.field_1772.field_2000 + 4) * scale)
        };
    }
}
