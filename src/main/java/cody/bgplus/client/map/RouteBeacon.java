/*
 * Shows floating labels for the next route stop and for custom waypoints flagged to show in the
 * world. Each client tick, tick rebuilds the shared beacons list from the config, the route and
 * the waypoints. After the world is drawn, the END callback projects each beacon and stores its
 * screen position on it. The HUD callback then draws only the beacons marked on screen. Because
 * tick builds new objects each time, a beacon stays hidden until the next world render projects
 * it.
 */
package cody.bgplus.client.map;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * In-world labels "name • Nm": one on the next route stop (while the route is on) and one on
 * every custom waypoint set to show in the world. Projected to the screen after the world is
 * drawn, labelled on the HUD.
 */
@Environment(EnvType.CLIENT)
public class RouteBeacon {

    /**
     * Name, block and colour are fixed at creation; onScreen, sx and sy are written by the
     * world-render pass and read by the HUD pass.
     */
    @Environment(EnvType.CLIENT)
    private static final class Beacon {
        final String name;
        final int x, y, z, color;
        boolean onScreen;
        float sx, sy;
        Beacon(String name, int x, int y, int z, int color) {
            this.name = name; this.x = x; this.y = y; this.z = z; this.color = color;
        }
    }

    /**
     * Replaced as a whole each tick and never changed in place, so the render callbacks see either
     * the old list or the new one.
     */
    private static volatile List<Beacon> beacons = List.of();

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(RouteBeacon::tick);

        WorldRenderEvents.END.register(ctx -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 == null || beacons.isEmpty() || mc.field_1690.field_1842) return;
            for (Beacon b : beacons) {
                float[] at = project(ctx, b.x, b.y, b.z);
                b.onScreen = at != null;
                if (at != null) { b.sx = at[0]; b.sy = at[1]; }
            }
        });

        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.field_1755 != null || !ServerGuard.isAllowed()) return;
            render(g, mc);
        });
    }

    private static void tick(class_310 mc) {
        // With no player, no world, or ServerGuard.isAllowed() false, the list is emptied, so
        // labels from a previous world do not linger.
        if (mc.field_1724 == null || mc.field_1687 == null || !ServerGuard.isAllowed()) { beacons = List.of(); return; }
        ModConfig cfg = ModConfig.get();
        String dim = mc.field_1687.method_27983().method_29177().method_12832();
        List<Beacon> out = new ArrayList<>();
        if (cfg.mapShowRoute) {
            // Only the first marker of the current route, the next stop, becomes a beacon.
            List<MapWaypoints.Marker> route = MapRoute.current(mc.field_1724.method_23317(), mc.field_1724.method_23321(),
                    MapRoute.targets(MapWaypoints.collect(dim), new HashSet<>(cfg.mapHiddenCategories)),
                    cfg.routeFocusCategory, MapRoute.destinationMarker(cfg, dim));
            if (!route.isEmpty()) {
                MapWaypoints.Marker m = route.get(0);
                out.add(new Beacon(m.name(), m.x(), m.y(), m.z(), 0xFFFFE000));
            }
        }
        // A custom waypoint shows only in the dimension whose path equals its dim.
        for (CustomWaypoints.WP w : CustomWaypoints.all())
            if (w.showInWorld && dim.equals(w.dim)) out.add(new Beacon(w.name, w.x, w.y, w.z, MapWaypoints.colorFor("Custom")));
        beacons = out;
    }

    private static void render(class_332 g, class_310 mc) {
        for (Beacon b : beacons) {
            // Each § and the character after it are stripped from the name before drawing.
            if (b.onScreen) drawMarker(g, mc, b.sx, b.sy, b.x, b.y, b.z, b.name.replaceAll("§.", ""), b.color);
        }
    }

    /**
     * Screen position (framebuffer pixels) of the middle of block x, y, z in this world frame, as the
     * party pings are projected; null when it is behind the camera.
     */
    public static float[] project(WorldRenderContext ctx, double x, double y, double z) {
        class_310 mc = class_310.method_1551();
        class_4184 cam = ctx.camera();
        class_243 camPos = cam.method_19326();
        // A view rotation built from the camera's two angles, the second turned by 180 degrees;
        // the projection matrix is applied after it.
        Matrix4f view = new Matrix4f()
                .rotate(class_7833.field_40714.rotationDegrees(cam.method_19329()))
                .rotate(class_7833.field_40716.rotationDegrees(cam.method_19330() + 180f));
        Vector4f v = new Vector4f((float) (x + 0.5 - camPos.field_1352),
                (float) (y + 0.5 - camPos.field_1351), (float) (z + 0.5 - camPos.field_1350), 1f);
        // The projection matrix is copied first, so mul does not alter the context's own matrix.
        new Matrix4f(ctx.projectionMatrix()).mul(view).transform(v);
        // Behind the camera: it would project mirrored.
        if (v.w <= 0f) return null;
        // Perspective divide to the -1..1 range, then mapped to pixels with y flipped: normalised
        // (0, 1) on a 1920x1080 framebuffer gives (960, 0), the top middle.
        return new float[] {(v.x / v.w * 0.5f + 0.5f) * mc.method_22683().method_4489(),
                (1f - (v.y / v.w * 0.5f + 0.5f)) * mc.method_22683().method_4506()};
    }

    /** A projected marker: a dot and "name • Nm" above it, in the given colour. */
    public static void drawMarker(class_332 g, class_310 mc, float sx, float sy, double x, double y, double z,
                                  String name, int color) {
        double guiScale = mc.method_22683().method_4495();
        // Framebuffer pixels become GUI pixels: sx 801 at scale 2 gives gx 400.
        int gx = (int) (sx / guiScale), gy = (int) (sy / guiScale);
        // Whole metres, truncated: a squared distance of 150 gives 12, shown as "12m".
        int dist = (int) Math.sqrt(mc.field_1724.method_33571().method_1028(x + 0.5, y + 0.5, z + 0.5));
        String label = name + " • " + dist + "m";
        g.method_25294(gx - 2, gy - 2, gx + 2, gy + 2, 0xFFFFFFFF);
        g.method_25294(gx - 1, gy - 1, gx + 1, gy + 1, color);
        // The label box is centred on the dot and sits font height plus four pixels above it.
        int half = mc.field_1772.method_1727(label) / 2, ly = gy - 4 - mc.field_1772.field_2000;
        g.method_25294(gx - half - 2, ly - 1, gx + half + 2, ly + mc.field_1772.field_2000, 0x88000000);
        g.method_51433(mc.field_1772, label, gx - half, ly, color, true);
    }
}
