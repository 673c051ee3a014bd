// Stand-in for Minecraft's net.minecraft.nbt.NbtElement (class_2520): one NBT value; toString gives its SNBT text.
package net.minecraft;

public interface class_2520 {
    /** The NBT type id (1 byte ... 12 long array). */
    byte method_10711();

    class_2520 method_10707();
}
