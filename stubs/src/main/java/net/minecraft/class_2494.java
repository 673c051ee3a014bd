// Stand-in for Minecraft's net.minecraft.nbt.NbtFloat (class_2494): a float NBT value.
package net.minecraft;

public final class class_2494 extends class_2514 {
    private final float value;

    class_2494(float value) {
        this.value = value;
    }

    @Override
    public byte method_10711() {
        return 5;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
