package cody.bgplus.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2815;

/**
 * Closes server menus that were read without being shown. Only the close packet is sent; the
 * current screen is left alone, since the hidden menu never opened one.
 */
@Environment(EnvType.CLIENT)
public final class SilentReadCloser {
    private SilentReadCloser() {}

    /** Container ids waiting to be closed. Callers may be on the network thread, hence the queue. */
    private static final Queue<Integer> PENDING = new ConcurrentLinkedQueue<>();

    /** Drains the queue at the end of every client tick. */
    public static void register() {
        // The packets are sent on the client thread, not the caller's.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            Integer id;
            // Drains everything, including ids queued while this loop runs.
            while ((id = PENDING.poll()) != null) {
                // Without a connection there is nothing to close, and the id is dropped.
                if (client.method_1562() != null) client.method_1562().method_52787(new class_2815(id));
            }
        });
    }

    /** Queues a close for the container {@code syncId}; it is sent on the next tick. */
    public static void requestClose(int syncId) {
        // Duplicates are not merged, so an id queued twice is sent twice.
        PENDING.add(syncId);
    }
}
