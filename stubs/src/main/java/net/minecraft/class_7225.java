// Stand-in for Minecraft's net.minecraft.registry.RegistryWrapper (class_7225): only its WrapperLookup, which hands out registry-aware ops.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public interface class_7225 {
    interface class_7874 {
        default <V> class_6903<V> method_57093(DynamicOps<V> delegate) {
            return new class_6903<>(delegate, this);
        }
    }
}
