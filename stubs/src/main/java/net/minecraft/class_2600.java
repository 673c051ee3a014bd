// Stand-in for Minecraft's net.minecraft.network.NetworkThreadUtils (class_2600): makes packet handling run on the main thread.
package net.minecraft;

public final class class_2600 {
    private class_2600() {
    }

    /**
     * Off the executor's thread, queues the packet on it and throws {@link class_2987} to stop the
     * current handling; on the thread it returns and handling goes on.
     */
    public static <T extends class_2547> void method_11074(class_2596<T> packet, T listener, class_1255<?> engine) {
        if (!engine.method_18854()) {
            engine.execute(() -> packet.method_11054(listener));
            throw class_2987.field_13400;
        }
    }
}
