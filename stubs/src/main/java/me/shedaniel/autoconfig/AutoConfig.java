// Replaces Cloth Config's AutoConfig entry point: register a config class once, then reach its holder by class.
package me.shedaniel.autoconfig;

import java.util.HashMap;
import java.util.Map;

import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.ConfigSerializer;

public final class AutoConfig {
    private static final Map<Class<?>, ConfigHolder<?>> HOLDERS = new HashMap<>();

    private AutoConfig() {}

    /** Loads the class's stored config (or its field defaults) and keeps it; a second call for the same class fails. */
    public static synchronized <T extends ConfigData> ConfigHolder<T> register(
            Class<T> configClass, ConfigSerializer.Factory<T> serializerFactory) {
        if (HOLDERS.containsKey(configClass))
            throw new RuntimeException("Config " + configClass.getName() + " is already registered");
        Config definition = configClass.getAnnotation(Config.class);
        if (definition == null)
            throw new RuntimeException("Config " + configClass.getName() + " has no @Config annotation");
        ConfigHolder<T> holder = new ConfigHolder<>(configClass, serializerFactory.create(definition, configClass));
        HOLDERS.put(configClass, holder);
        return holder;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends ConfigData> ConfigHolder<T> getConfigHolder(Class<T> configClass) {
        ConfigHolder<T> holder = (ConfigHolder<T>) HOLDERS.get(configClass);
        if (holder == null)
            throw new RuntimeException("Config " + configClass.getName() + " is not registered");
        return holder;
    }
}
