// Stand-in for Minecraft's net.minecraft.registry.RegistryOps (class_6903): serialization ops that also carry the registry lookup.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public final class class_6903<T> implements DynamicOps<T> {
    final DynamicOps<T> delegate;
    final class_7225.class_7874 registries;

    class_6903(DynamicOps<T> delegate, class_7225.class_7874 registries) {
        this.delegate = delegate;
        this.registries = registries;
    }
}
