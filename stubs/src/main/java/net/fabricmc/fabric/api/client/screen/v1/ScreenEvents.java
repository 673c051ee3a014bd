// Stand-in for Fabric API's ScreenEvents: AFTER_INIT, fired by the client stand-in after a screen's init.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;
import net.minecraft.class_437;

public final class ScreenEvents {
    private ScreenEvents() {}

    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, scaledWidth, scaledHeight) -> {
        // A (re)init starts the screen's own events afresh, as Fabric does before init, so listeners
        // attached at an earlier init do not fire twice.
        ScreenKeyboardEvents.clear(screen);
        ScreenMouseEvents.clear(screen);
        for (AfterInit l : listeners) l.afterInit(client, screen, scaledWidth, scaledHeight);
    });

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }
}
