// Stand-in for Minecraft's net.minecraft.client.gui.PlayerSkinDrawer (class_7532): draws a player face; nothing here.
package net.minecraft;

public final class class_7532 {
    private class_7532() {
    }

    /**
     * Empty here; Minecraft draws the skin's face and hat.
     */
    public static void method_52722(class_332 context, class_8685 textures, int x, int y, int size) {
    }
}
