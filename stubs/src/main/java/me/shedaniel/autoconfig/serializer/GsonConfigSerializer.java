// Replaces AutoConfig's GsonConfigSerializer: config/<name>.json under the Fabric config dir, pretty-printed Gson.
package me.shedaniel.autoconfig.serializer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import net.fabricmc.loader.api.FabricLoader;

public class GsonConfigSerializer<T extends ConfigData> implements ConfigSerializer<T> {
    private final Config definition;
    private final Class<T> configClass;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * AutoConfig also offers a constructor taking a custom Gson; this stub always uses its own
     * pretty-printing one.
     */
    public GsonConfigSerializer(Config definition, Class<T> configClass) {
        this.definition = definition;
        this.configClass = configClass;
    }

    private Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(definition.name() + ".json");
    }

    @Override
    public void serialize(T config) throws IOException {
        Path p = path();
        if (p.getParent() != null) Files.createDirectories(p.getParent());
        try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
            gson.toJson(config, w);
        }
    }

    @Override
    public T deserialize() throws IOException {
        Path p = path();
        if (!Files.exists(p)) return createDefault();
        try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
            T read = gson.fromJson(r, configClass);
            // An empty file reads as null: treat it like a missing one.
            return read != null ? read : createDefault();
        } catch (JsonParseException e) {
            // Malformed JSON surfaces as an IOException here, whereas AutoConfig wraps read and
            // parse failures in its own SerializationException.
            throw new IOException("Malformed " + p + ": " + e.getMessage(), e);
        }
    }

    @Override
    public T createDefault() {
        try {
            Constructor<T> c = configClass.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Config class " + configClass.getName()
                    + " needs a no-argument constructor", e);
        }
    }
}
