// Stand-in for Minecraft's net.minecraft.nbt.AbstractNbtNumber (class_2514): the common base of the numeric NBT values.
package net.minecraft;

public abstract class class_2514 implements class_2520 {
    public abstract Number method_10702();

    @Override
    public class_2520 method_10707() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && method_10702().equals(((class_2514) o).method_10702());
    }

    @Override
    public int hashCode() {
        return method_10702().hashCode();
    }
}
