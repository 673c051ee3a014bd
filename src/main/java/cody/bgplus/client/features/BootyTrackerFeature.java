package cody.bgplus.client.features;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1269;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_7923;

/**
 * Booty Tracker: a chest or barrel right-clicked shortly before a container titled with the loot
 * chest name opens is stored as looted. On join the community's shared chests are merged in, and
 * looted barrels are shown open (chests through LootedLidMixin).
 */
@Environment(EnvType.CLIENT)
public class BootyTrackerFeature {
    /** A container opening this long after the right-click still belongs to that block. */
    private static final long OPEN_WINDOW_MS = 2000;

    private static class_2338 lastPos;
    private static long lastUseMs;

    public void register() {
        // Remember the chest/barrel the player right-clicked; PASS, so the use goes on as usual.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Only blocks of this kind are remembered. Any other right-click leaves the previous
            // position and time untouched.
            if (world.field_9236) {
                class_2680 state = world.method_8320(hit.method_17777());
                if (state.method_26204() instanceof class_2281 || isBarrel(state)) {
                    lastPos = hit.method_17777().method_10062();
                    lastUseMs = System.currentTimeMillis();
                }
            }
            return class_1269.field_5811;
        });

        // The next container screen settles the remembered block, booty or not.
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Screens that are not container screens, or that open with no remembered block or no
            // world, are ignored and keep the remembered block.
            if (!(screen instanceof class_465<?>) || lastPos == null || client.field_1687 == null) return;
            class_2338 pos = lastPos;
            // The block is cleared before the other checks. One right-click therefore settles at
            // most one container screen, even when that screen turns out not to be booty.
            lastPos = null;
            ModConfig cfg = ModConfig.get();
            // This is checked after clearing, so a stale click is dropped for good. Example: a
            // click at 0 ms and a screen at 2500 ms is past the 2000 ms window, so nothing is
            // marked.
            if (System.currentTimeMillis() - lastUseMs > OPEN_WINDOW_MS) return;
            if (!cfg.bootyTrackerEnabled || !ServerGuard.isAllowed()) return;
            // This is a plain substring test on the title with formatting kept, so the configured
            // name must appear literally in it.
            if (!screen.method_25440().getString().contains(cfg.lootChestName)) return;
            BootyStateManager.get().markLooted(dim(client), pos.method_10263(), pos.method_10264(), pos.method_10260());
        });

        // Community chests, replaced with each fetch; applied on the client thread.
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            ModConfig cfg = ModConfig.get();
            // Nothing is fetched unless sync is on, a token is set and the network check passes.
            if (!ServerGuard.isAllowed() || !cfg.bootyCommunitySync || cfg.communityToken.isBlank() || !NetGuard.online()) return;
            // The cluster radius is read when the merge runs, not when the fetch starts.
            CommunityClient.fetchBootyWaypoints(cfg.communityEndpointUrl, cfg.communityToken, wps -> client.execute(
                    () -> BootyStateManager.get().mergeCommunity(wps, ModConfig.get().clusterRadius)));
        });

        // Looted barrels open on this client; the server's next block update closes them again.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1687 == null || !ModConfig.get().bootyShowLootedOpen || !ServerGuard.isAllowed()) return;
            // This runs every tick over all looted chests in the current dimension, so its cost
            // grows with the looted list.
            for (BootyStateManager.Chest c : BootyStateManager.get().looted(dim(client))) {
                class_2338 pos = new class_2338(c.x, c.y, c.z);
                class_2680 state = client.field_1687.method_8320(pos);
                // The block is only set while the barrel shows closed, so an open barrel is not
                // rewritten every tick. Chests and blocks that are no longer barrels are skipped.
                if (isBarrel(state) && !state.method_11654(class_2741.field_12537)) {
                    client.field_1687.method_8501(pos, state.method_11657(class_2741.field_12537, true));
                }
            }
        });
    }

    private static boolean isBarrel(class_2680 state) {
        // The block is compared by its registry id string.
        return "minecraft:barrel".equals(String.valueOf(class_7923.field_41175.method_10221(state.method_26204())));
    }

    private static String dim(class_310 client) {
        // This key is used for marking, listing and the mixin query alike, so all three must keep
        // calling it.
        return client.field_1687.method_27983().method_29177().method_12832();
    }

    /** For LootedLidMixin: the chest at {@code pos} is looted and looted ones show open. */
    public static boolean showsOpen(class_2338 pos) {
        class_310 mc = class_310.method_1551();
        // The world check must come first, because dim dereferences the world.
        return mc.field_1687 != null && ModConfig.get().bootyShowLootedOpen
                && BootyStateManager.get().isLooted(dim(mc), pos.method_10263(), pos.method_10264(), pos.method_10260());
    }

    /** /bgplus booty export: the bare name of the file written in bgplus/exports/. */
    public static String handleExportCommand(class_310 mc) {
        return BootyStateManager.get().exportState();
    }

    /** /bgplus booty import: chests added from bgplus/exports/{@code name}, or -1 when it fails. */
    public static int handleImportCommand(class_310 mc, String name) {
        return BootyStateManager.get().importAndMerge(name, ModConfig.get().clusterRadius);
    }
}
