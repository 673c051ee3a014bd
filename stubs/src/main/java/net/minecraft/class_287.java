// Stand-in for Minecraft's net.minecraft.client.render.BufferBuilder (class_287): accepts vertices and keeps none.
package net.minecraft;

public class class_287 implements class_4588 {
    class_287() {
    }

    public class_9801 method_60800() {
        return new class_9801();
    }
}
