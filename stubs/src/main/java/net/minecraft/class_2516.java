// Stand-in for Minecraft's net.minecraft.nbt.NbtShort (class_2516): a short NBT value.
package net.minecraft;

public final class class_2516 extends class_2514 {
    private final short value;

    class_2516(short value) {
        this.value = value;
    }

    @Override
    public byte method_10711() {
        return 2;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
