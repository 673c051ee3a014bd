// Replaces AutoConfig's ConfigHolder: keeps the one registered config instance and saves it through its serializer.
package me.shedaniel.autoconfig;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import me.shedaniel.autoconfig.serializer.ConfigSerializer;

/**
 * Only getConfig and save here; AutoConfig's holder also has load, reset and listeners.
 */
public class ConfigHolder<T extends ConfigData> {
    private static final Logger LOG = LoggerFactory.getLogger("AutoConfig");

    private final Class<T> configClass;
    private final ConfigSerializer<T> serializer;
    private T config;

    ConfigHolder(Class<T> configClass, ConfigSerializer<T> serializer) {
        this.configClass = configClass;
        this.serializer = serializer;
        load();
    }

    /** Reads the stored config; a file that can't be read leaves the field defaults in place. */
    private void load() {
        try {
            config = serializer.deserialize();
        } catch (IOException | RuntimeException e) {
            LOG.error("Failed to load config {}, using defaults", configClass.getName(), e);
            config = serializer.createDefault();
        }
    }

    public T getConfig() {
        return config;
    }

    public void save() {
        try {
            serializer.serialize(config);
        } catch (IOException e) {
            LOG.error("Failed to save config {}", configClass.getName(), e);
        }
    }
}
