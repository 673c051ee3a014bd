// Stand-in for Minecraft's net.minecraft.entity.Entity (class_1297): position, rotation, box, name, passengers as plain state.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class class_1297 {
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();

    private final class_1299<?> type;
    private int field_5986 = CURRENT_ID.incrementAndGet();
    protected UUID field_6021 = UUID.randomUUID();
    private class_1937 field_6002;
    private class_243 field_22467 = class_243.field_1353;
    private float field_6031;
    private float field_5965;
    /**
     * No code here sets the on-ground, invisible, sneaking, glowing, vehicle or removed state, so
     * those getters always answer false or null. Minecraft's Entity changes them through its
     * setters, riding and removal.
     */
    private boolean field_5952;
    public boolean field_5976;
    /** submergedInWater: eyes under water. */
    public boolean field_6000;
    private int air = 300;
    protected float width = 0.6f;
    protected float height = 1.8f;
    protected float eyeHeight = 1.8f * 0.85f;
    private class_2561 customName;
    private boolean customNameVisible;
    private boolean invisible;
    private boolean sneaking;
    private boolean glowing;
    /** The scoreboard team the entity is on; null when none. */
    public class_268 scoreboardTeam;
    private final List<class_1297> field_5979 = new ArrayList<>();
    private class_1297 field_6034;
    private boolean removed;

    protected class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.field_6002 = world;
    }

    protected class_1297(class_1937 world) {
        this(null, world);
    }

    public class_1299<?> method_5864() { return type; }

    public int method_5628() { return field_5986; }

    public UUID method_5667() { return field_6021; }

    public void method_5826(UUID uuid) { this.field_6021 = uuid; }

    public class_1937 method_37908() { return field_6002; }

    public void method_5814(double x, double y, double z) {
        this.field_22467 = new class_243(x, y, z);
    }

    public class_243 method_19538() { return field_22467; }

    public double method_23317() { return field_22467.field_1352; }

    public double method_23318() { return field_22467.field_1351; }

    public double method_23321() { return field_22467.field_1350; }

    public double method_23320() { return field_22467.field_1351 + eyeHeight; }

    public class_243 method_33571() { return new class_243(method_23317(), method_23320(), method_23321()); }

    /** Eye position; without interpolation state it is the same for every tick delta. */
    public class_243 method_5836(float tickDelta) { return method_33571(); }

    /** The box of the entity's width and height standing at its position. */
    public class_238 method_5829() {
        double x = method_23317();
        double y = method_23318();
        double z = method_23321();
        return new class_238(x - width / 2.0, y, z - width / 2.0, x + width / 2.0, y + height, z + width / 2.0);
    }

    public float method_17681() { return width; }

    public float method_17682() { return height; }

    public float method_36454() { return field_6031; }

    public float method_36455() { return field_5965; }

    public void method_36456(float yaw) { this.field_6031 = yaw; }

    public void method_36457(float pitch) { this.field_5965 = pitch; }

    public void method_5847(float headYaw) {
    }

    /** Unit look vector for the current pitch and yaw. */
    public class_243 method_5828(float tickDelta) {
        double pitch = field_5965 * (Math.PI / 180.0);
        double yaw = -field_6031 * (Math.PI / 180.0);
        double h = Math.cos(pitch);
        return new class_243(Math.sin(yaw) * h, -Math.sin(pitch), Math.cos(yaw) * h);
    }

    public boolean method_24828() { return field_5952; }

    public float method_5739(class_1297 other) {
        return (float) field_22467.method_1022(other.field_22467);
    }

    public class_2561 method_5797() { return customName; }

    public boolean method_16914() { return customName != null; }

    public void method_5665(class_2561 name) { this.customName = name; }

    public boolean method_5807() { return customNameVisible; }

    public void method_5880(boolean visible) { this.customNameVisible = visible; }

    public boolean method_5767() { return invisible; }

    public boolean method_5715() { return sneaking; }

    public boolean method_5851() { return glowing; }

    public class_268 method_5781() { return scoreboardTeam; }

    /** The outline colour: the team colour's RGB, else white. */
    public int method_22861() {
        class_268 team = method_5781();
        if (team != null && team.method_1202().method_532() != null) return team.method_1202().method_532();
        return 0xFFFFFF;
    }

    public boolean method_7325() { return false; }

    /**
     * The passenger list is a plain mutable list that callers can change. Minecraft's Entity
     * returns an immutable list and changes passengers only through riding.
     */
    public List<class_1297> method_5685() { return field_5979; }

    public class_1297 method_5854() { return field_6034; }

    public boolean method_31481() { return removed; }

    public boolean method_5869() { return field_6000; }

    public int method_5669() { return air; }

    public void method_5855(int air) { this.air = air; }

    public int method_5748() { return 300; }

    /** Walks the blocks along the look ray (every non-air block counts as a full cube). */
    public class_239 method_5745(double maxDistance, float tickDelta, boolean includeFluids) {
        class_243 start = method_5836(tickDelta);
        class_243 end = start.method_1019(method_5828(tickDelta).method_1021(maxDistance));
        double dx = end.field_1352 - start.field_1352;
        double dy = end.field_1351 - start.field_1351;
        double dz = end.field_1350 - start.field_1350;
        int x = (int) Math.floor(start.field_1352);
        int y = (int) Math.floor(start.field_1351);
        int z = (int) Math.floor(start.field_1350);
        int sx = dx > 0 ? 1 : -1;
        int sy = dy > 0 ? 1 : -1;
        int sz = dz > 0 ? 1 : -1;
        double tdx = dx == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dx);
        double tdy = dy == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dy);
        double tdz = dz == 0 ? Double.POSITIVE_INFINITY : 1.0 / Math.abs(dz);
        double tx = tdx * (sx > 0 ? x + 1 - start.field_1352 : start.field_1352 - x);
        double ty = tdy * (sy > 0 ? y + 1 - start.field_1351 : start.field_1351 - y);
        double tz = tdz * (sz > 0 ? z + 1 - start.field_1350 : start.field_1350 - z);
        double t = 0.0;
        class_2350 face = class_2350.method_10142(-dx, -dy, -dz);
        boolean inside = true;
        while (t <= 1.0) {
            class_2338 pos = new class_2338(x, y, z);
            // includeFluids is ignored, so a water block counts as non-air and stops the ray
            // either way. Minecraft's raycast passes through fluids unless includeFluids is set.
            if (!field_6002.method_8320(pos).method_26215()) {
                class_243 hit = new class_243(start.field_1352 + dx * t, start.field_1351 + dy * t, start.field_1350 + dz * t);
                return new class_3965(hit, face, pos, inside);
            }
            inside = false;
            if (tx <= ty && tx <= tz) {
                t = tx;
                tx += tdx;
                x += sx;
                face = sx > 0 ? class_2350.field_11039 : class_2350.field_11034;
            } else if (ty <= tz) {
                t = ty;
                ty += tdy;
                y += sy;
                face = sy > 0 ? class_2350.field_11033 : class_2350.field_11036;
            } else {
                t = tz;
                tz += tdz;
                z += sz;
                face = sz > 0 ? class_2350.field_11043 : class_2350.field_11035;
            }
        }
        return class_3965.method_17778(end, class_2350.method_10142(-dx, -dy, -dz), class_2338.method_49637(end.field_1352, end.field_1351, end.field_1350));
    }
}
