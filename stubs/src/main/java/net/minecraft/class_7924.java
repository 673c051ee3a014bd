// Stand-in for Minecraft's net.minecraft.registry.RegistryKeys (class_7924): the registry keys the mod and the world use.
package net.minecraft;

public final class class_7924 {
    /**
     * Only these two keys exist here; Minecraft defines many more registry keys.
     */
    public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.method_29180(class_2960.method_60656("dimension"));
    public static final class_5321<class_2378<class_1959>> field_41236 = class_5321.method_29180(class_2960.method_60656("worldgen/biome"));

    private class_7924() {
    }
}
