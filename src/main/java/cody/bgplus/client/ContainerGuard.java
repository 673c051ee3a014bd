package cody.bgplus.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_465;

/**
 * Records when a container was last open so that background chat commands do not fire while one is
 * open or just after it closed.
 */
@Environment(EnvType.CLIENT)
public final class ContainerGuard {
    private ContainerGuard() {}

    /** Quiet window, in milliseconds, required after a container was last seen open. */
    public static final long BUFFER_MS = 2000L;

    /** Wall-clock ms of the most recent time a container was seen open. 0 = never opened this session. */
    private static volatile long lastContainerOpenMs = 0L;

    /** Sample the current screen state. */
    public static void note(class_310 mc) {
        boolean openScreen = mc.field_1755 instanceof class_465;
        // The player's open handler differs from its own inventory handler only while some other
        // container is open.
        boolean openContainer = mc.field_1724 != null && mc.field_1724.field_7512 != mc.field_1724.field_7498;
        if (openScreen || openContainer) {
            lastContainerOpenMs = System.currentTimeMillis();
        }
    }

    /**
     * Whether it's currently safe to fire a background chat command.
     * Requires a live server connection AND a quiet buffer window after a
     * container was last seen open.
     */
    public static boolean canSendBackgroundCommand() {
        if (!ServerGuard.onLiveServer()) return false;
        // With the clock at 0 this difference is the whole epoch, so a session where no container
        // was seen passes straight away.
        return System.currentTimeMillis() - lastContainerOpenMs >= BUFFER_MS;
    }

    /** Reset the buffer clock. */
    public static void reset() {
        // Setting 0 makes the next check pass at once instead of waiting out the buffer.
        lastContainerOpenMs = 0L;
    }
}
