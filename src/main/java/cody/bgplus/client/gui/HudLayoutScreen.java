package cody.bgplus.client.gui;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.CooldownFeature;
import cody.bgplus.client.features.ItemTrackerFeature;
import cody.bgplus.client.features.PendingApprovalFeature;
import cody.bgplus.client.features.PickupWidgetFeature;
import cody.bgplus.client.features.TimeWeatherWidgetFeature;

import me.shedaniel.autoconfig.AutoConfig;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;

/**
 * HUD layout editor: every enabled widget is drawn as its editor preview with an outline and its
 * name. Left-drag moves a widget (its X/Y are fractions of the screen), scrolling over it changes its
 * scale by 0.1 within 0.5-3.0. Esc saves the config and returns to the parent screen.
 */
@Environment(EnvType.CLIENT)
public class HudLayoutScreen extends class_437 {

    @FunctionalInterface
    interface Preview {
        void draw(class_332 g, class_310 mc, ModConfig cfg);
    }

    /**
     * One movable widget: its preview, its bounds {x, y, w, h} and the config fields holding its
     * position and scale ({@code scaleField} null = no scale). {@code percent} positions are 0-100.
     */
    record Widget(String label, Predicate<ModConfig> enabled, Preview preview,
                  BiFunction<class_310, ModConfig, int[]> bounds,
                  String xField, String yField, String scaleField, boolean percent) {
    }

    private static final List<Widget> WIDGETS = List.of(
            new Widget("Item Tracker", c -> c.itemTrackerEnabled,
                    (g, mc, c) -> ItemTrackerFeature.renderWidget(g, mc, c, true), ItemTrackerFeature::getWidgetBounds,
                    "itemTrackerX", "itemTrackerY", "itemTrackerScale", false),
            new Widget("Pickups", c -> c.pickupWidgetEnabled,
                    (g, mc, c) -> PickupWidgetFeature.renderWidget(g, mc, c, true), PickupWidgetFeature::getWidgetBounds,
                    "pickupWidgetX", "pickupWidgetY", "pickupWidgetScale", false),
            new Widget("Cooldowns", c -> c.cooldownWidgetEnabled,
                    CooldownFeature::renderWidget, CooldownFeature::getWidgetBounds,
                    "cooldownWidgetX", "cooldownWidgetY", "cooldownWidgetScale", false),
            new Widget("Pending Approvals", c -> c.pendingWidgetEnabled && "admin".equalsIgnoreCase(c.communityRole),
                    (g, mc, c) -> PendingApprovalFeature.render(g, mc, c, true), PendingApprovalFeature::getWidgetBounds,
                    "pendingWidgetX", "pendingWidgetY", "pendingWidgetScale", false),
            new Widget("Time & Weather", c -> c.timeWidgetEnabled,
                    (g, mc, c) -> TimeWeatherWidgetFeature.renderWidget(g, mc, c, true), TimeWeatherWidgetFeature::getWidgetBounds,
                    "timeWidgetX", "timeWidgetY", "timeWidgetScale", false)
    );

    private final class_437 parent;
    private Widget dragging;

    public HudLayoutScreen(class_437 parent) {
        super(class_2561.method_43470("HUD Layout"));
        this.parent = parent;
    }

    private List<Widget> shown() {
        ModConfig cfg = ModConfig.get();
        List<Widget> out = new ArrayList<>();
        for (Widget w : WIDGETS) if (w.enabled().test(cfg)) out.add(w);
        return out;
    }

    /** The topmost shown widget under the mouse, or null. */
    private Widget at(double mx, double my) {
        List<Widget> list = shown();
        for (int i = list.size() - 1; i >= 0; i--) {
            int[] b = list.get(i).bounds().apply(this.field_22787, ModConfig.get());
            if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) return list.get(i);
        }
        return null;
    }

    private static float get(String field) {
        try {
            Field f = ModConfig.class.getField(field);
            return f.getType() == int.class ? f.getInt(ModConfig.get()) : f.getFloat(ModConfig.get());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(String field, float v) {
        try {
            Field f = ModConfig.class.getField(field);
            if (f.getType() == int.class) f.setInt(ModConfig.get(), Math.round(v));
            else f.setFloat(ModConfig.get(), v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button == 0) dragging = at(mx, my);
        return dragging != null || super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (dragging == null) return false;
        float range = dragging.percent() ? 100f : 1f;
        set(dragging.xField(), Math.max(0f, Math.min(range, get(dragging.xField()) + (float) dx / this.field_22789 * range)));
        set(dragging.yField(), Math.max(0f, Math.min(range, get(dragging.yField()) + (float) dy / this.field_22790 * range)));
        return true;
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        dragging = null;
        return true;
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        Widget w = at(mx, my);
        if (w == null || w.scaleField() == null || v == 0) return false;
        float s = Math.round((get(w.scaleField()) + (v > 0 ? 0.1f : -0.1f)) * 10f) / 10f;
        set(w.scaleField(), Math.max(0.5f, Math.min(3.0f, s)));
        return true;
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        ModConfig cfg = ModConfig.get();
        for (Widget w : shown()) {
            w.preview().draw(g, this.field_22787, cfg);
            int[] b = w.bounds().apply(this.field_22787, cfg);
            int color = w == dragging ? 0xFFFFD700 : 0xFF55AAFF;
            g.method_25294(b[0] - 1, b[1] - 1, b[0] + b[2] + 1, b[1], color);
            g.method_25294(b[0] - 1, b[1] + b[3], b[0] + b[2] + 1, b[1] + b[3] + 1, color);
            g.method_25294(b[0] - 1, b[1], b[0], b[1] + b[3], color);
            g.method_25294(b[0] + b[2], b[1], b[0] + b[2] + 1, b[1] + b[3], color);
            g.method_51433(this.field_22793, w.label(), b[0], b[1] - 10, color, true);
        }
        g.method_27534(this.field_22793, class_2561.method_43470(
                "§7Drag a widget to move it, scroll over it to scale it. Esc saves."), this.field_22789 / 2, 6, 0xFFFFFFFF);
        super.method_25394(g, mx, my, delta);
    }

    @Override public boolean method_25421() { return false; }

    @Override public void method_25419() {
        AutoConfig.getConfigHolder(ModConfig.class).save();
        class_310.method_1551().method_1507(parent);
    }
}
