package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.autoconfig.AutoConfig;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1661;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_7923;

/**
 * Plays a ping when a loot chest (its title contains lootChestName) holds a watched item.
 * The held item is added to the watch list with the "add loot ping item" key.
 */
@Environment(EnvType.CLIENT)
public class LootPingFeature {

    /** Sync id of the last chest checked, so each opened chest pings at most once. */
    private static int checkedSyncId = -1;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            ModConfig cfg = ModConfig.get();
            if (!cfg.lootPingEnabled || !ServerGuard.isAllowed()) return;
            class_465<?> chest = lootChest(mc, cfg);
            // Checked once the chest's content has arrived; an empty chest is looked at again.
            if (chest == null || chest.method_17577().field_7763 == checkedSyncId) return;
            List<class_1799> items = contents(chest);
            if (items.isEmpty()) return;
            checkedSyncId = chest.method_17577().field_7763;
            // A null list (hand-edited file) is treated as empty, as the settings screen does.
            if (cfg.watchedItems == null) return;
            for (class_1799 stack : items) {
                if (cfg.watchedItems.contains(itemId(stack))) {
                    AlertSound.test(cfg.lootPingSoundSource, cfg.lootPingVanillaSoundId, "loot-pings",
                            cfg.lootPingCustomSoundFile, cfg.lootPingVolume);
                    return;
                }
            }
        });
    }

    /** Adds the main-hand item's id to the watch list and saves; the action bar confirms. */
    public static void addItemInHand(class_310 mc) {
        if (mc.field_1724 == null) return;
        class_1799 held = mc.field_1724.method_6047();
        if (held.method_7960()) {
            mc.field_1724.method_7353(class_2561.method_43470("§c[Blockgame+] Hold an item to add it to the loot ping list."), true);
            return;
        }
        String id = itemId(held);
        ModConfig cfg = ModConfig.get();
        if (cfg.watchedItems == null) cfg.watchedItems = new ArrayList<>();
        if (cfg.watchedItems.contains(id)) {
            mc.field_1724.method_7353(class_2561.method_43470("§e[Blockgame+] §f" + id + "§e is already on the loot ping list."), true);
            return;
        }
        cfg.watchedItems.add(id);
        AutoConfig.getConfigHolder(ModConfig.class).save();
        mc.field_1724.method_7353(class_2561.method_43470("§a[Blockgame+] Added §f" + id + "§a to the loot ping list."), true);
    }

    /** The open container screen whose title contains lootChestName, or null. */
    static class_465<?> lootChest(class_310 mc, ModConfig cfg) {
        if (mc.field_1755 instanceof class_465<?> s && s.method_25440().getString().contains(cfg.lootChestName)) return s;
        return null;
    }

    /** Non-empty stacks of the container's own slots (the player's inventory left out). */
    static List<class_1799> contents(class_465<?> screen) {
        List<class_1799> out = new ArrayList<>();
        for (class_1735 slot : screen.method_17577().field_7761) {
            if (!(slot.field_7871 instanceof class_1661) && !slot.method_7677().method_7960()) out.add(slot.method_7677());
        }
        return out;
    }

    /** Registry id, e.g. "minecraft:diamond_sword". */
    static String itemId(class_1799 stack) {
        return class_7923.field_41178.method_10221(stack.method_7909()).toString();
    }
}
