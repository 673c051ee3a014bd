// Stand-in for Minecraft's net.minecraft.particle.ParticleEffect (class_2394): a particle to spawn.
package net.minecraft;

public interface class_2394 {
}
