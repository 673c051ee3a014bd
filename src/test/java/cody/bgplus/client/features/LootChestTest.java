/*
 * Starts the client with loopback servers inside the test, so the try-with-resources closes them
 * at the end. It adds the held item to the loot watch list with a key, uses a block to mark where
 * the chest is, then has the server open a "Booty Chest" holding that item. It checks for one ping
 * sound, one local loot record at the used block, the session count, and one upload to the
 * community server. Reopening with the same sync id must add neither a ping nor a record.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.LootRecord;
import cody.bgplus.client.stats.LootStatsTracker;

import host.ClientHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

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

import servers.Servers;

/** Loot ping watch list from the held item (key); a "Booty" chest holding a watched item pings, is recorded and uploaded once. */
class LootChestTest {

    private static final String PING = "minecraft:entity.experience_orb.pickup";

    private static long pings(class_310 mc) {
        // Counts the ping sounds played so far, matched by id.
        return mc.method_1483().played().stream().filter(p -> p.id().toString().equals(PING)).count();
    }

    /** The server opens chest {@code syncId} titled {@code title}, then sends its contents. */
    private static void openChest(class_310 mc, int syncId, String title, class_1799 first) {
        mc.method_1562().method_17587(new class_3944(syncId, class_3917.field_17326, class_2561.method_43470(title)));
        List<class_1799> stacks = new ArrayList<>(Collections.nCopies(27 + 36, class_1799.field_8037));
        stacks.set(4, first);
        mc.method_1562().method_11153(new class_2649(syncId, 1, stacks, class_1799.field_8037));
    }

    /**
     * Fetches the community data with the current token and returns its chest count; waits at most
     * 5 s.
     */
    private static int communityChests(ModConfig cfg) throws Exception {
        CompletableFuture<CommunityClient.CommunityData> d = new CompletableFuture<>();
        CommunityClient.fetchCommunityData(cfg.communityEndpointUrl, cfg.communityToken, d::complete);
        return d.get(5, TimeUnit.SECONDS).lootSummary().chestCount();
    }

    @Test
    void heldItemThenBootyChestPingsRecordsAndUploadsOnce() throws Exception {
        try (Servers servers = Servers.start(Path.of("target"))) {
            ClientHost host = TestGame.started(servers);
            class_310 mc = class_310.method_1551();
            ModConfig cfg = ModConfig.get();
            // A fresh list so the exact contents can be asserted.
            cfg.watchedItems = new ArrayList<>();
            mc.field_1724.method_5673(class_1304.field_6173, new class_1799(class_1802.field_8802));
            // Pressed twice, yet the list holds the id once: a duplicate is not added.
            host.run("key key.bgplus.add_loot_ping_item");
            host.run("key key.bgplus.add_loot_ping_item");
            assertEquals(List.of("minecraft:diamond_sword"), cfg.watchedItems);
            assertTrue(TestGame.printed().contains("[action bar] [Blockgame+] Added minecraft:diamond_sword to the loot ping list."));

            cfg.communityToken = TestGame.register(cfg.communityEndpointUrl, "Tester");
            // since bounds the record query to this test; pings is the baseline count.
            long since = System.currentTimeMillis(), pings = pings(mc);
            // Uses the block at 10, 64, -3; the record's chestX of 10 comes from this position.
            mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808,
                    new class_3965(new class_243(10.5, 64.5, -3.5), class_2350.field_11036, new class_2338(10, 64, -3), false));
            openChest(mc, 42, "Booty Chest", new class_1799(class_1802.field_8802, 1));
            // Two ticks let the client handle the opened chest and its contents.
            host.run("tick 2");
            assertEquals(pings + 1, pings(mc), "one ping");
            List<LootRecord> recs = LootStatsTracker.get().query("overworld", since);
            assertEquals(1, recs.size());
            assertEquals(10, recs.get(0).chestX);
            assertEquals("minecraft:diamond_sword", recs.get(0).items.get(0).id);
            host.run("press escape");
            host.run("/bgplus session");
            assertTrue(TestGame.printed().contains("[chat] Chests opened: 1"), TestGame.printed());
            // Polls up to 50 times, 100 ms apart, until the upload shows up on the server.
            for (int i = 0; i < 50 && communityChests(cfg) == 0; i++) Thread.sleep(100);
            assertEquals(1, communityChests(cfg), "uploaded as a loot_record");

            // Same sync id 42 as the first chest, so it counts as the chest already handled.
            openChest(mc, 42, "Booty Chest", new class_1799(class_1802.field_8802, 1));
            host.run("tick 2");
            assertEquals(pings + 1, pings(mc), "same sync id: no second ping");
            assertEquals(1, LootStatsTracker.get().query("overworld", since).size(), "nor a second record");
        }
    }
}
