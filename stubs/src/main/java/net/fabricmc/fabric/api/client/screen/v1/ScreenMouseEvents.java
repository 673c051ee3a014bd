// Stand-in for Fabric API's ScreenMouseEvents: per-screen allowMouseClick events, fired by the screen stand-in before its own click handling.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_437;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    // One event per screen instance; a screen that is gone takes its listeners with it.
    private static final Map<class_437, Event<AllowMouseClick>> ALLOW_MOUSE_CLICK =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** False from any listener cancels the click; later listeners are not asked. */
    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        return ALLOW_MOUSE_CLICK.computeIfAbsent(screen, s -> new Event<>(listeners -> (scr, x, y, button) -> {
            for (AllowMouseClick l : listeners) {
                if (!l.allowMouseClick(scr, x, y, button)) return false;
            }
            return true;
        }));
    }

    /** Drops the screen's listeners; called when the screen is (re)initialised. */
    static void clear(class_437 screen) {
        ALLOW_MOUSE_CLICK.remove(screen);
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, double mouseX, double mouseY, int button);
    }
}
