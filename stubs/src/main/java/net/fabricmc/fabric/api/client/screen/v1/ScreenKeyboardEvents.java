// Stand-in for Fabric API's ScreenKeyboardEvents: per-screen afterKeyPress events, fired by the screen stand-in after a key press.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

public final class ScreenKeyboardEvents {
    private ScreenKeyboardEvents() {}

    // One event per screen instance; a screen that is gone takes its listeners with it.
    private static final Map<class_437, Event<AfterKeyPress>> AFTER_KEY_PRESS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static Event<AfterKeyPress> afterKeyPress(class_437 screen) {
        return AFTER_KEY_PRESS.computeIfAbsent(screen, s -> new Event<>(listeners -> (scr, key, scancode, modifiers) -> {
            for (AfterKeyPress l : listeners) l.afterKeyPress(scr, key, scancode, modifiers);
        }));
    }

    /** Drops the screen's listeners; called when the screen is (re)initialised. */
    static void clear(class_437 screen) {
        AFTER_KEY_PRESS.remove(screen);
    }

    @FunctionalInterface
    public interface AfterKeyPress {
        void afterKeyPress(class_437 screen, int key, int scancode, int modifiers);
    }
}
