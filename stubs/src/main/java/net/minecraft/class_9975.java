// Stand-in for Minecraft's net.minecraft.client.render.SkyRendering (class_9975): sky drawing is a no-op.
package net.minecraft;

public class class_9975 {
    public void method_62312(class_4587 matrices) {
    }
}
