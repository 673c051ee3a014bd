// Stand-in for Minecraft's net.minecraft.world.chunk.ChunkStatus (class_2806): only the FULL status the mod asks for.
package net.minecraft;

public class class_2806 {
    public static final class_2806 field_12803 = new class_2806();

    private class_2806() {
    }
}
