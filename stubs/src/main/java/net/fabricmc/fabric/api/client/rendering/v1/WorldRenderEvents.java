// Stand-in for Fabric API's WorldRenderEvents: END, fired after the world has been drawn for a frame.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    private WorldRenderEvents() {}

    public static final Event<End> END = new Event<>(listeners -> context -> {
        for (End l : listeners) l.onEnd(context);
    });

    @FunctionalInterface
    public interface End {
        void onEnd(WorldRenderContext context);
    }
}
