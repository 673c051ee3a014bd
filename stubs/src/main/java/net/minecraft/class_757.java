// Stand-in for Minecraft's net.minecraft.client.render.GameRenderer (class_757): only the camera, which follows the player each tick.
package net.minecraft;

public class class_757 {
    private final class_4184 field_18765 = new class_4184();

    public class_4184 method_19418() { return field_18765; }
}
