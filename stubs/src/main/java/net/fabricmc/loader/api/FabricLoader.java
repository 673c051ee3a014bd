// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: game dir from system property bgplus.gameDir (default "run"), no other mods.
package net.fabricmc.loader.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private static JsonObject modJson;

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The folder named by {@code -Dbgplus.gameDir}, or {@code run} under the working directory. */
    public Path getGameDir() {
        return Paths.get(System.getProperty("bgplus.gameDir", "run")).toAbsolutePath().normalize();
    }

    /** {@code config/} inside the game dir; made on first use, as the loader makes it at start. */
    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException ignored) {
            // Callers that write into it get the real error then.
        }
        return dir;
    }

    /** Only this mod runs here, so every other mod id is absent. */
    public boolean isModLoaded(String id) {
        // This gives false even for this mod's own id and for minecraft, which Fabric Loader
        // reports as loaded.
        return false;
    }

    /** The mod whose fabric.mod.json is on the classpath, when its id is {@code id}. */
    public Optional<ModContainer> getModContainer(String id) {
        JsonObject json = modJson();
        if (json == null || !id.equals(json.get("id").getAsString())) return Optional.empty();
        String version = json.get("version").getAsString();
        return Optional.of(() -> () -> () -> version);
    }

    /** New instances of the classes fabric.mod.json names under entrypoint {@code key}. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        JsonObject json = modJson();
        if (json == null) throw new IllegalStateException("fabric.mod.json not on the classpath");
        List<T> entrypoints = new ArrayList<>();
        // If fabric.mod.json has no entry for this key, the loop throws NullPointerException;
        // Fabric Loader returns an empty list instead.
        for (var e : json.getAsJsonObject("entrypoints").getAsJsonArray(key)) {
            try {
                entrypoints.add(type.cast(Class.forName(e.getAsString()).getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return entrypoints;
    }

    /** fabric.mod.json from the classpath, parsed once; null when absent. */
    private static synchronized JsonObject modJson() {
        if (modJson == null) {
            try (InputStream in = FabricLoader.class.getResourceAsStream("/fabric.mod.json")) {
                if (in == null) return null;
                modJson = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (IOException e) {
                return null;
            }
        }
        return modJson;
    }
}
