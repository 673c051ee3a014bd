package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.LoopbackBackend;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.LootRecord;
import cody.bgplus.client.stats.LootStatsTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_3965;

import org.junit.jupiter.api.Test;

/** Loot ping watch list from the held item; a "Booty" chest holding a watched item pings and is recorded once. */
class LootChestTest {

    private static final String PING = "minecraft:entity.experience_orb.pickup";

    private static long pings(class_310 mc) {
        return mc.method_1483().played().stream().filter(p -> p.id().toString().equals(PING)).count();
    }

    /** The server opens chest {@code syncId} titled {@code title}, then sends its contents. */
    private static void openChest(class_310 mc, int syncId, String title, class_1799 first) {
        mc.method_1562().method_17587(new class_3944(syncId, class_3917.field_17326, class_2561.method_43470(title)));
        List<class_1799> stacks = new ArrayList<>(Collections.nCopies(27 + 36, class_1799.field_8037));
        stacks.set(4, first);
        mc.method_1562().method_11153(new class_2649(syncId, 1, stacks, class_1799.field_8037));
    }

    @Test
    void heldItemAddedOnce() {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        cfg.watchedItems = new ArrayList<>();
        mc.field_1724.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8802));
        LootPingFeature.addItemInHand(mc);
        LootPingFeature.addItemInHand(mc);
        assertEquals(List.of("minecraft:diamond_sword"), cfg.watchedItems);
        assertTrue(mc.field_1705.overlayMessage().getString().contains("minecraft:diamond_sword"));
        mc.field_1724.method_5673(class_1304.field_6173, class_1799.field_8037);
    }

    @Test
    void bootyChestPingsAndRecordsOnce() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        cfg.lootPingEnabled = true;
        cfg.lootPingSoundSource = ModConfig.SoundSource.VANILLA;
        cfg.lootPingVanillaSoundId = PING;
        cfg.watchedItems = new ArrayList<>(List.of("minecraft:diamond_sword"));
        new LootPingFeature().register();
        new LootRecorderFeature().register();
        try (LoopbackBackend backend = new LoopbackBackend(body -> "{\"success\":true}")) {
            cfg.communityEndpointUrl = backend.url();
            cfg.communityToken = "tok";
            long since = System.currentTimeMillis(), pings = pings(mc);
            UseBlockCallback.EVENT.invoker().interact(mc.field_1724, mc.field_1687, class_1268.field_5808,
                    new class_3965(new class_243(10.5, 64.5, -3.5), class_2350.field_11036, new class_2338(10, 64, -3), false));

            openChest(mc, 42, "Booty Chest", new class_1799(class_1802.field_8802, 1));
            TestGame.tick(mc, 2);
            assertEquals(pings + 1, pings(mc), "one ping");
            List<LootRecord> recs = LootStatsTracker.get().query("overworld", since);
            assertEquals(1, recs.size());
            assertEquals(10, recs.get(0).chestX);
            assertEquals("minecraft:diamond_sword", recs.get(0).items.get(0).id);
            backend.awaitPosts(1);
            assertTrue(backend.posts.get(0).contains("\"type\":\"loot_record\""), backend.posts.toString());

            mc.field_1724.method_3137();
            openChest(mc, 42, "Booty Chest", new class_1799(class_1802.field_8802, 1));
            TestGame.tick(mc, 2);
            assertEquals(pings + 1, pings(mc), "same sync id: no second ping");
            assertEquals(1, LootStatsTracker.get().query("overworld", since).size(), "nor a second record");
        } finally {
            mc.field_1724.method_3137();
            cfg.communityEndpointUrl = "";
            cfg.communityToken = "";
        }
    }
}
