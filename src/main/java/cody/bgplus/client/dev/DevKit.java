package cody.bgplus.client.dev;

import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * The dev-tooling gates. Authoring tools follow {@code devToolsEnabled} only; the Rune Vault
 * is also available to users who turn on {@code runeVaultEnabled}.
 */
@Environment(EnvType.CLIENT)
public final class DevKit {
    private DevKit() {}

    /** Owner authoring tools — on ONLY when {@code devToolsEnabled}. */
    public static boolean authoring() {
        return ModConfig.get().devToolsEnabled;
    }

    /** The Rune Vault: the owner, OR any user toggled on via {@code runeVaultEnabled}. */
    public static boolean vaultEnabled() {
        // Authoring implies the vault, so enabling dev tools alone is enough.
        return authoring() || ModConfig.get().runeVaultEnabled;
    }

    /** True when the client currently has an integrated (single-player) server. */
    public static boolean testWorld() {
        class_310 mc = class_310.method_1551();
        // Null-checked so it is safe to call before the client instance exists.
        return mc != null && mc.method_1496();
    }

    /** Authoring tools are live ONLY in a single-player test world, never on a live server. */
    public static boolean enabled() {
        // Both conditions are required: dev tools on and an integrated server present, so this is
        // false on any remote server.
        return authoring() && testWorld();
    }
}
