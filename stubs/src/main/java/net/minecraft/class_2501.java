// Stand-in for Minecraft's net.minecraft.nbt.NbtLongArray (class_2501): a long array NBT value.
package net.minecraft;

import java.util.Arrays;

/**
 * Holds only a raw array and offers no element access, unlike the game's long array value, which
 * is also a list of long elements.
 */
public final class class_2501 implements class_2520 {
    private final long[] value;

    class_2501(long[] value) {
        this.value = value;
    }

    @Override
    public byte method_10711() {
        return 12;
    }

    @Override
    public class_2520 method_10707() {
        return new class_2501(value.clone());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2501 a && Arrays.equals(value, a.value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[L;");
        for (int i = 0; i < value.length; i++) sb.append(i > 0 ? "," : "").append(value[i]).append('L');
        return sb.append(']').toString();
    }
}
