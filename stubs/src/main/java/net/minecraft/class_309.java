// Stand-in for Minecraft's net.minecraft.client.Keyboard (class_309): clipboard, and key/char input routed to the screen or the key bindings.
package net.minecraft;

import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;

public class class_309 {
    private final class_310 field_1678;
    private String clipboard = "";

    public class_309(class_310 client) {
        this.field_1678 = client;
    }

    /**
     * The clipboard is only this field here, not the system clipboard the game uses.
     */
    public void method_1455(String text) { this.clipboard = text == null ? "" : text; }

    public String method_1460() { return clipboard; }

    /**
     * onKey (GLFW action: 0 release, 1 press, 2 repeat). With a screen open the screen gets the key, and
     * after a press Fabric's afterKeyPress listeners of that screen; otherwise the key bindings on the key do.
     */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        if (action == 0) class_3675.HELD.remove(key);
        else class_3675.HELD.add(key);
        class_437 screen = field_1678.field_1755;
        if (screen != null) {
            if (action == 0) {
                screen.method_16803(key, scancode, modifiers);
            } else {
                screen.method_25404(key, scancode, modifiers);
                ScreenKeyboardEvents.afterKeyPress(screen).invoker().afterKeyPress(screen, key, scancode, modifiers);
            }
            return;
        }
        class_3675.class_306 k = class_3675.method_15985(key, scancode);
        if (action == 0) {
            class_304.method_1416(k, false);
        } else {
            class_304.method_1416(k, true);
            class_304.method_1420(k);
        }
    }

    /** onChar: a typed character goes to the open screen. */
    public void method_1457(long window, int codePoint, int modifiers) {
        class_437 screen = field_1678.field_1755;
        if (screen == null) return;
        for (char c : Character.toChars(codePoint)) screen.method_25400(c, modifiers);
    }
}
