// Stand-in for Minecraft's net.minecraft.nbt.NbtOps (class_2509): names NBT as the data format for codecs.
package net.minecraft;

import com.mojang.serialization.DynamicOps;

public final class class_2509 implements DynamicOps<class_2520> {
    public static final class_2509 field_11560 = new class_2509();

    private class_2509() {
    }
}
