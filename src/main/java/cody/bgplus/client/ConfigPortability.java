/*
 * Copies settings between installs through JSON files in the game directory's
 * bgplus/config-exports folder. export serializes the live ModConfig, strips the secret keys and
 * writes a time-stamped file. importNewest picks the file with the latest modification time and
 * parses it into a separate ModConfig. It then copies each public, non-static, non-final,
 * non-transient field onto the live instance, skipping the identity fields, and saves through
 * AutoConfig. Both catch any exception and return it as a red chat line instead of throwing.
 */
package cody.bgplus.client;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Settings export and import through {@code bgplus/config-exports/}. Each method returns the chat
 * line that reports what it did.
 */
@Environment(EnvType.CLIENT)
public final class ConfigPortability {
    private ConfigPortability() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The stamp has one-second resolution, so two exports within the same second get the same name
     * and the later one overwrites the first.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    /** Secrets: never written to an export. */
    private static final Set<String> SECRET = Set.of("communityToken", "devClaudeApiKey");
    /** This install's identity: an import never overwrites these. */
    private static final Set<String> LOCAL = Set.of("communityToken", "communityUsername", "communityRole", "devClaudeApiKey");

    private static Path dir() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("config-exports");
    }

    /** Writes the current settings, without secrets, to bgplus-yyyyMMdd-HHmmss.json. */
    public static String export() {
        try {
            JsonObject json = GSON.toJsonTree(ModConfig.get()).getAsJsonObject();
            // The keys are removed from the JSON tree only, so the live config keeps its secrets.
            SECRET.forEach(json::remove);
            Path dir = dir();
            Files.createDirectories(dir);
            String name = "bgplus-" + LocalDateTime.now().format(STAMP) + ".json";
            Files.writeString(dir.resolve(name), GSON.toJson(json));
            return "§a[Blockgame+] Config exported: §fbgplus/config-exports/" + name;
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Config export failed: {}", e.getMessage());
            return "§c[Blockgame+] Config export failed: " + e.getMessage();
        }
    }

    /** Applies the most recently modified *.json in the exports folder, keeping this install's identity, and saves. */
    public static String importNewest() {
        Path dir = dir();
        try {
            Optional<Path> newest;
            if (!Files.isDirectory(dir)) newest = Optional.empty();
            else try (Stream<Path> s = Files.list(dir)) {
                // The suffix test is case-insensitive, so ".JSON" also matches, and directories
                // whose names end in .json are skipped.
                newest = s.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".json") && Files.isRegularFile(p))
                        .max(Comparator.comparingLong(ConfigPortability::mtime));
            }
            if (newest.isEmpty()) return "§e[Blockgame+] No config exports found in bgplus/config-exports/.";

            // Parsed into a fresh instance, so fields missing from the file keep their defaults.
            ModConfig loaded = GSON.fromJson(Files.readString(newest.get()), ModConfig.class);
            // Gson yields null for empty input, which would otherwise fail later at f.get(loaded).
            if (loaded == null) return "§c[Blockgame+] Config import failed: empty file.";
            ModConfig cfg = ModConfig.get();
            for (Field f : ModConfig.class.getFields()) {
                int mod = f.getModifiers();
                // Constants and transient fields are not user settings.
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod)) continue;
                if (LOCAL.contains(f.getName())) continue;
                // Fields absent from the file are copied too, so they reset the live value to its
                // default rather than keeping it.
                f.set(cfg, f.get(loaded));
            }
            AutoConfig.getConfigHolder(ModConfig.class).save();
            return "§a[Blockgame+] Config imported: §f" + newest.get().getFileName();
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Config import failed: {}", e.getMessage());
            return "§c[Blockgame+] Config import failed: " + e.getMessage();
        }
    }

    private static long mtime(Path p) {
        // An unreadable timestamp counts as 0, so that file sorts as oldest instead of aborting
        // the whole import.
        try { return Files.getLastModifiedTime(p).toMillis(); } catch (Exception e) { return 0L; }
    }
}
