package cody.bgplus.client.map;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.hud.BgplusHud;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * The HUD minimap: a north-up square of map tiles around the player with the markers, the
 * route and its next stop, coords and biome under it. Placed by minimapPosX/Y as a percentage
 * of the free screen (0 = left/top, 100 = right/bottom). Also the top-of-screen chunk readout.
 */
@Environment(EnvType.CLIENT)
public class MinimapFeature {

    public void register() {
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1755 instanceof HudLayoutScreen) return; // the editor draws the preview
            if (mc.field_1724 == null || mc.field_1687 == null || !ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (cfg.minimapEnabled) renderWidget(g, mc, cfg, false);
            if (cfg.showChunkCoords) {
                // Floor before casting so negative positions round down. With & 15 and >> 4, x =
                // -0.5 gives -1: block 15 of chunk -1.
                int x = (int) Math.floor(mc.field_1724.method_23317()), z = (int) Math.floor(mc.field_1724.method_23321());
                g.method_25300(mc.field_1772, "§7In chunk §f" + (x & 15) + " " + (z & 15) + " §7· chunk §f"
                        + (x >> 4) + ", " + (z >> 4), mc.method_22683().method_4486() / 2, 2, 0xFFFFFFFF);
            }
        });
    }

    /** Draws the minimap; {@code editorPreview} draws only the empty frame (layout editor). */
    public static void renderWidget(class_332 g, class_310 mc, ModConfig cfg, boolean editorPreview) {
        int[] b = getWidgetBounds(mc, cfg);
        int x0 = b[0], y0 = b[1], s = b[2];
        class_327 font = mc.field_1772;
        g.method_25294(x0 - 1, y0 - 1, x0 + s + 1, y0 + s + 1, 0xFF000000);
        g.method_25294(x0, y0, x0 + s, y0 + s, 0xFF101014);
        // Editor preview, or no player or world: only the frame and label are drawn.
        if (editorPreview || mc.field_1724 == null || mc.field_1687 == null) {
            g.method_51433(font, "§7Minimap", x0 + 4, y0 + 4, 0xFFFFFFFF, true);
            return;
        }
        String dim = mc.field_1687.method_27983().method_29177().method_12832();
        double px = mc.field_1724.method_23317(), pz = mc.field_1724.method_23321();
        // half is the world distance from centre to edge, in blocks: size 100 at scale 2 gives 25
        // blocks.
        double scale = cfg.minimapScale, cx = x0 + s / 2.0, cy = y0 + s / 2.0, half = s / 2.0 / scale;

        // The scissor clips tiles, grid, route and dots to the box until method_44380 below.
        g.method_44379(x0, y0, x0 + s, y0 + s);
        MapTiles.beginFrame();
        // Coarser tiles once a tile pixel would be under half a screen pixel.
        int level = scale >= 1 ? 0 : 1, span = MapTiles.SIZE << level;
        class_4587 pose = g.method_51448();
        // floorDiv keeps tile indices right for negative coordinates. The range covers every tile
        // touching the view, even partly.
        for (int rz = Math.floorDiv((int) Math.floor(pz - half), span); rz <= Math.floorDiv((int) Math.ceil(pz + half), span); rz++)
            for (int rx = Math.floorDiv((int) Math.floor(px - half), span); rx <= Math.floorDiv((int) Math.ceil(px + half), span); rx++) {
                class_2960 id = MapTiles.get(dim, level, rx, rz);
                if (id == null) continue;
                pose.method_22903();
                // Moves to the tile's north-west corner in screen space. Scaling by scale
                // afterwards maps one block to scale pixels.
                pose.method_22904(cx + (rx * (double) span - px) * scale, cy + (rz * (double) span - pz) * scale, 0);
                pose.method_22905((float) scale, (float) scale, 1);
                g.method_25302(class_1921::method_62277, id, 0, 0, 0f, 0f, span, span, MapTiles.SIZE, MapTiles.SIZE, MapTiles.SIZE, MapTiles.SIZE);
                pose.method_22909();
            }

        // The grid is drawn only when a chunk is at least 6 px wide, e.g. scale 0.375 or more.
        if (cfg.mapChunkGrid && 16 * scale >= 6) {
            // Starts at the chunk boundary at or west of the view's edge, so negative coordinates
            // still land on multiples of 16.
            for (int wx = (int) Math.floor((px - half) / 16) * 16; wx <= px + half; wx += 16)
                g.method_25294((int) (cx + (wx - px) * scale), y0, (int) (cx + (wx - px) * scale) + 1, y0 + s, 0x30FFFFFF);
            for (int wz = (int) Math.floor((pz - half) / 16) * 16; wz <= pz + half; wz += 16)
                g.method_25294(x0, (int) (cy + (wz - pz) * scale), x0 + s, (int) (cy + (wz - pz) * scale) + 1, 0x30FFFFFF);
        }

        MapWaypoints.Marker next = null;
        if (cfg.mapShowWaypoints) {
            Set<String> hidden = new HashSet<>(cfg.mapHiddenCategories);
            List<MapWaypoints.Marker> markers = MapWaypoints.collect(dim);
            if (cfg.mapShowRoute) {
                List<MapWaypoints.Marker> route = MapRoute.current(px, pz, MapRoute.targets(markers, hidden),
                        cfg.routeFocusCategory, MapRoute.destinationMarker(cfg, dim));
                // The first leg starts at the player, who is always at the centre.
                double lx = cx, ly = cy;
                for (MapWaypoints.Marker m : route) {
                    double mx = cx + (m.x() - px) * scale, my = cy + (m.z() - pz) * scale;
                    // Each leg is clipped to the box and skipped when null. The far edges are 1 px
                    // in because line() draws 2 px squares.
                    double[] seg = MapRoute.clipToRect(lx, ly, mx, my, x0, y0, x0 + s - 1, y0 + s - 1);
                    if (seg != null) line(g, seg, 0xFFFFE000);
                    lx = mx; ly = my;
                }
                if (!route.isEmpty()) next = route.get(0);
            }
            // Half-size of a dot, at least 1: marker scale 0.2 gives round(0.4) = 0, raised to 1.
            int r = Math.max(1, Math.round(2 * cfg.mapMarkerScale));
            for (MapWaypoints.Marker m : markers) {
                if (hidden.contains(m.category()) || (m.done() && cfg.mapHideVisited)) continue;
                if (MapWaypoints.isStructureCategory(m.category()) && MapWaypoints.structureHiddenByDistance(m.x(), m.z(), px, pz, cfg)) continue;
                int mx = (int) (cx + (m.x() - px) * scale), my = (int) (cy + (m.z() - pz) * scale);
                // Markers whose centre falls outside the box are skipped.
                if (mx < x0 || mx >= x0 + s || my < y0 || my >= y0 + s) continue;
                g.method_25294(mx - r, my - r, mx + r, my + r, 0xFF000000);
                g.method_25294(mx - r + 1, my - r + 1, mx + r - 1, my + r - 1, m.color());
            }
        }

        // Player: a dot with a nose pointing where they look (yaw 0 = south = screen down).
        double yaw = Math.toRadians(mc.field_1724.method_36454());
        int ax = (int) cx, ay = (int) cy, f = Math.max(1, Math.round(2 * cfg.mapPlayerArrowScale));
        g.method_25294(ax - f - 1, ay - f - 1, ax + f + 1, ay + f + 1, 0xFF000000);
        g.method_25294(ax - f, ay - f, ax + f, ay + f, cfg.mapPlayerArrowColor);
        // The nose sits f+3 px from centre. Yaw 0 points down the screen (south) and yaw 90 points
        // left (west).
        int nx = ax + (int) Math.round(-Math.sin(yaw) * (f + 3)), ny = ay + (int) Math.round(Math.cos(yaw) * (f + 3));
        g.method_25294(nx - 1, ny - 1, nx + 1, ny + 1, cfg.mapPlayerArrowColor);
        g.method_44380();

        int ty = y0 + s + 3;
        if (cfg.minimapShowCoords) {
            g.method_51433(font, "§f" + (int) Math.floor(px) + " " + (int) Math.floor(mc.field_1724.method_23318()) + " "
                    + (int) Math.floor(pz), x0, ty, 0xFFFFFFFF, true);
            ty += font.field_2000 + 1;
        }
        if (cfg.minimapShowBiome) {
            String biome = MapWaypoints.biomeName(mc, (int) px, (int) mc.field_1724.method_23318(), (int) pz);
            if (!biome.isEmpty()) { g.method_51433(font, "§7" + biome, x0, ty, 0xFFFFFFFF, true); ty += font.field_2000 + 1; }
        }
        if (next != null) {
            // Distance to the next stop is horizontal only; height is ignored.
            int dist = (int) Math.hypot(next.x() - px, next.z() - pz);
            // Strips § formatting codes so the name does not override the label colours.
            g.method_51433(font, "§eNext: §f" + next.name().replaceAll("§.", "") + " §7" + dist + "m", x0, ty, 0xFFFFFFFF, true);
        }
    }

    /** A 2 px route leg from a clipped segment. */
    private static void line(class_332 g, double[] s, int color) {
        // One 2 px square per pixel along the longer axis. Zero steps still draws a single square
        // at the start.
        int steps = (int) Math.max(Math.abs(s[2] - s[0]), Math.abs(s[3] - s[1]));
        for (int i = 0; i <= steps; i++) {
            double t = steps == 0 ? 0 : (double) i / steps;
            int x = (int) Math.round(s[0] + (s[2] - s[0]) * t), y = (int) Math.round(s[1] + (s[3] - s[1]) * t);
            g.method_25294(x, y, x + 2, y + 2, color);
        }
    }

    /** {x, y, w, h} of the minimap box in scaled screen pixels. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        int s = cfg.minimapSize;
        // Integer percentage of the free space: width 400, size 100, posX 50 gives x = 150.
        int x = (mc.method_22683().method_4486() - s) * cfg.minimapPosX / 100;
        int y = (mc.method_22683().method_4502() - s) * cfg.minimapPosY / 100;
        return new int[]{ x, y, s, s };
    }
}
