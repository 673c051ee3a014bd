package cody.bgplus.client.map;

import cody.bgplus.client.BlockgamePlusClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.BootyStateManager;
import cody.bgplus.client.features.DeathWaypointFeature;
import cody.bgplus.client.features.StructurePrintFeature;
import cody.bgplus.client.help.HelpScreen;
import cody.bgplus.client.stats.SupplyDropTracker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_4587;

/**
 * Blockgame+ world map.
 *
 * <p>Draws the map tiles provided by {@link MapTiles} for the viewed dimension, with drag-to-pan
 * and cursor-anchored zoom, plus waypoint markers, an optional route overlay, a filterable
 * category legend and a right-click waypoint menu.
 *
 * <ul>
 *   <li>Exactly ONE tile level is drawn per frame, picked from the scale by {@link #levelFor}.</li>
 *   <li>Only tiles intersecting the viewport are drawn, capped at {@link #MAX_TILES} (nearest
 *       the view centre first).</li>
 *   <li>The tiles are drawn under a scaled pose; markers, the player arrow and all text are
 *       drawn afterwards in plain GUI-pixel space.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public class MapScreen extends class_437 {

    /** World coordinate at the center of the viewport. */
    private double centerX, centerZ;

    /** Zoom: GUI pixels per world block. */
    private double scale = 0.5;
    // Deepest zoom. The zoom-out floor is {@link #minScale()}.
    private static final double MAX_SCALE = 8.0;

    /** Hard cap on tiles drawn per frame. */
    private static final int MAX_TILES = 160;

    /** The zoom-out floor: the {@link #minScaleAt} value for the coarsest tile level. */
    private double minScale() {
        // MapTiles.SIZE << level is the world span of one tile at that level. The coarsest level gives the
        // smallest allowed scale. Example: at level 2 a tile covers 2048 blocks.
        return minScaleAt(MapTiles.SIZE << MapTiles.maxLevel());
    }

    /**
     * The smallest scale at which tiles of {@code span} world units still fit the tile cap:
     * with {@code a}, {@code b} the screen size in tiles at scale 1 and {@code u = 1/scale},
     * solves {@code (a·u + 2)(b·u + 2) = MAX_TILES} (the +2 counts the partly visible tile on
     * each side). Capped at {@link #MAX_SCALE}.
     */
    private double minScaleAt(int span) {
        double a = (double) this.field_22789 / span, b = (double) this.field_22790 / span;
        // Closed form of (a·u + 2)(b·u + 2) = MAX_TILES, solved as a quadratic in u. 156 is
        // MAX_TILES − 4, the constant term moved across, so it has to change whenever MAX_TILES
        // does. Example: a 512×256 screen with span 512 gives a = 1 and b = 0.5. Then u = (−1.5 +
        // √(2.25 + 78)) / 0.5 ≈ 14.92, and the floor is about 0.067 px per block. Check: (14.92 +
        // 2)(7.46 + 2) ≈ 160.
        double u = (-(a + b) + Math.sqrt((a + b) * (a + b) + a * b * 156.0)) / (a * b);
        // The 1e-6 floor on u keeps the division finite if u comes out zero or negative. The
        // result never exceeds MAX_SCALE, so the zoom-out floor can't rise above the zoom-in cap.
        return Math.min(MAX_SCALE, 1.0 / Math.max(u, 1e-6));
    }

    /**
     * Which level to render at {@code scale}: the finest level whose tiles stay within the tile
     * cap at this scale; the coarsest level if none does.
     */
    private int levelFor(double scale) {
        int maxL = MapTiles.maxLevel();
        // Only levels below maxL are tested. The coarsest level is the fallback even when it would
        // still overflow the cap; the draw-time cap then trims it.
        for (int L = 0; L < maxL; L++)
            if (scale >= minScaleAt(MapTiles.SIZE << L)) return L;
        return maxL;
    }

    /** Map's own dimension id (e.g. "resource"); empty until init resolves it from the world. */
    private String dim = "";
    private boolean centered = false;

    /** Right-click context menu row: its label and the action it runs (null = plain text row). */
    @Environment(EnvType.CLIENT)
    private record CtxRow(String label, Runnable action) {}

    private boolean ctxOpen = false;
    private int ctxSX, ctxSY;     // screen pos the menu opened at
    private int ctxWX, ctxWZ;     // world pos the menu acts on
    private final List<CtxRow> ctxRows = new ArrayList<>();
    private boolean ctxNaming = false;   // true = inline name field to create a waypoint
    private class_342 ctxName;
    private static final int CTX_ROW_H = 12;

    /**
     * Filterable category legend: the categories actually present on this map, as a
     * right-side checklist. Click a row to hide/show that category (persisted in
     * {@link ModConfig#mapHiddenCategories}); right-click it to cycle its color.
     */
    private List<String> legendCats = new ArrayList<>();
    private static final int LEGEND_W = 130;

    /** Current route stops (see {@link MapRoute}), recomputed every frame in {@link #method_25394}. */
    private java.util.List<MapWaypoints.Marker> routeShown = java.util.List.of();

    /** Dimensions the header chip cycles through, as {@code {id, label}} pairs. */
    private static final String[][] DIMS =
            { { "resource", "Myrkheim" }, { "midgard", "Midgard" }, { "overworld", "Overworld" } };

    private String playerDim = "";   // dimension id the player is currently in; "" until init

    /** Display label for a dimension id; unknown ids show as-is, a missing one as "?". */
    private static String dimLabel(String d) {
        if (d == null || d.isEmpty()) return "?";
        for (String[] e : DIMS) if (e[0].equals(d)) return e[1];
        return d;
    }

    /** Step the viewed dimension to the next one; the player's own dimension leads if it isn't listed. */
    private void cycleDim() {
        List<String> order = new ArrayList<>();
        for (String[] e : DIMS) order.add(e[0]);
        // When the player stands in a dimension missing from DIMS, it is put first so it stays
        // reachable from the chip.
        if (!playerDim.isEmpty() && !order.contains(playerDim)) order.add(0, playerDim);
        int idx = order.indexOf(dim);
        // If the viewed dim is not in the list, indexOf gives −1, so the step lands on the first
        // entry. The modulo wraps the last entry back to the first.
        setViewDim(order.get((idx + 1) % order.size()));
    }

    /**
     * Change which dimension's map is on screen. On the map the player is currently in,
     * recenter on them; anywhere else, reset to the world origin.
     */
    private void setViewDim(String dimId) {
        // Re-selecting the current dimension is a no-op, so it never recenters or refetches the
        // index.
        if (dimId == null || dimId.equals(dim)) return;
        dim = dimId;
        class_310 mc = class_310.method_1551();
        // Recenter on the player only when the player is in this dimension and the player exists.
        // The origin is the fallback, since the player's coordinates mean nothing in another map.
        if (dim.equals(playerDim) && mc.field_1724 != null) {
            centerX = mc.field_1724.method_23317();
            centerZ = mc.field_1724.method_23321();
        } else {
            centerX = 0;
            centerZ = 0;
        }
        // The server index is refreshed after every dimension switch, so tiles for the new map get
        // requested.
        MapTiles.refreshServerIndex(dim);
    }

    public MapScreen() {
        super(class_2561.method_43470("Blockgame+ Map"));
    }

    @Override
    protected void method_25426() {
        class_310 mc = class_310.method_1551();

        // Open on the player's current dimension, centred on the player the first time.
        if (mc.field_1687 != null) {
            // dim and playerDim are overwritten on every init, so the view snaps back to the
            // player's dimension each time init runs.
            dim = mc.field_1687.method_27983().method_29177().method_12832();
            playerDim = dim;
        }
        // The centered flag makes only the first init move the view onto the player. Later inits
        // keep the pan the user made.
        if (!centered && mc.field_1724 != null) {
            centerX = mc.field_1724.method_23317();
            centerZ = mc.field_1724.method_23321();
            centered = true;
        }
        // Init can run with no world loaded; dim then stays "" and the index is refreshed for that
        // value.
        MapTiles.refreshServerIndex(dim);
    }

    // Esc never closes the map; the map key does.
    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float partialTick) {
        class_310 mc = class_310.method_1551();
        // beginFrame is called before any tile lookup this frame.
        MapTiles.beginFrame();
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);  // solid backdrop under the tiles

        // One tile level drawn per frame, picked by scale (levelFor).
        scale = Math.max(minScale(), scale);
        int level = levelFor(scale);   // the one level to draw
        int span = MapTiles.SIZE << level;        // world units per tile at the drawn level
        // The index for the drawn level is refreshed on every frame.
        MapTiles.refreshServerIndex(dim, level);
        // Off level 0, also refresh the dimension's default index.
        if (level != 0) MapTiles.refreshServerIndex(dim);
        // Half of the viewport measured in world blocks. Example: an 800 px wide screen at scale
        // 0.5 spans ±800 blocks around centerX.
        double halfW = this.field_22789 / 2.0 / scale, halfH = this.field_22790 / 2.0 / scale;   // half-view in world units
        double cx = this.field_22789 / 2.0, cy = this.field_22790 / 2.0;

        // Tile-grid bounds for the viewport at the drawn level.
        int rxMin = Math.floorDiv((int) Math.floor(centerX - halfW), span);
        int rxMax = Math.floorDiv((int) Math.ceil(centerX + halfW), span);
        int rzMin = Math.floorDiv((int) Math.floor(centerZ - halfH), span);
        int rzMax = Math.floorDiv((int) Math.ceil(centerZ + halfH), span);
        // The centre tile is the translation anchor for the pose below, and it is also used by
        // dist2 ordering.
        int crx = Math.floorDiv((int) Math.floor(centerX), span);   // viewport-centre tile
        int crz = Math.floorDiv((int) Math.floor(centerZ), span);

        // List every viewport tile; past the cap, keep the MAX_TILES nearest the centre.
        List<int[]> visible = new ArrayList<>();
        for (int rz = rzMin; rz <= rzMax; rz++)
            for (int rx = rxMin; rx <= rxMax; rx++)
                visible.add(new int[]{ rx, rz });
        // The tile cap is enforced here whatever the level. Sorting by distance to the view centre
        // keeps the middle of the screen filled.
        if (visible.size() > MAX_TILES) {
            visible.sort((a, b) -> Double.compare(dist2(a, centerX, centerZ, span), dist2(b, centerX, centerZ, span)));
            // subList returns a view of the sorted list. Only the first MAX_TILES entries are
            // drawn.
            visible = visible.subList(0, MAX_TILES);
        }

        // Neighbour prefetch: also request the ring of tiles just outside the viewport so a
        // pan finds them loaded. Level 0 only, and only while the viewport is small.
        if (level == 0 && visible.size() <= 120) {
            // The top and bottom rows run one tile past each side so the corners are included. The
            // side columns below then cover only the rows in between.
            for (int rx = rxMin - 1; rx <= rxMax + 1; rx++) {
                MapTiles.get(dim, rx, rzMin - 1);
                MapTiles.get(dim, rx, rzMax + 1);
            }
            for (int rz = rzMin; rz <= rzMax; rz++) {
                MapTiles.get(dim, rxMin - 1, rz);
                MapTiles.get(dim, rxMax + 1, rz);
            }
        }

        // Each tile is a top-left-anchored square, drawn under a pose that zooms the GUI space:
        // world u -> cx + (u - centerX)*s. Markers and the arrow are drawn later, outside this pose.
        class_4587 pose = g.method_51448();
        pose.method_22903();
        try {
            // The translation goes to the centre tile's origin rather than the world origin. This
            // way the per-tile offsets dx and dz stay small multiples of span even at large
            // coordinates.
            double originX = crx * (double) span, originZ = crz * (double) span;
            pose.method_22904(cx + (originX - centerX) * scale, cy + (originZ - centerZ) * scale, 0);
            // From here on, one GUI unit equals one world block. That is why each tile is drawn
            // span units wide.
            pose.method_22905((float) scale, (float) scale, 1);
            for (int[] t : visible) {
                class_2960 rl = MapTiles.get(dim, level, t[0], t[1]);
                // A missing tile just leaves the backdrop showing. The next frame asks again.
                if (rl == null) continue; // not available yet — nothing to show
                // The offset in world blocks from the centre tile's origin. Example: two tiles
                // right at span 1024 gives dx = 2048.
                int dx = (t[0] - crx) * span, dz = (t[1] - crz) * span;
                // u,v,w,h = 0,0,span,span with texW=texH=512: samples the whole square tile.
                try {
                    // A failure while drawing one tile is swallowed, so the rest of the map still
                    // draws.
                    g.method_25302(class_1921::method_62277, rl, dx, dz, 0f, 0f, span, span, MapTiles.SIZE, MapTiles.SIZE, MapTiles.SIZE, MapTiles.SIZE);
                }
                catch (Exception ignored) {}
            }
        } finally {
            // The pop sits in finally, so the scaled pose never leaks into the markers and text
            // drawn after it.
            pose.method_22909();
        }

        // Chunk grid (toggleable). Drawn after the tiles, before markers/arrow.
        if (ModConfig.get().mapChunkGrid) drawChunkGrid(g, cx, cy, scale);
        // The chunk under the cursor, outlined faintly. Hidden while the context menu is open.
        if (!ctxOpen) drawChunkHover(g, cx, cy, scale, mouseX, mouseY);

        // Player marker — only when the displayed map is the player's dimension.
        boolean sameDim = (mc.field_1687 != null)
                && dim.equals(mc.field_1687.method_27983().method_29177().method_12832());
        if (mc.field_1724 != null && sameDim) {
            double psx = cx + (mc.field_1724.method_23317() - centerX) * scale;
            double psy = cy + (mc.field_1724.method_23321() - centerZ) * scale;
            drawPlayerArrow(g, psx, psy, mc.field_1724.method_36454(), scale);
        }

        // Waypoints (toggleable) for THIS dimension, minus any categories hidden in the legend.
        MapWaypoints.Marker hover = null;
        MapWaypoints.Marker routeNext = null;
        ModConfig cfg = ModConfig.get();
        if (cfg.mapShowWaypoints) {
            // The hidden list is copied into a HashSet for per-marker lookups; the config list
            // itself is not changed here.
            Set<String> hidden = new HashSet<>(cfg.mapHiddenCategories);
            List<MapWaypoints.Marker> markers = MapWaypoints.collect(dim);
            // Legend: every category actually present here, in first-seen order.
            LinkedHashSet<String> present = new LinkedHashSet<>();
            // The present set is built before any filtering. Hidden categories stay in the legend
            // so they can be switched back on.
            for (var m : markers) present.add(m.category());

            // Route from the player through the route targets, recomputed every frame; the
            // first stop is the one summarised in the header.
            if (cfg.mapShowRoute && mc.field_1724 != null) {
                List<MapWaypoints.Marker> targets = MapRoute.targets(markers, hidden);
                // The route is recomputed from the current player position each frame. routeShown
                // keeps the last result for the header text.
                routeShown = MapRoute.current(mc.field_1724.method_23317(), mc.field_1724.method_23321(), targets,
                        cfg.routeFocusCategory, MapRoute.destinationMarker(cfg, dim));
                if (!routeShown.isEmpty()) {
                    routeNext = routeShown.get(0);
                    // Clip every leg to the viewport, then draw it: black casing under a gold core.
                    List<double[]> segs = new ArrayList<>();
                    // The first leg starts at the player's screen position, not at a marker.
                    double sxPrev = cx + (mc.field_1724.method_23317() - centerX) * scale;
                    double syPrev = cy + (mc.field_1724.method_23321() - centerZ) * scale;
                    for (var m : routeShown) {
                        double sx = cx + (m.x() - centerX) * scale;
                        double sy = cy + (m.z() - centerZ) * scale;
                        // The clip rectangle is 4 px larger than the screen, so thick lines don't
                        // show a gap at the edge. A null result means the leg is entirely outside.
                        double[] seg = MapRoute.clipToRect(sxPrev, syPrev, sx, sy,
                                -4, -4, this.field_22789 + 4, this.field_22790 + 4);
                        if (seg != null) segs.add(seg);
                        sxPrev = sx;
                        syPrev = sy;
                    }
                    g.method_51448().method_22903();
                    // z 10 puts the route above the tiles but below the markers, which are drawn
                    // at z 20.
                    g.method_51448().method_46416(0, 0, 10f);
                    // The casing pass runs over all segments before the core pass. This way no
                    // later casing covers an earlier gold core.
                    for (double[] s : segs) line(g, s[0], s[1], s[2], s[3], 0xFF000000, 1); // casing
                    for (double[] s : segs) line(g, s[0], s[1], s[2], s[3], 0xFFFFE000, 0); // gold core
                    // Next stop: a translucent gold square behind it.
                    double nx = cx + (routeNext.x() - centerX) * scale;
                    double ny = cy + (routeNext.z() - centerZ) * scale;
                    g.method_25294((int) nx - 5, (int) ny - 5, (int) nx + 5, (int) ny + 5, 0x66FFE000);
                    g.method_51448().method_22909();
                }
            } else {
                // With the route off, the stale route is cleared so the header doesn't show old
                // stops.
                routeShown = List.of();
            }

            // Markers shrink by one pixel once the scale drops below 0.2, when the map is zoomed
            // far out.
            int base = scale < 0.2 ? 2 : 3;
            // Math.round on a float gives an int. The max keeps the radius at least 1 even for a
            // tiny marker scale.
            int mr = Math.max(1, Math.round(base * cfg.mapMarkerScale));

            // Markers draw on top of the tiles, at z 20.
            g.method_51448().method_22903();
            g.method_51448().method_46416(0, 0, 20f);
            for (var m : markers) {
                if (hidden.contains(m.category())) continue;
                if (m.done() && cfg.mapHideVisited) continue;              // visited: hidden when the filter is on
                // Structure categories beyond the configured distance are hidden on the player's own map.
                if (sameDim && mc.field_1724 != null && MapWaypoints.isStructureCategory(m.category())
                        && MapWaypoints.structureHiddenByDistance(m.x(), m.z(), mc.field_1724.method_23317(),
                                mc.field_1724.method_23321(), cfg)) continue;
                double sx = cx + (m.x() - centerX) * scale;
                double sy = cy + (m.z() - centerZ) * scale;
                // The 8 px margin lets markers partly over the edge still draw. The hover test
                // only sees markers that pass this cull.
                if (sx < -8 || sx > this.field_22789 + 8 || sy < -8 || sy > this.field_22790 + 8) continue; // off-screen cull
                int ix = (int) sx, iy = (int) sy;
                MarkerIcons.Icon icon = cfg.mapMarkerIcons ? MarkerIcons.forCategory(m.category()) : null;
                if (icon != null) {
                    // Category icon; categories without one fall back to the colored square below.
                    int sz = Math.max(7, Math.round(10 * cfg.mapMarkerScale));
                    g.method_25302(class_1921::method_62277, icon.id(), ix - sz / 2, iy - sz / 2, 0f, 0f,
                            sz, sz, icon.w(), icon.h(), icon.w(), icon.h());
                } else {
                    // Category color as the fill, a dark border for contrast.
                    g.method_25294(ix - mr, iy - mr, ix + mr, iy + mr, 0xFF000000);
                    g.method_25294(ix - mr + 1, iy - mr + 1, ix + mr - 1, iy + mr - 1, m.color());
                    // Visited → punch a dark center.
                    if (m.done() && mr > 2) g.method_25294(ix - 1, iy - 1, ix + 1, iy + 1, 0xFF101014);
                }
                // The first marker in collect order within 4 px wins the tooltip. Markers drawn
                // later may sit visually on top of it.
                if (hover == null && Math.abs(mouseX - sx) <= 4 && Math.abs(mouseY - sy) <= 4) hover = m;
            }
            g.method_51448().method_22909();

            // Legend, drawn over the markers.
            legendCats = new ArrayList<>(present);
            drawLegend(g, mouseX, mouseY, hidden);
        } else legendCats = List.of();

        // Manual route destination (Myrkheim only): a magenta cross with a dark rim.
        if (cfg.routeDestSet && "resource".equals(dim)) {
            double sx = cx + (cfg.routeDestX - centerX) * scale;
            double sy = cy + (cfg.routeDestZ - centerZ) * scale;
            if (sx >= -8 && sx <= this.field_22789 + 8 && sy >= -8 && sy <= this.field_22790 + 8) {
                int ix = (int) sx, iy = (int) sy;
                g.method_51448().method_22903();
                g.method_51448().method_46416(0, 0, 20f);
                g.method_25294(ix - 5, iy - 1, ix + 5, iy + 2, 0xFF000000);     // horizontal bar + dark rim
                g.method_25294(ix - 1, iy - 5, ix + 2, iy + 5, 0xFF000000);     // vertical bar + dark rim
                g.method_25294(ix - 4, iy, ix + 4, iy + 1, MapRoute.DEST_COLOR);         // magenta core
                g.method_25294(ix, iy - 4, ix + 1, iy + 4, MapRoute.DEST_COLOR);
                g.method_51448().method_22909();
            }
        }

        // Labels + cursor readout + footer, drawn in plain screen space on top.
        double wx = centerX + (mouseX - cx) / scale;
        double wz = centerZ + (mouseY - cy) / scale;
        // Header: title, the dimension chip (click cycles dimensions) and the "? Guide" link.
        int titleX = 6;
        g.method_51433(this.field_22793, "§bBlockgame+ Map ", titleX, 6, 0xFFFFFFFF, true);
        titleX += this.field_22793.method_1727("Blockgame+ Map ");
        String dimChip = "[" + dimLabel(dim) + " ▾]";
        // Hover highlight for the clickable header text (hand-drawn, not real widgets)
        boolean hovDim = mouseX >= titleX && mouseX < titleX + this.field_22793.method_1727(dimChip) && mouseY >= 6 && mouseY < 6 + this.field_22793.field_2000;
        g.method_51433(this.field_22793, (hovDim ? "§e" : "§7") + dimChip, titleX, 6, 0xFFFFFFFF, true);
        // Hit boxes are saved during render, so method_25402 tests against the text as last drawn.
        dimChipX0 = titleX; dimChipX1 = titleX + this.field_22793.method_1727(dimChip);
        titleX += this.field_22793.method_1727(dimChip) + 12;
        boolean hovGuide = mouseX >= titleX && mouseX < titleX + this.field_22793.method_1727("? Guide") && mouseY >= 6 && mouseY < 6 + this.field_22793.field_2000;
        g.method_51433(this.field_22793, (hovGuide ? "§f" : "§b") + "? Guide", titleX, 6, 0xFFFFFFFF, true);
        guideX0 = titleX; guideX1 = titleX + this.field_22793.method_1727("? Guide");

        // Cursor X/Z + biome (only where the chunk is loaded), and the player's own coords + biome.
        String curBiome = "";
        // 64 is the height used for biome lookups when there is no player.
        int py = mc.field_1724 != null ? (int) mc.field_1724.method_23318() : 64;
        // A biome is looked up only when the chunk under the cursor is already loaded (the final
        // false). Otherwise the biome text is left empty.
        if (mc.field_1687 != null && mc.field_1687.method_8402((int) wx >> 4, (int) wz >> 4, class_2806.field_12803, false) != null)
            curBiome = MapWaypoints.biomeName(mc, (int) wx, py, (int) wz);
        g.method_51433(this.field_22793, String.format("Cursor:  X %d   Z %d", (int) Math.floor(wx), (int) Math.floor(wz))
                + (curBiome.isEmpty() ? "" : "  §8" + curBiome), 6, 18, 0xFFC0C0C0, true);
        if (mc.field_1724 != null) {
            String youBiome = MapWaypoints.biomeName(mc, (int) mc.field_1724.method_23317(), py, (int) mc.field_1724.method_23321());
            g.method_51433(this.field_22793, String.format("You:  X %d   Z %d", (int) mc.field_1724.method_23317(), (int) mc.field_1724.method_23321())
                    + (youBiome.isEmpty() ? "" : "  §8" + youBiome), 6, 28, 0xFFC0C0C0, true);
        }
        // Next stop on the route: name, straight-line distance, coords — then the total route length.
        if (routeNext != null && mc.field_1724 != null) {
            // Straight-line distance in X and Z only, truncated to whole blocks.
            int dist = (int) Math.sqrt(Math.pow(routeNext.x() - mc.field_1724.method_23317(), 2) + Math.pow(routeNext.z() - mc.field_1724.method_23321(), 2));
            g.method_51433(this.field_22793, "§eNext: §f" + routeNext.name() + " §7(" + dist + "m"
                    + " · " + routeNext.x() + ", " + routeNext.z() + ")", 6, 40, 0xFFFFFFFF, true);
            double total = MapRoute.length(routeShown, mc.field_1724.method_23317(), mc.field_1724.method_23321());
            g.method_51433(this.field_22793, "§7Route: " + routeShown.size() + " stops" + " · " + fmtBlocks(total), 6, 50, 0xFFC0C0C0, true);
        }
        g.method_51433(this.field_22793, "§9[Manage waypoints]", 6, this.field_22790 - 24, 0xFFFFFFFF, true);
        int rtx = 6 + this.field_22793.method_1727("[Manage waypoints]") + 12;
        String routeLabel = cfg.mapShowRoute ? "§e[Route: ON]" : "§7[Route: OFF]";
        g.method_51433(this.field_22793, routeLabel, rtx, this.field_22790 - 24, 0xFFFFFFFF, true);
        // Route Focus/Dest only matter with the route on; hidden otherwise.
        if (cfg.mapShowRoute) {
            // Formatting codes are stripped before measuring, so the next chip starts right after
            // the visible text. Example: "§e[Route: ON]" is measured as "[Route: ON]".
            int fx = rtx + this.field_22793.method_1727(routeLabel.replaceAll("§.", "")) + 12;
            // A null focus is treated as empty, which shows as Off.
            String focus = cfg.routeFocusCategory == null ? "" : cfg.routeFocusCategory;
            String focusLabel = focus.isBlank() ? "[Focus: Off]" : "[Focus: " + focus + "]";
            g.method_51433(this.field_22793, (focus.isBlank() ? "§7" : "§b") + focusLabel, fx, this.field_22790 - 24, 0xFFFFFFFF, true);
            if (cfg.routeDestSet) {
                int dx = fx + this.field_22793.method_1727(focusLabel) + 12;
                g.method_51433(this.field_22793, "§d[Dest: " + cfg.routeDestX + ", " + cfg.routeDestZ + " ✕]",
                        dx, this.field_22790 - 24, 0xFFFFFFFF, true);
            }
        }
        g.method_51433(this.field_22793, "§8drag to pan · scroll to zoom · right-click: waypoint menu · legend: click hides, right-click recolors · Esc to close",
                6, this.field_22790 - 12, 0xFFFFFFFF, true);

        // Context popup — drawn last (topmost). While open, it owns the screen.
        if (ctxOpen) { renderWaypointMenu(g, mouseX, mouseY); return; }

        // Hover tooltip for the marker under the cursor: name and coords.
        if (hover != null) {
            String l1 = hover.name(), l2 = "X " + hover.x() + "   Z " + hover.z();
            // The tooltip box is as wide as the wider line, plus 4 px padding on each side.
            int w = Math.max(this.field_22793.method_1727(l1), this.field_22793.method_1727(l2)) + 8;
            int h = 4 + this.field_22793.field_2000 * 2 + 2;
            // The tooltip sits 10 px below and to the right of the cursor, clamped so it stays
            // within the right and bottom edges.
            int bx = Math.min(mouseX + 10, this.field_22789 - w - 1), by = Math.min(mouseY + 10, this.field_22790 - h - 1);
            g.method_25294(bx, by, bx + w, by + h, 0xEE000000);
            g.method_25294(bx, by, bx + w, by + 1, hover.color());
            g.method_51433(this.field_22793, l1, bx + 4, by + 4, 0xFFFFFFFF, false);
            g.method_51433(this.field_22793, l2, bx + 4, by + 4 + this.field_22793.field_2000 + 1, 0xFFB0B0B0, false);
        }
    }

    /** Full-viewport overlay of faint lines on 16-block chunk boundaries — drawn only while the
     *  chunk spacing is at least 6 GUI px. Starts at the first line at/before the screen edge. */
    private void drawChunkGrid(class_332 g, double cx, double cy, double scale) {
        double spacing = 16 * scale;
        // Below 6 px per chunk the grid lines are skipped. Example: at scale 0.375 the spacing is
        // exactly 6.
        if (spacing < 6.0) return;                // too dense to be useful at this zoom
        int color = 0x30FFFFFF;                 // faint white — readable over tiles without washing out
        double worldLeft = centerX - cx / scale;  // world X at the screen left
        double worldTop = centerZ - cy / scale;   // world Z at the screen top
        // Vertical lines (top→bottom at each chunk X), from the first grid line at/before the edge.
        int firstX = (int) Math.floor(worldLeft / 16) * 16;
        for (int wx = firstX;; wx += 16) {
            double sx = cx + (wx - centerX) * scale;
            // The loop ends at the first line past the screen edge. Lines left of the screen are
            // skipped rather than drawn.
            if (sx > this.field_22789) break;
            if (sx < 0) continue;
            g.method_25294((int) sx, 0, (int) sx + 1, this.field_22790, color);
        }
        // Horizontal lines (left→right at each chunk Z).
        int firstZ = (int) Math.floor(worldTop / 16) * 16;
        for (int wz = firstZ;; wz += 16) {
            double sy = cy + (wz - centerZ) * scale;
            if (sy > this.field_22790) break;
            if (sy < 0) continue;
            g.method_25294(0, (int) sy, this.field_22789, (int) sy + 1, color);
        }
    }

    /** Highlight the chunk under the cursor — a faint fill plus a brighter edge. */
    private void drawChunkHover(class_332 g, double cx, double cy, double scale, int mouseX, int mouseY) {
        double wx = centerX + (mouseX - cx) / scale;
        double wz = centerZ + (mouseY - cy) / scale;
        // floorDiv after floor keeps negative world positions in the correct chunk.
        int ccx = Math.floorDiv((int) Math.floor(wx), 16);
        int ccz = Math.floorDiv((int) Math.floor(wz), 16);
        // Corners are rounded, not truncated, so the outline lines up with tile edges at
        // fractional scales.
        int x0 = (int) Math.round(cx + (ccx * 16 - centerX) * scale);
        int y0 = (int) Math.round(cy + (ccz * 16 - centerZ) * scale);
        int x1 = (int) Math.round(cx + ((ccx + 1) * 16 - centerX) * scale);
        int y1 = (int) Math.round(cy + ((ccz + 1) * 16 - centerZ) * scale);
        g.method_25294(x0, y0, x1, y1, 0x28FFFFFF);   // faint fill so it reads over any tile
        g.method_49601(x0, y0, x1 - x0, y1 - y0, 0xC0FFFFFF); // bright edge to pin the boundary
    }

    // ---- filterable category legend --------------------------------------------------

    /** Each legend row is 10px + 1px gap; clicking toggles visibility, right-click cycles color. */
    private void drawLegend(class_332 g, int mouseX, int mouseY, Set<String> hidden) {
        if (legendCats.isEmpty()) return;
        int lx = this.field_22789 - LEGEND_W, ly = 6;
        // The backdrop height follows the row count at 11 px per row.
        g.method_25294(lx - 4, ly - 4, this.field_22789 - 2, ly + legendCats.size() * 11 + 2, 0x88000000);
        for (int i = 0; i < legendCats.size(); i++) {
            String cat = legendCats.get(i);
            int rowY = ly + i * 11;
            boolean off = hidden.contains(cat);
            // The hover band covers the full row width, from the backdrop's left edge to 2 px
            // short of the screen edge.
            boolean hov = mouseX >= lx - 4 && mouseX <= this.field_22789 - 2 && mouseY >= rowY && mouseY < rowY + 10;
            // A hidden row shows a grey swatch. Otherwise the category color is forced fully
            // opaque.
            g.method_25294(lx, rowY + 1, lx + 8, rowY + 9, off ? 0xFF3A3A3A : (0xFF000000 | (MapWaypoints.colorFor(cat) & 0x00FFFFFF)));
            String pre = off ? "§8" : (hov ? "§f" : "§7");
            g.method_51433(this.field_22793, pre + cat, lx + 12, rowY + 1, 0xFFFFFFFF, true);
        }
    }

    /** Header dimension chip (text bbox, set each frame in {@link #method_25394}). */
    private int dimChipX0, dimChipX1;
    /** "? Guide" help link bbox (same). */
    private int guideX0, guideX1;

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // While the context menu (or its name field) is open it owns the mouse.
        if (ctxOpen) {
            // While naming, any click outside the text field cancels the new waypoint.
            if (ctxNaming) {
                if (ctxName != null && ctxName.method_25402(mx, my, button)) return true;
                closeWaypointMenu();   // click outside the field cancels
                return true;
            }
            int[] box = ctxMenuBox();
            // Only a left click inside the box can run a row. Any other click closes the menu
            // below.
            if (button == 0 && mx >= box[0] && mx <= box[0] + box[2] && my >= box[1] && my <= box[1] + box[3]) {
                // Rows start 3 px below the box top and are CTX_ROW_H tall. Example: a click 20 px
                // below the top picks row 1.
                int idx = (int) ((my - box[1] - 3) / CTX_ROW_H);
                if (idx >= 0 && idx < ctxRows.size()) {
                    Runnable act = ctxRows.get(idx).action();
                    // Rows with a null action are labels; clicking them closes the menu without
                    // doing anything.
                    if (act != null) {
                        act.run();
                        // beginNaming sets ctxNaming, so the menu stays open to show the name
                        // field.
                        if (!ctxNaming) closeWaypointMenu(); // naming keeps the menu open for the field
                        return true;
                    }
                }
            }
            closeWaypointMenu();
            return true;
        }
        // Header clicks: the dimension chip cycles dimensions, "? Guide" opens the help page.
        if (button == 0 && my >= 6 && my < 6 + this.field_22793.field_2000) {
            if (mx >= dimChipX0 && mx < dimChipX1) { cycleDim(); return true; }
            if (mx >= guideX0 && mx < guideX1) { this.field_22787.method_1507(new HelpScreen(this, "map-overview")); return true; }
        }
        // Footer Manage Waypoints link + Route toggle.
        if (button == 0) {
            int mw = this.field_22793.method_1727("[Manage waypoints]");
            // The footer row covers y from height − 24 to height − 13, matching where the footer
            // text is drawn.
            if (mx >= 6 && mx <= 6 + mw && my >= this.field_22790 - 24 && my <= this.field_22790 - 13) {
                this.field_22787.method_1507(new WaypointManagerScreen(this));
                return true;
            }
            int rtx = 6 + mw + 12;
            // The label is measured without formatting codes, matching the width used for drawing.
            String rl = ModConfig.get().mapShowRoute ? "[Route: ON]" : "[Route: OFF]";
            if (mx >= rtx && mx <= rtx + this.field_22793.method_1727(rl) && my >= this.field_22790 - 24 && my <= this.field_22790 - 13) {
                ModConfig c = ModConfig.get(); c.mapShowRoute = !c.mapShowRoute;
                AutoConfig.getConfigHolder(ModConfig.class).save();
                return true;
            }
            // [Focus: …] / [Dest: …] chips, only while Route is ON.
            if (ModConfig.get().mapShowRoute) {
                ModConfig c = ModConfig.get();
                String focus = c.routeFocusCategory == null ? "" : c.routeFocusCategory;
                String fl = focus.isBlank() ? "[Focus: Off]" : "[Focus: " + focus + "]";
                int fx = rtx + this.field_22793.method_1727(rl) + 12;
                if (mx >= fx && mx <= fx + this.field_22793.method_1727(fl) && my >= this.field_22790 - 24 && my <= this.field_22790 - 13) {
                    // Cycle among categories actually visible on this map.
                    List<String> opts = new ArrayList<>();
                    Set<String> hidden = new HashSet<>(c.mapHiddenCategories);
                    // Focus choices are the legend categories minus "Custom" and minus hidden
                    // ones, in legend order.
                    for (String cat : legendCats) if (!"Custom".equals(cat) && !hidden.contains(cat)) opts.add(cat);
                    int idx = opts.indexOf(focus);
                    // An unknown focus gives idx −1, so the first option is chosen. Stepping past
                    // the last option goes back to "" (Off). With no options at all, the result is
                    // always Off.
                    c.routeFocusCategory = (idx + 1 >= opts.size()) ? "" : opts.get(idx + 1); // wrap → Off
                    AutoConfig.getConfigHolder(ModConfig.class).save();
                    return true;
                }
                if (c.routeDestSet) {
                    int dx = fx + this.field_22793.method_1727(fl) + 12;
                    String dl = "[Dest: " + c.routeDestX + ", " + c.routeDestZ + " ✕]";
                    if (mx >= dx && mx <= dx + this.field_22793.method_1727(dl) && my >= this.field_22790 - 24 && my <= this.field_22790 - 13) {
                        c.routeDestSet = false;
                        AutoConfig.getConfigHolder(ModConfig.class).save();
                        return true;
                    }
                }
            }
        }
        // Right-click a legend row → cycle that category's marker color.
        if (button == 1 && !legendCats.isEmpty()) {
            int lx = this.field_22789 - LEGEND_W, ly = 6;
            for (int i = 0; i < legendCats.size(); i++) {
                int rowY = ly + i * 11;
                if (mx >= lx - 4 && mx <= this.field_22789 - 2 && my >= rowY && my < rowY + 10) {
                    MapWaypoints.cycleColor(legendCats.get(i));
                    return true;
                }
            }
        }
        // Right-click anywhere else → the waypoint context menu.
        if (button == 1) { openWaypointMenu(mx, my); return true; }
        // Left-click a legend row → toggle that category's visibility.
        if (button == 0 && !legendCats.isEmpty()) {
            int lx = this.field_22789 - LEGEND_W, ly = 6;
            for (int i = 0; i < legendCats.size(); i++) {
                int rowY = ly + i * 11;
                if (mx >= lx - 4 && mx <= this.field_22789 - 2 && my >= rowY && my < rowY + 10) {
                    List<String> h = ModConfig.get().mapHiddenCategories;
                    String cat = legendCats.get(i);
                    // remove returns false when the category was not hidden, so the same click
                    // adds it. This makes the click a toggle.
                    if (!h.remove(cat)) h.add(cat);
                    AutoConfig.getConfigHolder(ModConfig.class).save();
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    /** Open the menu at the cursor, gathering the row actions for what's under it
     *  (custom waypoint → travel/show/share/delete; other marker → travel/delete; empty space → add). */
    private void openWaypointMenu(double mx, double my) {
        ModConfig c = ModConfig.get();
        boolean resource = "resource".equals(dim);
        ctxSX = (int) mx; ctxSY = (int) my;
        // floor keeps the block under the cursor correct for negative coordinates.
        ctxWX = (int) Math.floor(centerX + (mx - this.field_22789 / 2.0) / scale);
        ctxWZ = (int) Math.floor(centerZ + (my - this.field_22790 / 2.0) / scale);
        ctxRows.clear();
        ctxNaming = false;
        CustomWaypoints.WP wp = hitCustomWaypoint(mx, my);
        if (wp != null) {
            // The first row is the waypoint name with no action, so clicking it only closes the
            // menu.
            ctxRows.add(new CtxRow("§b" + trimName(wp.name), null));
            if (resource)
                ctxRows.add(new CtxRow("§e➜ Travel here §7(destination)",
                        () -> setDestination(wp.x, wp.z)));
            ctxRows.add(new CtxRow(wp.showInWorld ? "§fShow in world: §aON" : "§fShow in world: §8off",
                    () -> CustomWaypoints.setShowInWorld(wp, !wp.showInWorld)));
            ctxRows.add(new CtxRow(wp.shared ? "§fShare to community: §aON" : "§fShare to community: §8off",
                    () -> CustomWaypoints.setShared(wp, !wp.shared)));
            ctxRows.add(new CtxRow("§c✕ Delete waypoint", () -> CustomWaypoints.remove(wp)));
        } else {
            MapWaypoints.Marker m = hitMarker(mx, my);
            if (m != null) {
                // Shared points came from another player, so there's nothing local to delete — just a note.
                ctxRows.add(new CtxRow("§7" + trimName(m.name().replaceAll("§.", "")), null));
                if (resource)
                    ctxRows.add(new CtxRow("§e➜ Travel here §7(destination)",
                            () -> setDestination(m.x(), m.z())));
                if ("Shared".equals(m.category()))
                    ctxRows.add(new CtxRow("§8(shared by another player)", null));
                else {
                    ctxRows.add(new CtxRow("§c✕ Delete from map", () -> deleteMapMarker(m.x(), m.z())));
                }
            } else {
                ctxRows.add(new CtxRow("§a+ New waypoint here…", this::beginNaming));
                if (resource) {
                    ctxRows.add(new CtxRow("§e➜ Travel here §7(destination)",
                            () -> setDestination(ctxWX, ctxWZ)));
                    // Clearing the destination is offered only on the empty-space menu on the
                    // "resource" map, and only while one is set.
                    if (c.routeDestSet) ctxRows.add(new CtxRow("§d✕ Clear destination",
                            () -> { c.routeDestSet = false;
                                    AutoConfig.getConfigHolder(ModConfig.class).save(); }));
                }
            }
        }
        ctxOpen = true;
    }

    /** Nearest map marker within 6px of the cursor, if any — custom waypoints are skipped
     *  (they are hit-tested by {@link #hitCustomWaypoint}). */
    private MapWaypoints.Marker hitMarker(double mx, double my) {
        MapWaypoints.Marker best = null;
        // 36 is 6 squared, so this compares squared distances without a square root. A strictly
        // closer marker replaces the current best.
        double bestD = 36; // 6px radius
        for (var m : MapWaypoints.collect(dim)) {
            if ("Custom".equals(m.category())) continue;
            // This uses the same centre-based mapping as the render pass, so hit tests match what
            // is drawn.
            double sx = this.field_22789 / 2.0 + (m.x() - centerX) * scale;
            double sy = this.field_22790 / 2.0 + (m.z() - centerZ) * scale;
            double d = (mx - sx) * (mx - sx) + (my - sy) * (my - sy);
            if (d < bestD) { bestD = d; best = m; }
        }
        return best;
    }

    /** Remove the data behind a clicked map point — detected structure, booty cluster, supply
     *  drop or death point, whichever matches first. */
    private void deleteMapMarker(int x, int z) {
        // The stores are tried in a fixed order and the first successful removal stops the search.
        // A death point is cleared only on an exact X and Z match.
        boolean removed = StructurePrintFeature.removeDetection(x, z);
        if (!removed) removed = BootyStateManager.get().removeClusterNear(x, z);
        if (!removed) removed = SupplyDropTracker.get().removeAt(x, z);
        if (!removed) {
            var dp = DeathWaypointFeature.current();
            if (dp != null && dp.x == x && dp.z == z)
                DeathWaypointFeature.clear();
        }
        // The marker cache is refreshed whether or not anything was removed.
        MapWaypoints.refresh();
    }

    /**
     * Closing also drops the name field, so a later menu starts without leftover text.
     */
    private void closeWaypointMenu() { ctxOpen = false; ctxNaming = false; ctxName = null; }

    /** The custom waypoint under the cursor in this dimension, if any. */
    private CustomWaypoints.WP hitCustomWaypoint(double mx, double my) {
        for (var w : CustomWaypoints.all()) {
            if (!dim.equals(w.dim)) continue;
            double sx = this.field_22789 / 2.0 + (w.x - centerX) * scale;
            double sy = this.field_22790 / 2.0 + (w.z - centerZ) * scale;
            // Custom waypoints use a square 5 px hit box and return the first match, not the
            // nearest.
            if (Math.abs(mx - sx) <= 5 && Math.abs(my - sy) <= 5) return w;
        }
        return null;
    }

    private void setDestination(int x, int z) {
        ModConfig c = ModConfig.get();
        // Setting a destination also turns the route on, so the new target shows up at once.
        c.routeDestX = x; c.routeDestZ = z; c.routeDestSet = true; c.mapShowRoute = true;
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    private void beginNaming() {
        ctxNaming = true;
        int[] box = ctxMenuBox();
        // The field sits 14 px below the menu top, under the "New waypoint" title. It is
        // repositioned every render.
        ctxName = new class_342(this.field_22793, box[0] + 4, box[1] + 14, 140, 14,
                class_2561.method_43470("name"));
        ctxName.method_47404(class_2561.method_43470("waypoint name…"));
        // Names are capped at 40 characters.
        ctxName.method_1880(40);
        ctxName.method_25365(true);
    }

    private void confirmNewWaypoint() {
        class_310 mc = class_310.method_1551();
        // The waypoint height comes from the heightmap when the chunk is loaded, otherwise from
        // the player's Y, and otherwise 64.
        int y = 64;
        if (mc.field_1687 != null && mc.field_1687.method_8402(ctxWX >> 4, ctxWZ >> 4, class_2806.field_12803, false) != null)
            y = mc.field_1687.method_8624(class_2902.class_2903.field_13202, ctxWX, ctxWZ);
        else if (mc.field_1724 != null) y = (int) mc.field_1724.method_23318();
        // A null field saves the waypoint with an empty name.
        CustomWaypoints.add(ctxName == null ? "" : ctxName.method_1882(), dim, ctxWX, y, ctxWZ);
        closeWaypointMenu();
    }

    /** Menu rect {x,y,w,h}, clamped so it stays on-screen. */
    private int[] ctxMenuBox() {
        int w, h;
        // The naming box has a fixed size; the row box fits the widest stripped label plus
        // padding.
        if (ctxNaming) { w = 148; h = 44; }
        else {
            w = 0;
            for (var r : ctxRows) w = Math.max(w, this.field_22793.method_1727(r.label().replaceAll("§.", "")));
            w += 16;
            h = ctxRows.size() * CTX_ROW_H + 6;
        }
        // The menu is moved left or up so it stays 4 px inside the screen. It can still go
        // off-screen at the top-left if it is larger than the screen.
        int x = Math.min(ctxSX, this.field_22789 - w - 4);
        int y = Math.min(ctxSY, this.field_22790 - h - 4);
        return new int[] { x, y, w, h };
    }

    private void renderWaypointMenu(class_332 g, int mouseX, int mouseY) {
        int[] box = ctxMenuBox();
        g.method_25294(box[0] - 1, box[1] - 1, box[0] + box[2] + 1, box[1] + box[3] + 1, 0xFF505050); // border
        g.method_25294(box[0], box[1], box[0] + box[2], box[1] + box[3], 0xF0101014);                 // fill
        if (ctxNaming) {
            g.method_51433(this.field_22793, "§aNew waypoint", box[0] + 4, box[1] + 3, 0xFFFFFFFF, true);
            if (ctxName != null) {
                ctxName.method_46421(box[0] + 4);
                ctxName.method_46419(box[1] + 14);
                ctxName.method_25394(g, mouseX, mouseY, 0f);
            }
            g.method_51433(this.field_22793, "§8Enter to add · Esc to cancel", box[0] + 4, box[1] + box[3] - 10, 0xFFFFFFFF, false);
            return;
        }
        for (int i = 0; i < ctxRows.size(); i++) {
            var r = ctxRows.get(i);
            int rowY = box[1] + 3 + i * CTX_ROW_H;
            // Only rows with an action get the hover highlight.
            boolean hov = r.action() != null
                    && mouseX >= box[0] && mouseX <= box[0] + box[2] && mouseY >= rowY && mouseY < rowY + CTX_ROW_H;
            if (hov) g.method_25294(box[0] + 1, rowY - 1, box[0] + box[2] - 1, rowY + CTX_ROW_H - 1, 0x33FFFFFF);
            g.method_51433(this.field_22793, r.label(), box[0] + 6, rowY + 1, 0xFFFFFFFF, true);
        }
    }

    /**
     * Names longer than 24 characters are cut to 23 plus an ellipsis, so a trimmed name is 24
     * characters long.
     */
    private String trimName(String s) { return s.length() > 24 ? s.substring(0, 23) + "…" : s; }

    /** Player arrow: a black-outlined arrowhead with a notched tail and a colored fill, built
     *  from screen-space triangles. Scales with map zoom and the configured arrow scale.
     *
     *  {@code yaw} is Minecraft yaw (0 = +Z / south); the screen's +Y is world +Z, so the
     *  forward vector is {@code (-sin, cos)} and the perpendicular is {@code (-cos, -sin)}. */
    private static void drawPlayerArrow(class_332 g, double px, double py, float yaw, double scale) {
        // The config multiplier rides on the zoom factor, so "2x" doubles the arrow at every zoom.
        double f = Math.max(0.45, Math.min(1.6, scale / 0.5)) * ModConfig.get().mapPlayerArrowScale;   // zoom-responsive size
        double rad = Math.toRadians(yaw);
        double dx = -Math.sin(rad), dz = Math.cos(rad);     // forward (screen)
        double perpX = -dz, perpZ = dx;                     // perpendicular (screen)
        // L is the tip length, W the half-width, and back how far the base corners sit behind the
        // position. notch is the tail indent, and it must stay smaller than back for the notch to
        // show.
        double L = 11 * f, W = 5 * f, back = 5 * f, notch = 1.8 * f;
        double tipX = px + dx * L, tipY = py + dz * L;
        double lX = px - dx * back + perpX * W, lY = py - dz * back + perpZ * W;
        double rX = px - dx * back - perpX * W, rY = py - dz * back - perpZ * W;
        double nX = px - dx * notch, nY = py - dz * notch;                      // notched tail
        // Pushed outward about the centroid so the outline frames the fill.
        double ccx = (tipX + lX + rX + nX) / 4, ccy = (tipY + lY + rY + nY) / 4;
        // The outline is at least 1.3 px thick, so it stays visible on a small arrow.
        double ow = Math.max(1.3, 1.7 * f);
        double[] tO = expand(tipX, tipY, ccx, ccy, ow), lO = expand(lX, lY, ccx, ccy, ow);
        double[] rO = expand(rX, rY, ccx, ccy, ow), nO = expand(nX, nY, ccx, ccy, ow);
        int outline = 0xFF000000;                                     // solid black outline for defined edges
        int fill = ModConfig.get().mapPlayerArrowColor;
        // Outline as two triangles, then the colored fill on top.
        fillTri(g, tO[0], tO[1], lO[0], lO[1], nO[0], nO[1], outline);
        fillTri(g, tO[0], tO[1], nO[0], nO[1], rO[0], rO[1], outline);
        fillTri(g, tipX, tipY, lX, lY, nX, nY, fill);
        fillTri(g, tipX, tipY, nX, nY, rX, rY, fill);
    }

    /** Push point (x,y) straight out from (cx,cy) by {@code by} px (the outline inflation). */
    private static double[] expand(double x, double y, double cx, double cy, double by) {
        double vx = x - cx, vy = y - cy, len = Math.hypot(vx, vy);
        // A point at the centre has no direction to push in, so it is returned unchanged.
        if (len < 1e-6) return new double[] { x, y };
        return new double[] { x + vx / len * by, y + vy / len * by };
    }

    /** Scanline-fill a screen-space triangle with a solid color (1px-row horizontal spans). */
    private static void fillTri(class_332 g, double ax, double ay, double bx, double by, double cx, double cy, int color) {
        int minY = (int) Math.floor(Math.min(ay, Math.min(by, cy)));
        int maxY = (int) Math.ceil(Math.max(ay, Math.max(by, cy)));
        for (int y = minY; y <= maxY; y++) {
            // Each row is sampled at its pixel centre (y + 0.5).
            double yy = y + 0.5;
            double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
            double[][] edges = { { ax, ay, bx, by }, { bx, by, cx, cy }, { cx, cy, ax, ay } };
            for (double[] e : edges) {
                double y1 = e[1], y2 = e[3];
                // The half-open test counts a shared vertex for only one edge and skips horizontal
                // edges, which avoids dividing by zero.
                if ((yy >= y1 && yy < y2) || (yy >= y2 && yy < y1)) {
                    double x = e[0] + (e[2] - e[0]) * (yy - y1) / (y2 - y1);
                    lo = Math.min(lo, x); hi = Math.max(hi, x);
                }
            }
            // Rows the triangle doesn't cross keep lo > hi and draw nothing. floor and ceil widen
            // each span to whole pixels.
            if (lo <= hi) g.method_25294((int) Math.floor(lo), y, (int) Math.ceil(hi), y + 1, color);
        }
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (ctxOpen) {
            // GLFW key codes: 256 is Escape; 257 and 335 are Enter and keypad Enter.
            if (keyCode == 256) { closeWaypointMenu(); return true; }       // Esc closes the menu
            if (ctxNaming) {
                if (keyCode == 257 || keyCode == 335) { confirmNewWaypoint(); return true; } // Enter
                if (ctxName != null) ctxName.method_25404(keyCode, scanCode, modifiers);
                // While naming, every key is consumed, so the map hotkey typed into the name
                // doesn't close the map.
                return true;                                                // swallow other keys while naming
            }
        }
        // The map hotkey closes the map.
        class_304 k = BlockgamePlusClient.openMapKey;
        // The map hotkey closes the map only when it matches this key event.
        if (k != null && !k.method_1415() && k.method_1417(keyCode, scanCode)) {
            this.method_25419();
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        // Typed characters go to the name field only while naming.
        if (ctxNaming && ctxName != null) { ctxName.method_25400(chr, modifiers); return true; }
        return super.method_25400(chr, modifiers);
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0) {
            // Drag the map: convert screen-pixel delta back into world units through the zoom.
            centerX -= dragX / scale;
            centerZ -= dragY / scale;
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0) {
            // Zoom anchored on the point under the cursor (so it stays put).
            double wx = centerX + (mouseX - this.field_22789 / 2.0) / scale;
            double wz = centerZ + (mouseY - this.field_22790 / 2.0) / scale;
            // Multiplicative zoom, clamped between the floor and MAX_SCALE.
            scale = Math.max(minScale(), Math.min(MAX_SCALE, scale * (scrollY > 0 ? 1.2 : 1 / 1.2)));
            // Re-derive the center so the cursor stays anchored to the same world point.
            centerX = wx - (mouseX - this.field_22789 / 2.0) / scale;
            centerZ = wz - (mouseY - this.field_22790 / 2.0) / scale;
            return true;
        }
        return super.method_25401(mouseX, mouseY, scrollX, scrollY);
    }

    /** Blocks as metres below 1 km, kilometres above — the route length readout. */
    private static String fmtBlocks(double blocks) {
        // Below 1000 blocks the value is truncated to whole metres. From 1000 up it shows one
        // decimal in km. Example: 999.9 gives "999m" and 1500 gives "1.5km".
        return blocks < 1000 ? (int) blocks + "m" : String.format("%.1fkm", blocks / 1000.0);
    }

    /** Draw a thick line as a run of small squares, {@code inflate} px wider on each side. */
    private static void line(class_332 g, double x1, double y1, double x2, double y2, int color, int inflate) {
        // One stamp per pixel along the longer axis. A zero-length leg becomes a single square.
        int steps = (int) Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps <= 0) { g.method_25294((int) x1 - inflate, (int) y1 - inflate, (int) x1 + 1 + inflate, (int) y1 + 1 + inflate, color); return; }
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            int x = (int) Math.round(x1 + (x2 - x1) * t), y = (int) Math.round(y1 + (y2 - y1) * t);
            // Each stamp is 2 px plus inflate on each side. With inflate 1 the black casing is 4
            // px wide, which frames the 2 px gold core.
            g.method_25294(x - inflate, y - inflate, x + 2 + inflate, y + 2 + inflate, color);
        }
    }

    /** World distance² from tile centre {@code t} to the view centre — the ordering the draw-cap sorts by. */
    private static double dist2(int[] t, double cx, double cz, int span) {
        // Distance is measured from the tile's centre, not its corner, so tiles on either side of
        // the view centre are ranked evenly.
        double dx = (t[0] + 0.5) * span - cx, dz = (t[1] + 0.5) * span - cz;
        return dx * dx + dz * dz;
    }
}
