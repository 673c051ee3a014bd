// Stand-in for Minecraft's net.minecraft.component.ComponentMap (class_9323): a read-only view of an item stack's data components.
package net.minecraft;

import java.util.Collections;
import java.util.Map;

/**
 * Only toString here; Minecraft's component map also answers lookups by type.
 */
public final class class_9323 {
    private final Map<class_9331<?>, Object> components;

    class_9323(Map<class_9331<?>, Object> components) {
        this.components = Collections.unmodifiableMap(components);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        components.forEach((type, value) -> sb.append(sb.length() > 1 ? ", " : "").append(type).append("=>").append(value));
        return sb.append('}').toString();
    }
}
