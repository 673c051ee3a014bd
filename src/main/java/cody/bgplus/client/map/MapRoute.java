package cody.bgplus.client.map;

import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2902;
import net.minecraft.class_310;

/**
 * Route mode: turns a set of collectible waypoints into an ordered visiting
 * route (nearest-neighbor + 2-opt polish, cheap and plenty good for a field guide).
 */
@Environment(EnvType.CLIENT)
public final class MapRoute {
    private MapRoute() {}

    private static final int RECOMPUTE_DIST = 24; // blocks the player must move to reorder
    private static final int MAX_DETOUR     = 160; // a 2nd choice joins an anchor leg only below this detour
    private static final int MAX_STOPS      = 40; // keep the TSP-lite solve snappy

    /** Category and name of the destination marker. */
    public static final String DEST_CATEGORY = "Destination";
    /** The color the destination marker is always drawn with. */
    public static final int DEST_COLOR = 0xFFFF4FD8;

    /** Markers eligible for the route: not done, not custom, and not in a hidden category. */
    public static List<MapWaypoints.Marker> targets(List<MapWaypoints.Marker> markers, Set<String> hiddenCategories) {
        List<MapWaypoints.Marker> out = new ArrayList<>();
        for (MapWaypoints.Marker m : markers) {
            if (m.done() || "Custom".equals(m.category()) || hiddenCategories.contains(m.category())) continue;
            out.add(m);
        }
        return out;
    }

    /** The destination marker of a route in {@code dim}: it is set and drawn only in the resource world. */
    public static MapWaypoints.Marker destinationMarker(ModConfig cfg, String dim) {
        return "resource".equals(dim) ? destinationMarker(cfg) : null;
    }

    /**
     * The destination marker, or {@code null} when none is set. Its Y is the
     * surface height at its column when the world has one there, otherwise the
     * player's Y (or 64 without a world/player).
     */
    public static cody.bgplus.client.map.MapWaypoints.Marker destinationMarker(ModConfig cfg) {
        if (!cfg.routeDestSet) return null;
        int y = 64;
        try {
            class_310 mc = class_310.method_1551();
            if (mc.field_1687 != null) {
                int h = mc.field_1687.method_8624(class_2902.class_2903.field_13202, cfg.routeDestX, cfg.routeDestZ);
                // When h is not above method_31607() + 1, the player's Y is used instead. Without
                // a player it is 64, and any exception also leaves y at 64.
                y = h > mc.field_1687.method_31607() + 1 ? h : (mc.field_1724 != null ? (int) mc.field_1724.method_23318() : 64);
            }
        } catch (Exception ignored) {}
        return new cody.bgplus.client.map.MapWaypoints.Marker(
                DEST_CATEGORY, DEST_CATEGORY, DEST_COLOR,
                cfg.routeDestX, y, cfg.routeDestZ, false);
    }

    private static List<MapWaypoints.Marker> cachedRoute = List.of();
    private static long cachedSignature = 0;
    /**
     * NaN marks "never solved", which forces the first default-mode computation.
     */
    private static double cachedPx = Double.NaN, cachedPz = Double.NaN;
    /** Stable-mode state: stable key set + the focus/destination it was solved for. */
    private static Set<Long> cachedKeys = new HashSet<>();
    private static long cachedFocusDestSig = 0;

