/*
 * Fetches the community bulletins on join and prints those with an id above the saved
 * lastSeenBulletinId, then saves the highest id so each bulletin is shown once. showBoard fetches
 * the same list on demand and prints all of it, newest first. Both paths need a non-blank
 * community token, and each fetch callback is run through execute so that chat output and config
 * changes happen on the client thread.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.util.Comparator;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Community bulletin board: bulletins posted since the last one you saw are
 * printed once on join; {@code /bgplus board} prints them all, newest first.
 */
@Environment(EnvType.CLIENT)
public class BulletinFeature {

    public void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (!ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (!cfg.bulletinBoardEnabled || cfg.communityToken == null || cfg.communityToken.isBlank()) return;
            CommunityClient.fetchBulletins(cfg.communityEndpointUrl, cfg.communityToken,
                    list -> client.execute(() -> showUnseen(client, list)));
        });
    }

    /** Prints the bulletins newer than lastSeenBulletinId, oldest first, then remembers the newest. */
    private static void showUnseen(class_310 mc, List<CommunityClient.Bulletin> list) {
        ModConfig cfg = ModConfig.get();
        // Sorting by ascending id prints the unseen bulletins oldest first. For example, with
        // lastSeenBulletinId 5 and ids 7, 3 and 6, the lines print as 6 then 7.
        List<CommunityClient.Bulletin> fresh = list.stream()
                .filter(b -> b.id() > cfg.lastSeenBulletinId)
                .sorted(Comparator.comparingInt(CommunityClient.Bulletin::id)).toList();
        if (fresh.isEmpty()) return;
        msg(mc, "§6[Blockgame+] New on the server board:");
        for (CommunityClient.Bulletin b : fresh) line(mc, b);
        // The list is sorted ascending, so the last entry holds the highest id (7 in the example
        // above), and the next join filters it out.
        cfg.lastSeenBulletinId = fresh.get(fresh.size() - 1).id();
        // The config is saved to disk so that the seen marker survives a restart.
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    /** Every bulletin, newest first. Client thread. */
    public static void showBoard(class_310 mc) {
        ModConfig cfg = ModConfig.get();
        if (cfg.communityToken == null || cfg.communityToken.isBlank()) {
            msg(mc, "§e[Blockgame+] Connect to the community first to read the board.");
            return;
        }
        CommunityClient.fetchBulletins(cfg.communityEndpointUrl, cfg.communityToken, list -> mc.execute(() -> {
            if (list.isEmpty()) {
                msg(mc, "§7[Blockgame+] The server board is empty.");
                return;
            }
            msg(mc, "§6[Blockgame+] Server board:");
            // The reversed comparator puts the highest id first, which is the opposite order to
            // the join notice.
            list.stream().sorted(Comparator.comparingInt(CommunityClient.Bulletin::id).reversed())
                    .forEach(b -> line(mc, b));
        }));
    }

    private static void line(class_310 mc, CommunityClient.Bulletin b) {
        msg(mc, "§7#" + b.id() + " §e" + b.author() + "§7: §f" + b.message());
    }

    private static void msg(class_310 mc, String s) {
        // When there is no player, the line is dropped without an error.
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(s), false);
    }
}
