/*
 * Remembers where the player died and keeps that spot as a map waypoint until they walk back to
 * it. On each client tick it records the player's last floored position while alive. When the
 * player dies, changes dimension or moves more than 16 blocks horizontally, it freezes that
 * position as a candidate. onDeath then turns the candidate, or the last alive position, into a
 * point that is saved as JSON and shown through MapWaypoints.refresh. The point is cleared once
 * the player has been more than 3 blocks away and then comes back within 3 blocks. load runs
 * before ticks start.
 */
package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.map.MapWaypoints;
import cody.bgplus.client.stats.LootStatsTracker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public class DeathWaypointFeature {
    /**
     * Pretty-printing Gson shared by load and save for the single JSON file.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "bgplus/death-waypoint.json";

    private static final double ARRIVE_DIST = 3.0;
    /**
     * Thresholds are squared so distances can be compared without a square root: 3 blocks becomes
     * 9 and 16 becomes 256.
     */
    private static final double ARRIVE_DIST_SQ = ARRIVE_DIST * ARRIVE_DIST;
    private static final double TELEPORT_DIST = 16.0;
    private static final double TELEPORT_DIST_SQ = TELEPORT_DIST * TELEPORT_DIST;
    /**
     * How long after freezeCandidate runs that onDeath still prefers the candidate over the live
     * position.
     */
    private static final long CANDIDATE_WINDOW_MS = 4_000L;

    @Environment(EnvType.CLIENT)
    public static final class DeathPoint {
        public String dim;
        public int x, y, z;
        public long timeMs;
    }

    /**
     * Null when no death point is stored.
     */
    private static DeathPoint death;
    /**
     * Set once the player has been beyond ARRIVE_DIST of the point, so respawning on the spot does
     * not clear it at once.
     */
    private static boolean leftGrave;

    private static String aliveDim;
    private static int aliveX, aliveY, aliveZ;
    /**
     * haveAlive stays false until the first alive tick. wasDead lets the alive-to-dead change
     * freeze a candidate only once per death.
     */
    private static boolean haveAlive;
    private static boolean wasDead;

    /**
     * Snapshot written by freezeCandidate. candDim is null until the first freeze.
     */
    private static String candDim;
    private static int candX, candY, candZ;
    private static long candMs;

    public void register() {
        // Loading before the tick is registered means onTick already compares against the saved
        // point.
        load();
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    private void onTick(class_310 mc) {
        if (!ServerGuard.isAllowed()) return;
        if (mc.field_1724 == null || mc.field_1687 == null) return;
        class_746 player = mc.field_1724;
        String dim = mc.field_1687.method_27983().method_29177().method_12832();
        boolean alive = player.method_6032() > 0 && !player.method_29504();

        if (alive) {
            int nx = (int) Math.floor(player.method_23317());
            int ny = (int) Math.floor(player.method_23318());
            int nz = (int) Math.floor(player.method_23321());
            if (haveAlive) {
                // The offsets are kept in long so squaring cannot overflow. A jump from (0,0) to
                // (12,12) gives 288 > 256 and freezes a candidate, while (10,10) gives 200 and
                // does not.
                long jx = nx - aliveX;
                long jz = nz - aliveZ;
                // A dimension change or large jump (e.g. a respawn teleport) keeps the last spot as a death candidate
                if (!dim.equals(aliveDim) || (jx * jx + jz * jz) > TELEPORT_DIST_SQ) {
                    freezeCandidate(aliveDim, aliveX, aliveY, aliveZ);
                }
            }
            aliveDim = dim; aliveX = nx; aliveY = ny; aliveZ = nz; haveAlive = true;
            wasDead = false;
        } else {
            if (!wasDead && haveAlive) {
                freezeCandidate(aliveDim, aliveX, aliveY, aliveZ);
            }
            wasDead = true;
        }

        // Uses horizontal distance to the block centre and ignores y. With a death at x=10, z=-4
        // the centre is (10.5,-3.5), and a player at (12.0,-3.5) has d2=2.25 ≤ 9, so the player
        // counts as arrived.
        if (alive && death != null && death.dim != null && death.dim.equals(dim)) {
            double dx = player.method_23317() - (death.x + 0.5);
            double dz = player.method_23321() - (death.z + 0.5);
            double d2 = dx * dx + dz * dz;
            if (d2 > ARRIVE_DIST_SQ) {
                leftGrave = true;
            } else if (leftGrave) {
                clear();
                player.method_7353(class_2561.method_43470("§7[Blockgame+] Back at your death spot - death waypoint cleared."), false);
            }
        }
    }

    private static void freezeCandidate(String dim, int x, int y, int z) {
        candDim = dim; candX = x; candY = y; candZ = z; candMs = System.currentTimeMillis();
    }

    /**
     * Uses the candidate when it was frozen at most 4000 ms ago. If it was frozen at 1000 ms and
     * death is reported at 4500 ms, the candidate is used; at 5500 ms the last alive position is
     * used instead. With neither available, nothing is set.
     */
    public static void onDeath() {
        if (!ServerGuard.isAllowed()) return;
        if (!ModConfig.get().deathWaypointEnabled) return;
        long now = System.currentTimeMillis();
        boolean useCand = candDim != null && (now - candMs) <= CANDIDATE_WINDOW_MS;
        if (!useCand && !haveAlive) return;
        DeathPoint d = new DeathPoint();
        d.dim = useCand ? candDim : aliveDim;
        d.x = useCand ? candX : aliveX;
        d.y = useCand ? candY : aliveY;
        d.z = useCand ? candZ : aliveZ;
        d.timeMs = now;
        death = d;
        // Reset so the new point must be walked away from before arriving can clear it.
        leftGrave = false;
        save();
        MapWaypoints.refresh();
        BlockgamePlus.LOGGER.info("[Blockgame+] Death waypoint set at {}, {}, {} ({})", d.x, d.y, d.z, d.dim);
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470("§c☠ §f[Blockgame+] Death waypoint set at §c" + d.x + ", " + d.y + ", " + d.z + "§f - find it on your map."), false);
        }
    }

    public static DeathPoint current() { return death; }

    public static void clear() {
        // No-op when nothing is stored, which avoids a needless save and refresh.
        if (death == null) return;
        death = null;
        save();
        MapWaypoints.refresh();
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve(FILE);
    }

    /**
     * A missing file or a parse failure leaves death null. A point in dimension "resource" with
     * timeMs before the current cycle start from LootStatsTracker is dropped.
     */
    public static void load() {
        leftGrave = false;
        Path path = file();
        if (!Files.exists(path)) { death = null; return; }
        try {
            DeathPoint loaded = GSON.fromJson(Files.readString(path), DeathPoint.class);
            if (loaded != null && "resource".equals(loaded.dim)
                    && loaded.timeMs < LootStatsTracker.currentMyrkCycleStartMs()) {
                loaded = null;
            }
            death = loaded;
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load death waypoint: {}", ex.getMessage());
            death = null;
        }
    }

    private static void save() {
        Path path = file();
        try {
            Files.createDirectories(path.getParent());
            // A null point deletes the file, so the next load finds no file and starts empty.
            if (death == null) Files.deleteIfExists(path);
            else Files.writeString(path, GSON.toJson(death));
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save death waypoint: {}", ex.getMessage());
        }
    }
}