    /**
     * Ordered route for the given targets and player position. Default mode:
     * recompute only when the target set changes or the player moves far (a live
     * reorder looks broken while walking). {@code ModConfig.routeStableOrder}:
     * solve ONCE per target set, then only DROP collected stops — no reshuffles.
     * Either way {@code focusCategory} and the destination act as anchors the
     * other targets are merged around.
     */
    public static synchronized List<MapWaypoints.Marker> current(double px, double pz,
                                                                  List<MapWaypoints.Marker> targets,
                                                                  String focusCategory,
                                                                  cody.bgplus.client.map.MapWaypoints.Marker dest) {
        String focus = focusCategory == null ? "" : focusCategory;
        long focusDestSig = focus.hashCode();
        // For example, dest (10,5) adds 10 * 2654435761 + 5 to focus.hashCode() * 31. Moving the
        // destination changes the signature and triggers a re-solve.
        if (dest != null) focusDestSig = focusDestSig * 31L + dest.x() * 2654435761L + dest.z();
        if (ModConfig.get().routeStableOrder) {
            Set<Long> keys = keysOf(targets);
            if (dest != null) keys.add(key(dest));
            boolean focusDestChanged = focusDestSig != cachedFocusDestSig;
            boolean added = false;
            // Only additions force a re-solve. Removed targets just fall out of the frozen order
            // below.
            for (Long k : keys) if (!cachedKeys.contains(k)) { added = true; break; }
            // Re-solve when there's no order yet, the focus/destination changed, or
            // NEW targets appeared; otherwise keep the frozen order minus collected
            // ones — placement never jitters.
            if (cachedRoute.isEmpty() || focusDestChanged || added) {
                cachedRoute = computeOrdered(px, pz, targets, focus, dest);
            } else {
                List<MapWaypoints.Marker> kept = new ArrayList<>(cachedRoute.size());
                for (MapWaypoints.Marker m : cachedRoute) {
                    if (keys.contains(key(m))) kept.add(m);   // drop only the done
                }
                cachedRoute = kept;
            }
            // Keys are replaced on every call, so a stop that vanishes and later returns counts as
            // added and re-solves.
            cachedKeys = keys;
            cachedFocusDestSig = focusDestSig;
            return cachedRoute;
        }
        long sig = focusDestSig;
        // The signature depends on list order, so the same targets in a different order also
        // recompute.
        for (MapWaypoints.Marker m : targets) sig = sig * 31 + m.x() * 73856093L + m.z() * 19349663L + m.name().hashCode();
        // For example, a move from (0,0) to (20,15) is 25 blocks, which is at least 24, so the
        // route is reordered. Stable mode ignores movement entirely.
        boolean moved = Double.isNaN(cachedPx) || Math.hypot(px - cachedPx, pz - cachedPz) >= RECOMPUTE_DIST;
        if (sig != cachedSignature || moved) {
            cachedSignature = sig;
            cachedPx = px; cachedPz = pz;
            cachedRoute = computeOrdered(px, pz, targets, focus, dest);
        }
        return cachedRoute;
    }

    /**
     * The order dispatch. A set destination becomes the only anchor and the
     * other targets join the way to it; a focus category makes that category's
     * markers the anchors; otherwise the plain nearest-neighbor order.
     */
    private static List<MapWaypoints.Marker> computeOrdered(double px, double pz,
                                                              List<MapWaypoints.Marker> targets,
                                                              String focus,
                                                              cody.bgplus.client.map.MapWaypoints.Marker dest) {
        // Every target is then a pickup on the way to dest. Any target whose cheapest detour is
        // not below MAX_DETOUR is left out of the route.
        if (dest != null) return routeViaAnchors(px, pz, java.util.List.of(dest), targets);
        if (focus.isBlank()) return compute(px, pz, targets, MAX_STOPS);
        return computeFocused(px, pz, targets, focus);
    }

    private static long key(MapWaypoints.Marker m) {
        // The name hash is masked to its unsigned 32 bits so a negative hash does not sign-extend
        // across the upper bits.
        return m.x() * 73856093L ^ m.z() * 19349663L ^ (m.name().hashCode() & 0xFFFFFFFFL);
    }

    private static Set<Long> keysOf(List<MapWaypoints.Marker> ts) {
        Set<Long> s = new HashSet<>();
        for (MapWaypoints.Marker m : ts) s.add(key(m));
        return s;
    }

    /** Total route length (world blocks) from the player through {@code route}. */
    public static double length(List<MapWaypoints.Marker> route, double px, double pz) {
        double total = 0; double cx = px, cz = pz;
        for (MapWaypoints.Marker m : route) {
            total += Math.hypot(m.x() - cx, m.z() - cz);
            cx = m.x(); cz = m.z();
        }
        return total;
    }

    /**
     * Order targets under a category focus: the focused category's markers are
     * the ANCHORS, and the rest is merged INTO the anchor path wherever the
     * detour is smallest (below {@link #MAX_DETOUR}). Without any focused
     * markers this is the plain order.
     */
    private static List<MapWaypoints.Marker> computeFocused(double px, double pz,
                                                              List<MapWaypoints.Marker> targets,
                                                              String focus) {
        List<MapWaypoints.Marker> anchors = new ArrayList<>();
        List<MapWaypoints.Marker> others = new ArrayList<>();
        for (MapWaypoints.Marker m : targets) {
            (focus.equals(m.category()) ? anchors : others).add(m);
        }
        if (anchors.isEmpty()) return compute(px, pz, targets, MAX_STOPS);
        return routeViaAnchors(px, pz, anchors, others);
    }

