package cody.bgplus.client.map;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * The player's own named waypoints, saved in {@code bgplus/waypoints.json}, and the set other
 * players shared through the community server (in memory, replaced on every fetch).
 */
@Environment(EnvType.CLIENT)
public final class CustomWaypoints {
    private CustomWaypoints() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "bgplus/waypoints.json";

    @Environment(EnvType.CLIENT)
    public static class WP {
        public String name, dim;
        public int x, y, z;
        public boolean showInWorld, shared;
    }

    @Environment(EnvType.CLIENT)
    public static class SharedWP {
        public String name, dim, by;
        public int x, y, z;
        public SharedWP() {}
    }

    /** Loaded from disk on first use. */
    private static List<WP> list;
    private static volatile List<SharedWP> sharedList = List.of();

    public static synchronized Iterable<WP> all() {
        return List.copyOf(wps());
    }

    static List<SharedWP> shared() {
        return sharedList;
    }

    public static void add(String name, String dim, int x, int y, int z) {
        WP w = new WP();
        w.name = name == null || name.isBlank() ? "Waypoint" : name.trim();
        w.dim = dim; w.x = x; w.y = y; w.z = z;
        synchronized (CustomWaypoints.class) { wps().add(w); }
        changed();
    }

    /** Deletes a waypoint; a shared one is also taken off the server. */
    public static void remove(WP w) {
        synchronized (CustomWaypoints.class) { if (!wps().remove(w)) return; }
        if (w.shared) unshare(w);
        changed();
    }

    public static void setShowInWorld(WP w, boolean on) {
        w.showInWorld = on;
        changed();
    }

    /** Shares to or withdraws from the community; needs a community token. */
    public static void setShared(WP w, boolean on) {
        ModConfig cfg = ModConfig.get();
        if (cfg.communityToken.isBlank()) return;
        w.shared = on;
        if (on) CommunityClient.submitCustomWaypoint(cfg.communityEndpointUrl, cfg.communityToken,
                cfg.communityUsername, w.name, w.dim, w.x, w.y, w.z);
        else unshare(w);
        changed();
    }

    /** Replaces the whole set shared by the community. */
    public static void setShared(List<SharedWP> wps) {
        sharedList = List.copyOf(wps);
        MapWaypoints.refresh();
    }

    /** Removes every waypoint of {@code dim}; returns how many. */
    public static int removeByDim(String dim) {
        List<WP> gone = new ArrayList<>();
        synchronized (CustomWaypoints.class) {
            for (WP w : wps()) if (dim.equals(w.dim)) gone.add(w);
            wps().removeAll(gone);
        }
        for (WP w : gone) if (w.shared) unshare(w);
        changed();
        return gone.size();
    }

    private static void unshare(WP w) {
        ModConfig cfg = ModConfig.get();
        CommunityClient.deleteCustomWaypoint(cfg.communityEndpointUrl, cfg.communityToken,
                cfg.communityUsername, w.dim, w.x, w.z);
    }

    private static void changed() {
        save();
        MapWaypoints.refresh();
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve(FILE);
    }

    private static List<WP> wps() {
        if (list == null) {
            list = new ArrayList<>();
            try {
                if (Files.exists(file())) {
                    List<WP> l = GSON.fromJson(Files.readString(file()), new TypeToken<List<WP>>() {}.getType());
                    if (l != null) list.addAll(l);
                }
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to load waypoints: {}", ex.getMessage());
            }
        }
        return list;
    }

    private static synchronized void save() {
        try {
            Files.createDirectories(file().getParent());
            Files.writeString(file(), GSON.toJson(wps()));
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to save waypoints: {}", ex.getMessage());
        }
    }
}
