// Stand-in for Minecraft's net.minecraft.component.ComponentType (class_9331): the id of one kind of item data and how it is written as NBT.
package net.minecraft;

import java.util.function.Function;

/**
 * Conversion here is two plain functions; Minecraft's component type carries codecs instead.
 */
public final class class_9331<T> {
    final String id;
    final Function<T, class_2520> toNbt;
    final Function<class_2520, T> fromNbt;

    class_9331(String id, Function<T, class_2520> toNbt, Function<class_2520, T> fromNbt) {
        this.id = id;
        this.toNbt = toNbt;
        this.fromNbt = fromNbt;
    }

    @Override
    public String toString() {
        return id;
    }
}
