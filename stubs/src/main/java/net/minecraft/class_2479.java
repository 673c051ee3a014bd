// Stand-in for Minecraft's net.minecraft.nbt.NbtByteArray (class_2479): a byte array NBT value.
package net.minecraft;

import java.util.Arrays;

/**
 * Holds only a raw array and offers no element access, unlike the game's byte array value, which
 * is also a list of byte elements.
 */
public final class class_2479 implements class_2520 {
    private final byte[] value;

    public class_2479(byte[] value) {
        this.value = value;
    }

    public byte[] method_10521() {
        return value;
    }

    @Override
    public byte method_10711() {
        return 7;
    }

    @Override
    public class_2520 method_10707() {
        return new class_2479(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2479 a && Arrays.equals(value, a.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[B;");
        for (int i = 0; i < value.length; i++) sb.append(i > 0 ? "," : "").append(value[i]).append('B');
        return sb.append(']').toString();
    }
}
