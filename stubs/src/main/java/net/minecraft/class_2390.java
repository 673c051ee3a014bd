// Stand-in for Minecraft's net.minecraft.particle.DustParticleEffect (class_2390): a coloured dust particle of a given scale.
package net.minecraft;

public final class class_2390 implements class_2394 {
    private final int field_51492;
    private final float scale;

    public class_2390(int color, float scale) {
        this.field_51492 = color;
        this.scale = scale;
    }

    @Override
    public String toString() {
        return String.format("minecraft:dust{color=#%06X, scale=%s}", field_51492 & 0xFFFFFF, scale);
    }
}
