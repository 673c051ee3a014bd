// Stand-in for Minecraft's net.minecraft.world.chunk.Chunk (class_2791): marks a loaded chunk; its blocks live in the world.
package net.minecraft;

public class class_2791 {
    class_2791() {
    }
}
