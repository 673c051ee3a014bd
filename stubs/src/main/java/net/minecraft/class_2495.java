// Stand-in for Minecraft's net.minecraft.nbt.NbtIntArray (class_2495): an int array NBT value.
package net.minecraft;

import java.util.Arrays;

/**
 * Holds only a raw array and offers no element access, unlike the game's int array value, which is
 * also a list of int elements.
 */
public final class class_2495 implements class_2520 {
    private final int[] value;

    class_2495(int[] value) {
        this.value = value;
    }

    int[] value() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 11;
    }

    @Override
    public class_2520 method_10707() {
        return new class_2495(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2495 a && Arrays.equals(value, a.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < value.length; i++) sb.append(i > 0 ? "," : "").append(value[i]);
        return sb.append(']').toString();
    }
}
