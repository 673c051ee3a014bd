// Stand-in for Minecraft's net.minecraft.client.render.BufferRenderer (class_286): drawing is a no-op.
package net.minecraft;

public final class class_286 {
    private class_286() {
    }

    public static void method_43433(class_9801 buffer) {
    }
}
