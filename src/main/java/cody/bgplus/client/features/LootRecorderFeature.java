package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.LootRecord;
import cody.bgplus.client.stats.LootStatsTracker;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_465;

/**
 * Records each opened loot chest (same detection as the loot ping): where, when and what it
 * held. Stored by {@link LootStatsTracker} and uploaded as a loot_record.
 */
@Environment(EnvType.CLIENT)
public class LootRecorderFeature {

    /** The block last used; the chest whose screen opens next is taken to be this one. */
    private static class_2338 lastUsedBlock;
    /** Sync id of the last chest recorded, so each opened chest is recorded once. */
    private static int recordedSyncId = -1;

    public void register() {
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            lastUsedBlock = hit.method_17777();
            return class_1269.field_5811;
        });

        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            if (mc.field_1687 == null || !ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            class_465<?> chest = LootPingFeature.lootChest(mc, cfg);
            if (chest == null || chest.method_17577().field_7763 == recordedSyncId) return;
            List<class_1799> items = LootPingFeature.contents(chest);
            if (items.isEmpty()) return;
            recordedSyncId = chest.method_17577().field_7763;

            LootRecord rec = new LootRecord();
            rec.timestamp = System.currentTimeMillis();
            rec.dimensionId = mc.field_1687.method_27983().method_29177().method_12832();
            rec.structureType = "";
            if (lastUsedBlock != null) {
                rec.chestX = lastUsedBlock.method_10263();
                rec.chestY = lastUsedBlock.method_10264();
                rec.chestZ = lastUsedBlock.method_10260();
            }
            for (class_1799 stack : items) {
                LootRecord.ItemEntry e = new LootRecord.ItemEntry();
                e.id = LootPingFeature.itemId(stack);
                e.displayName = stack.method_7964().getString();
                e.count = stack.method_7947();
                rec.items.add(e);
            }
            LootStatsTracker.get().add(rec);
            CommunityClient.submitLootRecord(cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername, rec);
        });
    }
}
