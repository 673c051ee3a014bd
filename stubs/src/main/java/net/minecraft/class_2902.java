// Stand-in for Minecraft's net.minecraft.world.Heightmap (class_2902): only its Type enum, with the surface type the mod names.
package net.minecraft;

public class class_2902 {
    private class_2902() {
    }

    public enum class_2903 {
        field_13202
    }
}
