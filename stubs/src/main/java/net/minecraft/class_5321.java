// Stand-in for Minecraft's net.minecraft.registry.RegistryKey (class_5321): a registry id plus a value id, interned so keys compare with ==.
package net.minecraft;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class class_5321<T> {
    private static final ConcurrentMap<List<class_2960>, class_5321<?>> field_25136 = new ConcurrentHashMap<>();
    private static final class_2960 ROOT = class_2960.method_60656("root");

    private final class_2960 field_25137;
    private final class_2960 field_25138;

    private class_5321(class_2960 registry, class_2960 value) {
        this.field_25137 = registry;
        this.field_25138 = value;
    }

    /** The key of {@code value} in the registry named by {@code registry}. */
    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registry, class_2960 value) {
        return intern(registry.field_25138, value);
    }

    /** The key of a registry itself. */
    public static <T> class_5321<class_2378<T>> method_29180(class_2960 registry) {
        return intern(ROOT, registry);
    }

    @SuppressWarnings("unchecked")
    private static <T> class_5321<T> intern(class_2960 registry, class_2960 value) {
        return (class_5321<T>) field_25136.computeIfAbsent(List.of(registry, value), k -> new class_5321<>(registry, value));
    }

    public class_2960 method_29177() {
        return field_25138;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + field_25137 + " / " + field_25138 + "]";
    }
}
