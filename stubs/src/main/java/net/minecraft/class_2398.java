// Stand-in for Minecraft's net.minecraft.particle.ParticleTypes (class_2398): the vanilla particle the mod spawns.
package net.minecraft;

public final class class_2398 {
    public static final class_2400 field_11214 = new class_2400(class_2960.method_60656("portal"));

    private class_2398() {
    }
}
