/*
 * Lets the player place HUD widgets by editing ModConfig fields that are looked up by name through
 * reflection. WIDGETS holds the fixed widgets. shown() filters them by each enabled test and, in
 * split action-bar mode, appends one Widget per segment that addresses an element of the
 * actionBarStat lists. A press picks the topmost widget with at() and records where it started, a
 * drag rewrites X/Y from the total offset, and a scroll rewrites the scale. Every frame redraws
 * each shown preview and outline from its bounds, so changes appear at once, but nothing is saved
 * until method_25419.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ActionBarFeature;
import cody.bgplus.client.features.AirWidgetFeature;
import cody.bgplus.client.features.BootyHudFeature;
import cody.bgplus.client.features.ChatChannelManager;
import cody.bgplus.client.features.CoinHudFeature;
import cody.bgplus.client.features.CooldownFeature;
import cody.bgplus.client.features.ItemTrackerFeature;
import cody.bgplus.client.features.PartyFeature;
import cody.bgplus.client.features.PendingApprovalFeature;
import cody.bgplus.client.features.PickupWidgetFeature;
import cody.bgplus.client.features.ProfessionFeature;
import cody.bgplus.client.features.ProfileFeature;
import cody.bgplus.client.features.TimeWeatherWidgetFeature;
import cody.bgplus.client.map.MinimapFeature;
import cody.bgplus.client.talents.TalentWidgetFeature;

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

    /**
     * Draws a widget in its editor form, given the config read once for the current frame.
     */
    @FunctionalInterface
    interface Preview {
        void draw(class_332 g, class_310 mc, ModConfig cfg);
    }

    /**
     * One movable widget: its preview, its bounds {x, y, w, h} and the config fields holding its
     * position and scale ({@code scaleField} null = no scale). {@code percent} positions are 0-100.
     * {@code index} >= 0 picks that element of list fields (the split action-bar segments).
     */
    record Widget(String label, Predicate<ModConfig> enabled, Preview preview,
                  BiFunction<class_310, ModConfig, int[]> bounds,
                  String xField, String yField, String scaleField, boolean percent, int index) {
        /**
         * Form used by the fixed widgets: index -1 marks the named fields as plain numbers rather
         * than list elements.
         */
        Widget(String label, Predicate<ModConfig> enabled, Preview preview, BiFunction<class_310, ModConfig, int[]> bounds,
               String xField, String yField, String scaleField, boolean percent) {
            this(label, enabled, preview, bounds, xField, yField, scaleField, percent, -1);
        }
    }

    /**
     * Order matters. Later entries are drawn over earlier ones and at() searches from the end, so
     * where widgets overlap the one drawn last is picked. Each name must be a public ModConfig
     * field, since get() and set() find it with getField and a missing name becomes an
     * IllegalStateException at the first press or scroll. Coins scales through widgetScale, and
     * Minimap has no scale field and uses 0-100 positions.
     */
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
                    "timeWidgetX", "timeWidgetY", "timeWidgetScale", false),
            new Widget("Coins", c -> c.coinCounterEnabled,
                    (g, mc, c) -> CoinHudFeature.renderWidget(g, mc, c, true), CoinHudFeature::getWidgetBounds,
                    "balanceWidgetX", "balanceWidgetY", "widgetScale", false),
            new Widget("Action Bar", c -> c.actionBarEnabled && c.actionBarMode == ModConfig.ActionBarMode.WHOLE,
                    (g, mc, c) -> ActionBarFeature.renderWidget(g, mc, c, true), ActionBarFeature::getWidgetBounds,
                    "actionBarWidgetX", "actionBarWidgetY", "actionBarScale", false),
            new Widget("Air", c -> c.actionBarEnabled && c.actionBarHideHotbarOverlays && c.airWidgetEnabled,
                    (g, mc, c) -> AirWidgetFeature.renderWidget(g, mc, c, true), AirWidgetFeature::getWidgetBounds,
                    "airWidgetX", "airWidgetY", "airWidgetScale", false),
            new Widget("Buffs", c -> c.profileBuffEnabled && c.profileWidgetEnabled,
                    (g, mc, c) -> ProfileFeature.renderWidget(g, mc, c, true), ProfileFeature::getWidgetBounds,
                    "profileWidgetX", "profileWidgetY", "profileWidgetScale", false),
            new Widget("XP Tracker", c -> c.xpTrackerEnabled && c.xpTrackerWidgetEnabled,
                    (g, mc, c) -> ProfessionFeature.renderWidget(g, mc, c, true), ProfessionFeature::getWidgetBounds,
                    "xpTrackerWidgetX", "xpTrackerWidgetY", "xpTrackerWidgetScale", false),
            new Widget("Chat Channel", c -> c.chatChannelEnabled,
                    (g, mc, c) -> ChatChannelManager.renderWidget(g, mc, c, true), ChatChannelManager::getWidgetBounds,
                    "chatChannelX", "chatChannelY", "chatChannelScale", false),
            new Widget("Booty", c -> c.bootyWidgetEnabled,
                    (g, mc, c) -> BootyHudFeature.renderWidget(g, mc, c, true), BootyHudFeature::getWidgetBounds,
                    "bootyWidgetX", "bootyWidgetY", "bootyWidgetScale", false),
            new Widget("Minimap", c -> c.minimapEnabled,
                    (g, mc, c) -> MinimapFeature.renderWidget(g, mc, c, true), MinimapFeature::getWidgetBounds,
                    "minimapPosX", "minimapPosY", null, true),
            new Widget("Talent Build", c -> c.talentWidgetEnabled,
                    (g, mc, c) -> TalentWidgetFeature.renderWidget(g, mc, c, true), TalentWidgetFeature::getWidgetBounds,
                    "talentWidgetX", "talentWidgetY", "talentWidgetScale", false),
            new Widget("Party", c -> c.partyHudEnabled,
                    (g, mc, c) -> PartyFeature.renderWidget(g, mc, c, true), PartyFeature::getWidgetBounds,
                    "partyWidgetX", "partyWidgetY", "partyWidgetScale", false)
    );

    private final class_437 parent;
    /**
     * Set by a left press over a widget and cleared by any release.
     */
    private Widget dragging;
    /** Where the drag began (mouse, and the widget's X/Y then): a drag sets X/Y from the whole way moved,
     *  so the whole-percent minimap position still moves under slow drags. */
    private double pressX, pressY;
    /**
     * X/Y values at press time, in the field's own units: fractions of the screen, or 0-100 for
     * percent widgets.
     */
    private float startX, startY;

    public HudLayoutScreen(class_437 parent) {
        super(class_2561.method_43470("HUD Layout"));
        this.parent = parent;
    }

    /**
     * Rebuilt on every call, that is each frame, press and scroll, so config changes to which
     * widgets are enabled or how many segments exist show up without reopening. Segments come
     * after the fixed widgets, so they draw on top and are picked first.
     */
    private List<Widget> shown() {
        ModConfig cfg = ModConfig.get();
        List<Widget> out = new ArrayList<>();
        for (Widget w : WIDGETS) if (w.enabled().test(cfg)) out.add(w);
        if (cfg.actionBarEnabled && cfg.actionBarMode == ModConfig.ActionBarMode.SPLIT) {
            for (int i = 0, n = ActionBarFeature.segmentCount(cfg); i < n; i++) {
                // k is an unchanging copy of i for the lambdas; i itself is stored as the record's
                // index.
                int k = i;
                // Segments always pass the enabled test because the mode check above already
                // decides whether they exist. All segments share the same three list fields and
                // differ only by index.
                out.add(new Widget("Stat " + (i + 1), c -> true, (g, mc, c) -> ActionBarFeature.renderWidget(g, mc, c, k, true),
                        (mc, c) -> ActionBarFeature.getWidgetBounds(mc, c, k),
                        "actionBarStatX", "actionBarStatY", "actionBarStatScale", false, i));
            }
        }
        return out;
    }

    /** The topmost shown widget under the mouse, or null. */
    private Widget at(double mx, double my) {
        List<Widget> list = shown();
        // Walks from the end so the last-drawn widget wins. Bounds are half-open: b = {10, 20, 50,
        // 12} covers x 10-59 and y 20-31.
        for (int i = list.size() - 1; i >= 0; i--) {
            int[] b = list.get(i).bounds().apply(this.field_22787, ModConfig.get());
            if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) return list.get(i);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private float get(Widget w, String field) {
        try {
            Field f = ModConfig.class.getField(field);
            // Plain fields are read by their declared type, so an int field comes back as a whole
            // number widened to float.
            if (w.index() < 0) return f.getType() == int.class ? f.getInt(ModConfig.get()) : f.getFloat(ModConfig.get());
            // A list element is read only after the lists are filled up to that index. set() does
            // no filling and relies on this call, which every press and scroll makes before it
            // writes.
            fillSplitLists(w.index());
            return ((List<Float>) f.get(ModConfig.get())).get(w.index());
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a name missing from ModConfig, are rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void set(Widget w, String field, float v) {
        try {
            Field f = ModConfig.class.getField(field);
            // List elements are replaced in place. int fields are rounded, so 37.6 is stored as
            // 38.
            if (w.index() >= 0) ((List<Float>) f.get(ModConfig.get())).set(w.index(), v);
            else if (f.getType() == int.class) f.setInt(ModConfig.get(), Math.round(v));
            else f.setFloat(ModConfig.get(), v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The split segments' position lists may be shorter than the segments shown: missing entries are
     * filled from where each segment is drawn now, at actionBarScale, before one is moved or scaled.
     */
    private void fillSplitLists(int upTo) {
        ModConfig cfg = ModConfig.get();
        // Adds one entry per pass at the first index where any list ends, until all three reach
        // upTo. For example, with X at size 2 and Y and Scale at size 1, the first pass has i = 1
        // and adds only Y and Scale, and the next pass has i = 2 and adds to all three.
        while (cfg.actionBarStatX.size() <= upTo || cfg.actionBarStatY.size() <= upTo || cfg.actionBarStatScale.size() <= upTo) {
            int i = Math.min(cfg.actionBarStatX.size(), Math.min(cfg.actionBarStatY.size(), cfg.actionBarStatScale.size()));
            // Taken while segment i has no stored position yet, so it gives where the segment is
            // drawn now. X and Y are then turned into fractions, e.g. 160 on a 320-wide screen
            // becomes 0.5.
            int[] b = ActionBarFeature.getWidgetBounds(this.field_22787, cfg, i);
            if (cfg.actionBarStatX.size() == i) cfg.actionBarStatX.add((float) b[0] / this.field_22789);
            if (cfg.actionBarStatY.size() == i) cfg.actionBarStatY.add((float) b[1] / this.field_22790);
            // New segments start at the whole action bar's scale.
            if (cfg.actionBarStatScale.size() == i) cfg.actionBarStatScale.add(cfg.actionBarScale);
        }
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only the left button picks a widget; another button leaves dragging as it is, which
        // after any release is null.
        if (button == 0) dragging = at(mx, my);
        if (dragging != null) {
            pressX = mx;
            pressY = my;
            // Reading the start values also fills the split lists for a segment, which the drag's
            // set calls depend on.
            startX = get(dragging, dragging.xField());
            startY = get(dragging, dragging.yField());
        }
        // A press over a widget is consumed; any other press goes to the base screen.
        return dragging != null || super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (dragging == null) return false;
        // Each new position is the start value plus the total mouse offset as a share of the
        // screen, clamped to 0..range. On a 400-wide screen, a drag 60 pixels right takes a
        // percent widget at 10 to 10 + 0.15 * 100 = 25, and a fraction widget at 0.2 to 0.35.
        float range = dragging.percent() ? 100f : 1f;
        set(dragging, dragging.xField(), Math.max(0f, Math.min(range, startX + (float) ((mx - pressX) / this.field_22789) * range)));
        set(dragging, dragging.yField(), Math.max(0f, Math.min(range, startY + (float) ((my - pressY) / this.field_22790) * range)));
        return true;
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Ends any drag. The new values stay only in the config object until Esc saves them.
        dragging = null;
        return true;
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        Widget w = at(mx, my);
        // Widgets without a scale field and purely horizontal scrolls are left unhandled.
        if (w == null || w.scaleField() == null || v == 0) return false;
        // Steps by 0.1 and rounds to one decimal so repeated float steps do not drift. For
        // example, 1.0 scrolled down gives 0.9, and 3.0 scrolled up gives 3.1, which is clamped
        // back to 3.0.
        float s = Math.round((get(w, w.scaleField()) + (v > 0 ? 0.1f : -0.1f)) * 10f) / 10f;
        set(w, w.scaleField(), Math.max(0.5f, Math.min(3.0f, s)));
        return true;
    }

    /** No vanilla background: the base render would draw it over this screen's own content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        ModConfig cfg = ModConfig.get();
        for (Widget w : shown()) {
            // Preview and outline come from the same bounds function that at() tests, so the
            // outline is exactly the area that reacts to the mouse.
            w.preview().draw(g, this.field_22787, cfg);
            int[] b = w.bounds().apply(this.field_22787, cfg);
            // Matched by label, not by the object, because shown() makes new segment Widgets on
            // every call. The labels are all distinct, so only the dragged widget is highlighted.
            int color = dragging != null && w.label().equals(dragging.label()) ? 0xFFFFD700 : 0xFF55AAFF;
            // Four one-pixel strips form the outline just outside the bounds, so they never cover
            // the preview.
            g.method_25294(b[0] - 1, b[1] - 1, b[0] + b[2] + 1, b[1], color);
            g.method_25294(b[0] - 1, b[1] + b[3], b[0] + b[2] + 1, b[1] + b[3] + 1, color);
            g.method_25294(b[0] - 1, b[1], b[0], b[1] + b[3], color);
            g.method_25294(b[0] + b[2], b[1], b[0] + b[2] + 1, b[1] + b[3], color);
            // The name sits 10 pixels above the widget's top edge.
            g.method_51433(this.field_22793, w.label(), b[0], b[1] - 10, color, true);
        }
        g.method_27534(this.field_22793, class_2561.method_43470(
                "§7Drag a widget to move it, scroll over it to scale it. Esc saves."), this.field_22789 / 2, 6, 0xFFFFFFFF);
        super.method_25394(g, mx, my, delta);
    }

    @Override public boolean method_25421() { return false; }

    @Override public void method_25419() {
        // This is the only place that saves, so every drag and scroll made since the screen opened
        // is written here at once.
        AutoConfig.getConfigHolder(ModConfig.class).save();
        class_310.method_1551().method_1507(parent);
    }
}
