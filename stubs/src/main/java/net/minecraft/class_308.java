// Stand-in for Minecraft's net.minecraft.client.render.DiffuseLighting (class_308): lighting switches are no-ops.
package net.minecraft;

public final class class_308 {
    private class_308() {
    }

    public static void method_34742() {
    }

    public static void method_24211() {
    }
}
