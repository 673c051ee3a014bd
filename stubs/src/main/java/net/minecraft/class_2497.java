// Stand-in for Minecraft's net.minecraft.nbt.NbtInt (class_2497): an int NBT value.
package net.minecraft;

public final class class_2497 extends class_2514 {
    private final int value;

    class_2497(int value) {
        this.value = value;
    }

    @Override
    public byte method_10711() {
        return 3;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public String toString() {
        return value + "";
    }
}
