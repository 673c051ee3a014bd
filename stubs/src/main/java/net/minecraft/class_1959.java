// Stand-in for Minecraft's net.minecraft.world.biome.Biome (class_1959): a biome, known by its registry id.
package net.minecraft;

public final class class_1959 {
    class_1959() {
    }
}
