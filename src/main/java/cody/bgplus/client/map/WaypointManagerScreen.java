package cody.bgplus.client.map;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.FlatButton;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Lists your custom waypoints (show in world, share, set as destination, delete) and the ones the
 * community shared (set as destination). Destinations exist only in the resource world.
 * Esc returns to the screen it was opened from.
 */
@Environment(EnvType.CLIENT)
public class WaypointManagerScreen extends class_437 {
    private static final int ROW_H = 22;

    private final class_437 parent;
    /** One text line per row, drawn in render; the row's buttons are the widgets. */
    @Environment(EnvType.CLIENT)
    private record Row(int y, String text) {}

    private final List<Row> rows = new ArrayList<>();
    /**
     * scroll is the index of the first shown row; count is the number of waypoint rows, own and
     * shared.
     */
    private int scroll = 0, count = 0;

    public WaypointManagerScreen(class_437 parent) {
        super(class_2561.method_43470("Waypoints"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Rebuilt on every init. Each button calls method_41843 afterwards, which re-runs this so
        // labels show the new state.
        rows.clear();
        // Rows that fit below the header, at least 1. Buttons are placed right to left from 10 px
        // inside the right edge; x is reset for each row.
        int visible = Math.max(1, (this.field_22790 - 60) / ROW_H), i = 0, x = this.field_22789 - 10;
        for (CustomWaypoints.WP w : CustomWaypoints.all()) {
            int y = rowY(i++, visible);
            // Scrolled-out rows still use up an index, so scroll stays in step with the combined
            // list.
            if (y < 0) continue;
            rows.add(new Row(y, "§f" + w.name + " §7" + w.dim + " · " + w.x + ", " + w.y + ", " + w.z));
            button(x -= 24, y, 22, "§c✕", () -> CustomWaypoints.remove(w));
            if ("resource".equals(w.dim)) button(x -= 44, y, 42, "§dDest", () -> setDestination(w.x, w.z));
            button(x -= 74, y, 72, w.shared ? "§aShared" : "§8Share", () -> CustomWaypoints.setShared(w, !w.shared));
            button(x -= 74, y, 72, w.showInWorld ? "§aIn world" : "§8In world", () -> CustomWaypoints.setShowInWorld(w, !w.showInWorld));
            x = this.field_22789 - 10;
        }
        for (CustomWaypoints.SharedWP s : CustomWaypoints.shared()) {
            int y = rowY(i++, visible);
            if (y < 0) continue;
            rows.add(new Row(y, "§b" + s.name + " §7by " + s.by + " · " + s.dim + " · " + s.x + ", " + s.y + ", " + s.z));
            // Lines up with the Dest column of own rows: width-10-24-44 = width-78.
            if ("resource".equals(s.dim)) button(x - 68, y, 42, "§dDest", () -> setDestination(s.x, s.z));
        }
        count = i;
        // With no rows, count stays 0 and the scroll clamp keeps scroll at 0.
        if (i == 0) rows.add(new Row(36, "§7No waypoints yet - right-click the map to add one."));
    }

    /** Screen Y of row i, or -1 when it is scrolled out of view. */
    private int rowY(int i, int visible) {
        int r = i - scroll;
        return r < 0 || r >= visible ? -1 : 36 + r * ROW_H;
    }

    private void button(int x, int y, int w, String label, Runnable action) {
        this.method_37063(new FlatButton(x, y, w, 18, class_2561.method_43470(label), b -> {
            action.run();
            this.method_41843();
        }));
    }

    private static void setDestination(int x, int z) {
        ModConfig c = ModConfig.get();
        // Setting a destination also turns the route on, and the config is saved right away.
        c.routeDestX = x; c.routeDestZ = z; c.routeDestSet = true; c.mapShowRoute = true;
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    /** No vanilla background: the base render would draw it over this screen's own content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xE0101014);
        g.method_51433(this.field_22793, "§bWaypoints §7(scroll to see more · Esc to go back)", 10, 12, 0xFFFFFFFF, true);
        for (Row r : rows) g.method_51433(this.field_22793, r.text(), 10, r.y() + 5, 0xFFFFFFFF, true);
        super.method_25394(g, mx, my, delta);
    }

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        // One row per wheel notch (sy > 0 scrolls up). Clamped to 0..count-1, so the last row can
        // reach the top.
        scroll = Math.max(0, Math.min(count - 1, scroll - (int) Math.signum(sy)));
        this.method_41843();
        return true;
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }
}
