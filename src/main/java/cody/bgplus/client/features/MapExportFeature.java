package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.map.MapTiles;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1011;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7923;

/**
 * Renders the explored terrain into local map tiles and shares them with the team map. Every
 * mapCaptureIntervalMs the top blocks of the loaded chunks around the player are coloured into
 * level-0 tiles; every 10 s (and on disconnect) the changed ones are merged into their files, the
 * coarser levels above them rebuilt, and the level-0 tile queued for upload (one PUT per 2 s).
 */
@Environment(EnvType.CLIENT)
public class MapExportFeature {
    private static final int RADIUS = 4;             // chunks around the player
    private static final long SAVE_EVERY_MS = 10_000;
    private static final long PUT_EVERY_MS = 2_000;
    private static final int WATER = 0x3F76E4;
    private static final int N = MapTiles.SIZE;

    /** Pixels captured since the last save, per "dim/rx/rz" (0 = not captured). */
    private static final Map<String, int[]> work = new HashMap<>();
    private static final Set<String> uploads = new LinkedHashSet<>();
    private static final Map<class_2248, Integer> texColors = new HashMap<>();
    private static long lastCapture, lastSave, lastPut;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(MapExportFeature::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> flush());
    }

    private static void tick(class_310 mc) {
        if (!ServerGuard.isAllowed() || mc.field_1687 == null || mc.field_1724 == null) return;
        ModConfig cfg = ModConfig.get();
        long now = System.currentTimeMillis();
        if (cfg.mapCaptureEnabled && now - lastCapture >= cfg.mapCaptureIntervalMs) {
            lastCapture = now;
            capture(mc.field_1687, (int) Math.floor(mc.field_1724.method_23317()) >> 4,
                    (int) Math.floor(mc.field_1724.method_23321()) >> 4, cfg);
        }
        if (now - lastSave >= SAVE_EVERY_MS) { lastSave = now; flush(); }
        if (now - lastPut >= PUT_EVERY_MS && upload(cfg)) lastPut = now;
    }

    private static void capture(class_638 w, int pcx, int pcz, ModConfig cfg) {
        String dim = w.method_27983().method_29177().method_12832();
        for (int cx = pcx - RADIUS; cx <= pcx + RADIUS; cx++)
            for (int cz = pcz - RADIUS; cz <= pcz + RADIUS; cz++) {
                if (w.method_8402(cx, cz, class_2806.field_12803, false) == null) continue;
                // A chunk lies inside one tile; its pixels are fetched with the chunk's first colour.
                int[] px = null;
                for (int x = cx * 16; x < cx * 16 + 16; x++)
                    for (int z = cz * 16; z < cz * 16 + 16; z++) {
                        int c = column(w, x, z, cfg);
                        if (c == 0) continue;
                        if (px == null)
                            px = work.computeIfAbsent(dim + "/" + Math.floorDiv(x, N) + "/" + Math.floorDiv(z, N), k -> new int[N * N]);
                        px[Math.floorMod(z, N) * N + Math.floorMod(x, N)] = c;
                    }
            }
    }

    /** ARGB of one column's top block; with see-through on, the floor under water/glass, tinted by depth. */
    private static int column(class_638 w, int x, int z, ModConfig cfg) {
        int bottom = w.method_31607(), depth = 0;
        for (int y = w.method_8624(class_2902.class_2903.field_13202, x, z) - 1; y >= bottom; y--) {
            class_2338 pos = new class_2338(x, y, z);
            class_2680 st = w.method_8320(pos);
            if (st.method_26215()) continue;
            boolean water = st.method_27852(class_2246.field_10382);
            int map = st.method_26205(w, pos).field_16011;
            if (cfg.mapSeeThroughWater && (water || map == 0)) { if (water) depth++; continue; }
            int c = cfg.mapTextureColors ? texColors.computeIfAbsent(st.method_26204(), MapExportFeature::meanTexture) : -1;
            if (c < 0) c = map;
            if (depth > 0) c = blend(c, WATER, Math.min(0.8, 0.3 + 0.05 * depth));
            return c == 0 ? 0 : 0xFF000000 | c;
        }
        return 0;
    }

    /** Mean RGB of the block's texture's visible pixels; -1 when it has none. */
    private static int meanTexture(class_2248 b) {
        class_2960 id = class_7923.field_41175.method_10221(b);
        if (id == null) return -1;
        var res = class_310.method_1551().method_1478()
                .method_14486(class_2960.method_60655(id.method_12836(), "textures/block/" + id.method_12832() + ".png"));
        if (res.isEmpty()) return -1;
        try (InputStream in = res.get().method_14482(); class_1011 img = class_1011.method_4309(in)) {
            long r = 0, g = 0, bl = 0, n = 0;
            for (int y = 0; y < img.method_4323(); y++)
                for (int x = 0; x < img.method_4307(); x++) {
                    int p = img.method_61940(x, y);
                    if ((p >>> 24) == 0) continue;
                    r += (p >> 16) & 255; g += (p >> 8) & 255; bl += p & 255; n++;
                }
            return n == 0 ? -1 : (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (bl / n);
        } catch (Exception ex) {
            return -1;
        }
    }

    private static int blend(int a, int b, double t) {
        int r = (int) (((a >> 16) & 255) * (1 - t) + ((b >> 16) & 255) * t);
        int g = (int) (((a >> 8) & 255) * (1 - t) + ((b >> 8) & 255) * t);
        int bl = (int) ((a & 255) * (1 - t) + (b & 255) * t);
        return r << 16 | g << 8 | bl;
    }

    /** Hands every captured tile to the tile thread to be saved; returns how many. */
    private static int flush() {
        List<Map.Entry<String, int[]>> dirty = new ArrayList<>(work.entrySet());
        work.clear();
        for (Map.Entry<String, int[]> e : dirty) {
            String[] k = e.getKey().split("/");
            MapTiles.IO.execute(() -> save(k[0], Integer.parseInt(k[1]), Integer.parseInt(k[2]), e.getValue()));
        }
        return dirty.size();
    }

    /** Lays the captured pixels over the tile file; if anything changed, rebuilds levels 1..max. */
    private static void save(String dim, int rx, int rz, int[] px) {
        try {
            int[] out = read(MapTiles.localFile(dim, 0, rx, rz));
            boolean changed = false;
            for (int i = 0; i < px.length; i++)
                if (px[i] != 0 && out[i] != px[i]) { out[i] = px[i]; changed = true; }
            if (!changed) return;
            write(dim, 0, rx, rz, out);
            synchronized (uploads) { uploads.add(dim + "/" + rx + "/" + rz); }
            for (int level = 1; level <= MapTiles.maxLevel(); level++) {
                int qx = Math.floorMod(rx, 2) * N / 2, qz = Math.floorMod(rz, 2) * N / 2;
                rx = Math.floorDiv(rx, 2); rz = Math.floorDiv(rz, 2);
                int[] parent = read(MapTiles.localFile(dim, level, rx, rz));
                for (int y = 0; y < N / 2; y++)
                    for (int x = 0; x < N / 2; x++) parent[(qz + y) * N + qx + x] = pick(out, 2 * x, 2 * y);
                write(dim, level, rx, rz, parent);
                out = parent;
            }
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Map tile save failed: {}", ex.getMessage());
        }
    }

    /** The first explored pixel of a 2×2 block. */
    private static int pick(int[] px, int x, int y) {
        for (int i = 0; i < 4; i++) {
            int p = px[(y + i / 2) * N + x + i % 2];
            if (p != 0) return p;
        }
        return 0;
    }

    private static int[] read(Path f) throws Exception {
        int[] px = new int[N * N];
        if (!Files.exists(f)) return px;
        try (class_1011 img = class_1011.method_49277(Files.readAllBytes(f))) {
            for (int y = 0; y < N; y++) for (int x = 0; x < N; x++) px[y * N + x] = img.method_61940(x, y);
        }
        return px;
    }

    private static void write(String dim, int level, int rx, int rz, int[] px) throws Exception {
        Path f = MapTiles.localFile(dim, level, rx, rz);
        Files.createDirectories(f.getParent());
        try (class_1011 img = new class_1011(N, N, false)) {
            for (int y = 0; y < N; y++) for (int x = 0; x < N; x++) img.method_61941(x, y, px[y * N + x]);
            img.method_4314(f);
        }
        MapTiles.invalidate(dim, level, rx, rz);
    }

    /** Sends the next changed level-0 tile to the team map; false when nothing went. */
    private static boolean upload(ModConfig cfg) {
        if (!cfg.mapUploadEnabled || cfg.communityToken.isBlank() || !NetGuard.online()) return false;
        String key;
        synchronized (uploads) {
            Iterator<String> it = uploads.iterator();
            if (!it.hasNext()) return false;
            key = it.next();
            it.remove();
        }
        String[] k = key.split("/");
        String url = MapTiles.base(cfg) + "/maptiles/" + k[0] + "/0/" + k[1] + "_" + k[2] + ".png?token="
                + URLEncoder.encode(cfg.communityToken.trim(), StandardCharsets.UTF_8);
        MapTiles.IO.execute(() -> {
            try {
                Path f = MapTiles.localFile(k[0], 0, Integer.parseInt(k[1]), Integer.parseInt(k[2]));
                HttpResponse<String> r = MapTiles.HTTP.send(HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(30)).header("Content-Type", "image/png")
                        .PUT(HttpRequest.BodyPublishers.ofByteArray(Files.readAllBytes(f))).build(),
                        HttpResponse.BodyHandlers.ofString());
                if (!r.body().contains("\"ok\"")) BlockgamePlus.LOGGER.warn("[Blockgame+] Map upload refused: {}", r.body());
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Map upload failed: {}", ex.getMessage());
            }
        });
        return true;
    }

    /** Deletes this dimension's local tiles; returns the file count, or -1 without a world. */
    public static int resetLocalTiles() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return -1;
        String dim = mc.field_1687.method_27983().method_29177().method_12832();
        work.keySet().removeIf(k -> k.startsWith(dim + "/"));
        synchronized (uploads) { uploads.removeIf(k -> k.startsWith(dim + "/")); }
        Path dir = MapTiles.localDir(dim);
        int n = 0;
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path p : s.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList()) {
                    if (p.toString().endsWith(".png")) n++;
                    Files.deleteIfExists(p);
                }
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Map reset failed: {}", ex.getMessage());
                return -1;
            }
        }
        MapTiles.forget(dim);
        return n;
    }

    /** Export-map key: saves the captured tiles now and tells where the map stands. */
    public static void status(class_310 mc) {
        int n = flush();
        int queued;
        synchronized (uploads) { queued = uploads.size(); }
        ModConfig cfg = ModConfig.get();
        String up = !cfg.mapUploadEnabled ? "§7team upload off"
                : cfg.communityToken.isBlank() ? "§7team upload needs a community token"
                : "§f" + queued + "§a tile(s) waiting to upload";
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("§a[Blockgame+] Map: saved §f" + n
                + "§a captured tile(s)" + (cfg.mapCaptureEnabled ? "" : " §7(capture is off)") + "§a, " + up + "§a."), false);
    }
}
