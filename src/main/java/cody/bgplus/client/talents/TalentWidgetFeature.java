package cody.bgplus.client.talents;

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
 * HUD label naming the talent build in use ("Build: Speed"), with a yellow * once the stats
 * differ from it. Hidden until a build is known. Placed at {@code talentWidgetX/Y} (screen
 * fractions) and scaled by {@code talentWidgetScale}.
 */
@Environment(EnvType.CLIENT)
public class TalentWidgetFeature {

    public void register() {
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1755 instanceof HudLayoutScreen) return; // the editor draws the preview
            if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
            // With no known build nothing is drawn, not even the background.
            if (!ModConfig.get().talentWidgetEnabled || TalentsFeature.activeBuild() == null) return;
            renderWidget(g, mc, ModConfig.get(), false);
        });
    }

    /** Draws the label; {@code editorPreview} shows a sample build when none is known. */
    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean editorPreview) {
        String text = text(editorPreview);
        class_327 font = mc.field_1772;
        var pose = g.method_51448();
        // Push and pop keep this translation and scale from leaking into later HUD draws.
        pose.method_22903();
        // talentWidgetX/Y are fractions multiplied by the window values, so the widget keeps its
        // relative place when the window resizes.
        pose.method_46416((int) (config.talentWidgetX * mc.method_22683().method_4486()),
                (int) (config.talentWidgetY * mc.method_22683().method_4502()), 200.0F);
        // Scaling after the translation scales the widget about its top-left corner.
        pose.method_22905(config.talentWidgetScale, config.talentWidgetScale, 1f);
        // Background reaches 3 px left/right and 2 px above/below the text, as in getWidgetBounds.
        g.method_25294(-3, -2, font.method_1727(text) + 3, font.field_2000 + 2, 0x90000000);
        g.method_51433(font, text, 0, 0, 0xFFFFFFFF, true);
        pose.method_22909();
    }

    private static String text(boolean editorPreview) {
        String build = TalentsFeature.activeBuild();
        if (build == null) return editorPreview ? "§7Build: §fExample" : "";
        return "§7Build: §f" + build + (TalentsFeature.changedSinceApply() ? " §e*" : "");
    }

    /** Screen-space {x, y, w, h} of the widget, for the layout editor's hit-testing. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        float scale = config.talentWidgetScale;
        // The width uses the preview text, so with no build the editor's box fits "Build:
        // Example".
        int w = mc.field_1772.method_1727(text(true));
        return new int[]{
                (int) (config.talentWidgetX * mc.method_22683().method_4486()),
                (int) (config.talentWidgetY * mc.method_22683().method_4502()),
                (int) ((w + 6) * scale),
                (int) ((mc.field_1772.field_2000 + 4) * scale)
        };
    }
}
