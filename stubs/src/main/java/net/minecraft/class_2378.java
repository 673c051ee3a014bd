// Stand-in for Minecraft's net.minecraft.registry.Registry (class_2378): values looked up by identifier, and identifiers by value.
package net.minecraft;

import java.util.Optional;
import java.util.Set;

public interface class_2378<T> {
    class_5321<? extends class_2378<T>> method_30517();

    /** The id of {@code value}, or null when it is not registered. */
    class_2960 method_10221(T value);

    /** The value with this id, or null. */
    T method_63535(class_2960 id);

    Optional<class_6880<T>> method_10223(class_2960 id);

    Set<class_2960> method_10235();

    boolean method_10250(class_2960 id);

    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) {
        ((class_2370<V>) registry).add(id, value);
        return value;
    }
}
