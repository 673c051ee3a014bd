package cody.bgplus.client.map;

import cody.bgplus.BlockgamePlus;

import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * User marker icons: {@code bgplus/marker-icons/<Category>.png} replaces that category's dot on the
 * map. Loaded on first use and by {@code /bgplus map reloadicons}.
 */
@Environment(EnvType.CLIENT)
public final class MarkerIcons {
    private MarkerIcons() {}

    @Environment(EnvType.CLIENT)
    public record Icon(class_2960 id, int w, int h) {}

    /**
     * Null until the first reload(); forCategory loads lazily on first call. reload() swaps in a
     * whole new map and never edits a published one.
     */
    private static Map<String, Icon> icons;

    public static Icon forCategory(String cat) {
        if (icons == null) reload();
        return icons.get(cat);
    }

    /** Loads every PNG in the folder (file name = category); returns how many loaded. */
    public static int reload() {
        Map<String, Icon> out = new HashMap<>();
        Path dir = FabricLoader.getInstance().getGameDir().resolve("bgplus/marker-icons");
        if (Files.isDirectory(dir)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir, "*.png")) {
                for (Path p : ds) {
                    String cat = p.getFileName().toString();
                    // Drops the 4-character ".png" suffix that the glob guarantees. The category
                    // keeps its case and spaces for lookup, e.g. "Ore Vein.png" becomes "Ore
                    // Vein".
                    cat = cat.substring(0, cat.length() - 4);
                    try (InputStream in = Files.newInputStream(p)) {
                        class_1011 img = class_1011.method_4309(in);
                        // Identifier paths allow only a-z0-9/._-, so the name is lowercased and
                        // other characters become "_", e.g. "Ore Vein" gives
                        // bgplus:marker_icon/ore_vein.
                        class_2960 id = class_2960.method_60655("bgplus", "marker_icon/"
                                + cat.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"));
                        int w = img.method_4307(), h = img.method_4323();
                        class_310.method_1551().method_1531().method_4616(id, new class_1043(img));
                        out.put(cat, new Icon(id, w, h));
                    } catch (Exception ex) {
                        BlockgamePlus.LOGGER.warn("[Blockgame+] Bad marker icon {}: {}", p.getFileName(), ex.getMessage());
                    }
                }
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to list marker icons: {}", ex.getMessage());
            }
        }
        // Assigned even after a listing failure, so a missing folder gives an empty map and
        // forCategory does not retry on every call.
        icons = out;
        return out.size();
    }
}