    /**
     * Anchor path + cheapest-detour merging: anchors are ordered first, then every
     * 2nd-choice marker joins the anchor leg it bends the least (only if that
     * detour is below {@link #MAX_DETOUR}), placed by its nearest point ALONG
     * that leg's segment, so within a leg its pickups keep their along-leg order.
     */
    private static List<MapWaypoints.Marker> routeViaAnchors(double px, double pz,
                                                               List<MapWaypoints.Marker> anchors,
                                                               List<MapWaypoints.Marker> others) {
        // There is one leg per anchor. Leg i runs from the previous anchor, or from the player for
        // i = 0, to chain[i]. Anchors are capped at MAX_STOPS, others are not.
        List<MapWaypoints.Marker> chain = compute(px, pz, anchors, MAX_STOPS);
        int legs = chain.size();
        List<List<double[]>> pickups = new ArrayList<>(legs);   // per leg: {tAlongLeg, otherIdx}
        for (int i = 0; i < legs; i++) pickups.add(new ArrayList<>());
        for (int oi = 0; oi < others.size(); oi++) {
            MapWaypoints.Marker m = others.get(oi);
            // A marker with no leg below MAX_DETOUR keeps bestLeg at -1 and is omitted from the
            // route.
            int bestLeg = -1; double bestDetour = MAX_DETOUR;   // only strictly-cheaper wins
            double bestT = 0;
            double ax = px, az = pz;
            for (int i = 0; i < legs; i++) {
                MapWaypoints.Marker b = chain.get(i);
                double legLen = Math.hypot(b.x() - ax, b.z() - az);
                // For example, on leg (0,0)→(100,0) a marker at (50,30) costs 58.31 + 58.31 - 100
                // = 16.62 blocks.
                double detour = Math.hypot(m.x() - ax, m.z() - az)
                        + Math.hypot(b.x() - m.x(), b.z() - m.z()) - legLen;
                if (detour < bestDetour) {
                    bestDetour = detour; bestLeg = i;
                    double dx = b.x() - ax, dz = b.z() - az;
                    // This is the projection onto the leg, clamped to [0,1]; the marker above
                    // gives t = 0.5. A zero-length leg, an anchor at the leg start, gets t = 0 and
                    // avoids dividing by zero.
                    double t = legLen < 1e-6 ? 0 : ((m.x() - ax) * dx + (m.z() - az) * dz) / (legLen * legLen);
                    bestT = Math.max(0, Math.min(1, t));
                }
                // The leg start advances whether or not this leg won.
                ax = b.x(); az = b.z();
            }
            if (bestLeg >= 0) pickups.get(bestLeg).add(new double[]{bestT, oi});
        }
        List<MapWaypoints.Marker> route = new ArrayList<>();
        for (int i = 0; i < legs; i++) {
            List<double[]> ps = pickups.get(i);
            // List.sort is stable, so pickups with equal t keep their index order in others.
            ps.sort((a, b) -> Double.compare(a[0], b[0]));
            for (double[] p : ps) route.add(others.get((int) p[1]));
            // Pickups come before their anchor, so every leg still ends at its anchor.
            route.add(chain.get(i));
        }
        return route;
    }

    /** Pure: nearest-neighbor + 2-opt order over markers, starting the tour at (px,pz). */
    public static List<MapWaypoints.Marker> compute(double px, double pz, List<MapWaypoints.Marker> pts, int maxStops) {
        if (pts == null || pts.isEmpty()) return List.of();

        List<MapWaypoints.Marker> remaining = new ArrayList<>(pts);
        if (remaining.size() > maxStops) {
            // Keep the nearest maxStops so the solve stays cheap on huge sets.
            remaining.sort((a, b) -> Double.compare(d2(a, px, pz), d2(b, px, pz)));
            remaining = new ArrayList<>(remaining.subList(0, maxStops));
        }

        // Nearest-neighbor from the player.
        List<MapWaypoints.Marker> route = new ArrayList<>(remaining.size());
        double cx = px, cz = pz;
        while (!remaining.isEmpty()) {
            // On equal distances the earliest remaining marker wins.
            int best = 0; double bd = d2(remaining.get(0), cx, cz);
            for (int i = 1; i < remaining.size(); i++) {
                double d = d2(remaining.get(i), cx, cz);
                if (d < bd) { bd = d; best = i; }
            }
            MapWaypoints.Marker m = remaining.remove(best);
            route.add(m);
            cx = m.x(); cz = m.z();
        }

        // 2-opt polish over the chain (start = player position).
        twoOpt(route, px, pz);
        return route;
    }

