package cody.bgplus.client.map;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Copies the resource-world map markers into Xaero's minimap waypoint file, as the set "bgplus",
 * and removes them again. Lines of other sets are left as they are.
 */
@Environment(EnvType.CLIENT)
public final class XaeroExport {
    private XaeroExport() {}

    private static final String SET = "bgplus";
    private static final String DIM_FOLDER = "dim%minecraft$resource";
    private static final String HEADER =
            "#waypoint:name:initials:x:y:z:color:disabled:type:set:rotate_on_tp:tp_yaw:visibility_type:destination";
    /** Xaero's 16 waypoint colours (the chat colours 0-f), as RGB. */
    private static final int[] COLORS = {0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF};

    private static Path root() {
        return FabricLoader.getInstance().getGameDir().resolve("xaero/minimap");
    }

    private static Path waypointFile(ModConfig cfg) {
        // Path is <xaero/minimap>/<server folder>/dim%minecraft$resource/cm$new_1.txt.
        return root().resolve(resolveXaeroFolder(cfg)).resolve(DIM_FOLDER).resolve("cm$new_1.txt");
    }

    /**
     * bootyXaeroFolder when set; else the Multiplayer_* folder naming the server's host; else one
     * that already has the resource dimension; else "Multiplayer_" + host.
     */
    public static String resolveXaeroFolder(ModConfig cfg) {
        if (cfg.bootyXaeroFolder != null && !cfg.bootyXaeroFolder.isBlank()) return cfg.bootyXaeroFolder.trim();
        class_642 server = class_310.method_1551().method_1558();
        // Keeps only the host, lowercased, e.g. "Play.Example:25565" gives "play.example". No
        // current server gives "", which skips host matching.
        String host = server != null && server.field_3761 != null ? server.field_3761.split(":")[0].toLowerCase() : "";
        List<Path> folders = new ArrayList<>();
        try (Stream<Path> s = Files.list(root())) {
            // Sorted so the same folder is picked each time when several match.
            s.filter(Files::isDirectory).filter(p -> p.getFileName().toString().startsWith("Multiplayer_")).sorted().forEach(folders::add);
        } catch (Exception ignored) {
            // No Xaero folder yet.
        }
        for (Path p : folders) {
            if (!host.isEmpty() && p.getFileName().toString().toLowerCase().contains(host)) return p.getFileName().toString();
        }
        for (Path p : folders) {
            if (Files.isDirectory(p.resolve(DIM_FOLDER))) return p.getFileName().toString();
        }
        // An empty host gives just "Multiplayer_".
        return "Multiplayer_" + host;
    }

    private static boolean ours(String line) {
        String[] f = line.split(":");
        // Field 9 is the set name. The "#waypoint" header fails the f[0] check, so it is always
        // kept.
        return f.length > 9 && f[0].equals("waypoint") && f[9].equals(SET);
    }

    /** Writes the markers; returns how many, or -1 when the file can't be written. */
    public static int export(ModConfig cfg) {
        Path file = waypointFile(cfg);
        try {
            List<String> lines = new ArrayList<>();
            if (Files.exists(file)) {
                for (String l : Files.readAllLines(file)) {
                    // Previously exported lines are dropped, so exporting again replaces them
                    // instead of adding duplicates.
                    if (ours(l)) continue;
                    // The set must be listed for Xaero to show its waypoints.
                    if (l.startsWith("sets:") && !List.of(l.split(":")).contains(SET)) l = l + ":" + SET;
                    lines.add(l);
                }
            } else {
                // A new file gets a sets line listing the default set and ours, then the column
                // header.
                lines.addAll(List.of("sets:gui.xaero_default:" + SET, "#", HEADER, "#"));
            }
            int n = 0;
            for (MapWaypoints.Marker m : MapWaypoints.collect("resource")) {
                if (cfg.mapHiddenCategories.contains(m.category())) continue;
                // ":" is the field separator, so it cannot appear inside a name.
                String name = m.name().replace(":", " ");
                String initial = name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
                lines.add("waypoint:" + name + ":" + initial + ":" + m.x() + ":" + m.y() + ":" + m.z() + ":"
                        + nearestColor(m.color()) + ":false:0:" + SET + ":false:0:0:false");
                n++;
            }
            Files.createDirectories(file.getParent());
            Files.write(file, lines);
            return n;
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Xaero export failed: {}", ex.getMessage());
            return -1;
        }
    }

    /**
     * Chooses the palette index nearest by squared RGB distance; ties keep the lower index. Alpha
     * is ignored. 0xFFAA00 gives 6, and 0xFFB000 also gives 6.
     */
    private static int nearestColor(int rgb) {
        int best = 0;
        long bestD = Long.MAX_VALUE;
        for (int i = 0; i < COLORS.length; i++) {
            long dr = ((rgb >> 16) & 0xFF) - ((COLORS[i] >> 16) & 0xFF);
            long dg = ((rgb >> 8) & 0xFF) - ((COLORS[i] >> 8) & 0xFF);
            long db = (rgb & 0xFF) - (COLORS[i] & 0xFF);
            long d = dr * dr + dg * dg + db * db;
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    /** Removes the exported lines; false when there is no waypoint file (or it can't be rewritten). */
    public static boolean clear(ModConfig cfg) {
        Path file = waypointFile(cfg);
        // No file means nothing to remove, so it reports false without creating one.
        if (!Files.exists(file)) return false;
        try {
            List<String> kept = new ArrayList<>();
            for (String l : Files.readAllLines(file)) if (!ours(l)) kept.add(l);
            Files.write(file, kept);
            return true;
        } catch (Exception ex) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Xaero clear failed: {}", ex.getMessage());
            return false;
        }
    }
}
