// Stand-in for Minecraft's net.minecraft.nbt.NbtDouble (class_2489): a double NBT value.
package net.minecraft;

public final class class_2489 extends class_2514 {
    private final double value;

    class_2489(double value) {
        this.value = value;
    }

    @Override
    public byte method_10711() {
        return 6;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
