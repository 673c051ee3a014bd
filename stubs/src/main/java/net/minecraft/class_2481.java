// Stand-in for Minecraft's net.minecraft.nbt.NbtByte (class_2481): a byte NBT value.
package net.minecraft;

public final class class_2481 extends class_2514 {
    private final byte value;

    class_2481(byte value) {
        this.value = value;
    }

    @Override
    public byte method_10711() {
        return 1;
    }

    @Override
    public Number method_10702() {
        return value;
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
