// Stand-in for Minecraft's net.minecraft.particle.SimpleParticleType (class_2400): a particle with no options, named by its id.
package net.minecraft;

public final class class_2400 implements class_2394 {
    private final class_2960 id;

    class_2400(class_2960 id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
