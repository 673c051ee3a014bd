package cody.bgplus.client;

import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Decides whether mod features run, based on the configured server filter.
 */
@Environment(EnvType.CLIENT)
public final class ServerGuard {
    private ServerGuard() {}

    /**
     * True when BG+ should run. Returns true with an empty filter (works on any server)
     * OR when there is no active server entry (singleplayer, title screen), otherwise
     * when the server address contains the filter.
     */
    public static boolean isAllowed() {
        ModConfig config = ModConfig.get();
        String filter = config.serverFilter.trim();
        // An empty or whitespace-only filter allows every server.
        if (filter.isEmpty()) return true;

        class_310 mc = class_310.method_1551();
        class_642 server = mc.method_1558();
        // With no server entry the check passes, so local play stays allowed.
        if (server == null) return true;  // not on multiplayer, allow local stuff

        // A case-insensitive substring match on the address, so a filter can match several hosts
        // or ports.
        return server.field_3761.toLowerCase().contains(filter.toLowerCase());
    }

    /**
     * True only when allowed AND a multiplayer connection is currently open.
     */
    public static boolean onLiveServer() {
        // Checks for the server entry a second time because isAllowed() also returns true when
        // there is none.
        return isAllowed() && class_310.method_1551().method_1558() != null;
    }
}