    /** Standard 2-opt: reverse a segment while it shortens the tour. Few passes — cheap. */
    private static void twoOpt(List<MapWaypoints.Marker> route, double px, double pz) {
        int n = route.size();
        if (n < 3) return;
        boolean improved = true;
        int guard = 0;
        // This caps the polish at 20 passes even if improvements keep appearing.
        while (improved && guard++ < 20) {
            improved = false;
            for (int i = 0; i < n - 1; i++) {
                for (int k = i + 1; k < n; k++) {
                    // The tour is open. Index -1 is the player, so the start stays pinned there,
                    // and the edge past the end costs 0, so reversing a tail is judged by its
                    // entry edge only.
                    double before = edge(route, i - 1, i, px, pz) + edge(route, k, k + 1, px, pz);
                    double after  = edge(route, i - 1, k, px, pz) + edge(route, i, k + 1, px, pz);
                    // The 1e-6 margin keeps floating-point ties from flipping segments back and
                    // forth.
                    if (after + 1e-6 < before) {
                        Collections.reverse(route.subList(i, k + 1));
                        improved = true;
                    }
                }
            }
        }
    }

    /** Distance of chain edge (a→b), using px/pz for index -1 (the player) and 0 past the end. */
    private static double edge(List<MapWaypoints.Marker> route, int a, int b, double px, double pz) {
        double[] pa = pos(route, a, px, pz), pb = pos(route, b, px, pz);
        // A missing end means no edge, which keeps the tour open-ended.
        if (pa == null || pb == null) return 0;
        double dx = pa[0] - pb[0], dz = pa[1] - pb[1];
        return Math.sqrt(dx * dx + dz * dz);
    }

    private static double[] pos(List<MapWaypoints.Marker> route, int idx, double px, double pz) {
        if (idx < 0) return new double[]{px, pz};
        if (idx >= route.size()) return null;
        MapWaypoints.Marker m = route.get(idx);
        return new double[]{m.x(), m.z()};
    }

    /**
     * Squared distance is enough for comparisons and skips the sqrt.
     */
    private static double d2(MapWaypoints.Marker m, double x, double z) {
        double dx = m.x() - x, dz = m.z() - z; return dx * dx + dz * dz;
    }

    /**
     * Liang–Barsky clip of segment (x1,y1)-(x2,y2) to a rect, returning the visible
     * portion {@code {ax,ay,bx,by}} or {@code null} when it lies wholly outside.
     */
    public static double[] clipToRect(double x1, double y1, double x2, double y2,
                                       double minX, double minY, double maxX, double maxY) {
        double dx = x2 - x1, dy = y2 - y1;
        double t0 = 0, t1 = 1;
        // Each {p, q} pair bounds t against the left, right, bottom and top edges; a point is
        // inside when p * t <= q.
        double[][] checks = {{-dx, x1 - minX}, {dx, maxX - x1}, {-dy, y1 - minY}, {dy, maxY - y1}};
        for (double[] c : checks) {
            double p = c[0], q = c[1];
            // p == 0 means the segment runs parallel to that edge. It is wholly outside when q < 0
            // and otherwise unconstrained.
            if (p == 0) { if (q < 0) return null; }
            else {
                double t = q / p;
                // When p < 0 the segment enters across this edge, so t0 can only rise. When p > 0
                // it leaves, so t1 can only fall. If t0 passes t1 the visible part is empty.
                if (p < 0) { if (t > t1) return null; if (t > t0) t0 = t; }
                else       { if (t < t0) return null; if (t < t1) t1 = t; }
            }
        }
        // For example, (-10,5)-(10,5) against [0,0]-[20,20] gives t0 = 0.5 and t1 = 1, so the
        // result is (0,5)-(10,5).
        return new double[]{x1 + t0 * dx, y1 + t0 * dy, x1 + t1 * dx, y1 + t1 * dy};
    }

}
