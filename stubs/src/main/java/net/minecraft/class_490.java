// Stand-in for Minecraft's net.minecraft.client.gui.screen.ingame.InventoryScreen (class_490): only its entity drawing, which draws nothing here.
package net.minecraft;

public final class class_490 {
    private class_490() {
    }

    /** drawEntity: no rendering in the stand-in. */
    public static void method_2486(class_332 context, int x1, int y1, int x2, int y2, int size, float scale,
                                   float mouseX, float mouseY, class_1309 entity) {
    }
}
