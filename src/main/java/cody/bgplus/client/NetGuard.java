package cody.bgplus.client;

import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The one check behind the Offline Mode switch. Every network call asks it before opening a
 * connection.
 */
@Environment(EnvType.CLIENT)
public final class NetGuard {
    /**
     * Never instantiated. online() is the only member.
     */
    private NetGuard() {}

    /** False while Offline Mode is on; read on every call, so a saved change applies at once. */
    public static boolean online() {
        return !ModConfig.get().offlineMode;
    }
}
