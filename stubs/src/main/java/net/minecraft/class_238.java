// Stand-in for Minecraft's net.minecraft.util.math.Box (class_238): an axis-aligned box.
package net.minecraft;

import java.util.Optional;

/**
 * There is no equals or hashCode here, so boxes compare by identity, unlike the game's Box, which
 * compares its six bounds.
 */
public class class_238 {
    public final double field_1323;
    public final double field_1322;
    public final double field_1321;
    public final double field_1320;
    public final double field_1325;
    public final double field_1324;

    public class_238(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.field_1323 = Math.min(x1, x2);
        this.field_1322 = Math.min(y1, y2);
        this.field_1321 = Math.min(z1, z2);
        this.field_1320 = Math.max(x1, x2);
        this.field_1325 = Math.max(y1, y2);
        this.field_1324 = Math.max(z1, z2);
    }

    public class_238 method_1014(double v) {
        return new class_238(field_1323 - v, field_1322 - v, field_1321 - v, field_1320 + v, field_1325 + v, field_1324 + v);
    }

    public boolean method_1008(double x, double y, double z) {
        return x >= field_1323 && x < field_1320 && y >= field_1322 && y < field_1325 && z >= field_1321 && z < field_1324;
    }

    /**
     * First point where the segment from {@code from} to {@code to} enters the box (slab test);
     * empty when it misses or starts inside, since no face is crossed then.
     */
    public Optional<class_243> method_992(class_243 from, class_243 to) {
        if (method_1008(from.field_1352, from.field_1351, from.field_1350)) return Optional.empty();
        double[] lo = {field_1323, field_1322, field_1321};
        double[] hi = {field_1320, field_1325, field_1324};
        double[] start = {from.field_1352, from.field_1351, from.field_1350};
        double[] delta = {to.field_1352 - from.field_1352, to.field_1351 - from.field_1351, to.field_1350 - from.field_1350};
        double tMin = 0.0;
        double tMax = 1.0;
        for (int a = 0; a < 3; a++) {
            // An axis counts as parallel only below 1.0E-12 here, while the game's box raycast
            // uses 1.0E-7.
            if (Math.abs(delta[a]) < 1.0E-12) {
                if (start[a] < lo[a] || start[a] > hi[a]) return Optional.empty();
                continue;
            }
            double t1 = (lo[a] - start[a]) / delta[a];
            double t2 = (hi[a] - start[a]) / delta[a];
            tMin = Math.max(tMin, Math.min(t1, t2));
            tMax = Math.min(tMax, Math.max(t1, t2));
            if (tMin > tMax) return Optional.empty();
        }
        return Optional.of(new class_243(start[0] + delta[0] * tMin, start[1] + delta[1] * tMin, start[2] + delta[2] * tMin));
    }

    @Override
    public String toString() {
        return "AABB[" + field_1323 + ", " + field_1322 + ", " + field_1321 + "] -> [" + field_1320 + ", " + field_1325 + ", " + field_1324 + "]";
    }
}
