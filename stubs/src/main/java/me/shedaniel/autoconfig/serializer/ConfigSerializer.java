// Replaces AutoConfig's ConfigSerializer: writes and reads one config object; Factory makes one per registered class.
package me.shedaniel.autoconfig.serializer;

import java.io.IOException;

import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;

/**
 * AutoConfig's own throws SerializationException instead of IOException.
 */
public interface ConfigSerializer<T extends ConfigData> {
    /** Writes the config to its storage. */
    void serialize(T config) throws IOException;

    /** Reads the stored config, or returns the field defaults when nothing is stored. */
    T deserialize() throws IOException;

    /** A new instance holding the field defaults. */
    T createDefault();

    @FunctionalInterface
    interface Factory<T extends ConfigData> {
        ConfigSerializer<T> create(Config definition, Class<T> configClass);
    }
}
