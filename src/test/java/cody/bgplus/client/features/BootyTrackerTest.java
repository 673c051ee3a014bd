package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.LoopbackBackend;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.LootStatsTracker;

import java.nio.file.Files;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1707;
import net.minecraft.class_2248;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.class_476;
import net.minecraft.class_7923;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Booty Tracker: looted chests, community merge, widget, export/import, prune, clear, looted-open. */
class BootyTrackerTest {

    private static class_2248 chest, barrel;

    @BeforeAll
    static void registerFeatures() {
        TestGame.client();
        new BootyTrackerFeature().register();
        new BootyHudFeature().register();
        class_2960 c = class_2960.method_60656("chest"), b = class_2960.method_60656("barrel");
        chest = class_7923.field_41175.method_10250(c) ? class_7923.field_41175.method_63535(c)
                : class_2378.method_10230(class_7923.field_41175, c, new class_2281(c));
        barrel = class_7923.field_41175.method_10250(b) ? class_7923.field_41175.method_63535(b)
                : class_2378.method_10230(class_7923.field_41175, b, new class_2248(b, false, false) {
                    @Override protected class_2680 createDefaultState() {
                        return super.createDefaultState().method_11657(class_2741.field_12537, false);
                    }
                });
    }

    @BeforeEach
    void reset() {
        ModConfig cfg = TestGame.config();
        cfg.bootyTrackerEnabled = true;
        cfg.bootyShowLootedOpen = true;
        cfg.clusterRadius = 16;
        cfg.lootChestName = "Booty";
        BootyStateManager.get().clearChests();
    }

    private static void openAfterClick(class_310 mc, class_2338 pos, String title) {
        mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808,
                new class_3965(class_243.method_24953(pos), class_2350.field_11036, pos, false));
        var inv = mc.field_1724.method_31548();
        mc.method_1507(new class_476(class_1707.method_19248(1, inv), inv, class_2561.method_43470(title)));
        mc.method_1507(null);
    }

    @Test
    void bootyTitledContainerAfterRightClickIsStoredLooted() throws Exception {
        class_310 mc = TestGame.client();
        class_2338 pos = new class_2338(3, 64, 3), other = new class_2338(6, 64, 3);
        mc.field_1687.method_8501(pos, chest.method_9564());
        mc.field_1687.method_8501(other, chest.method_9564());
        openAfterClick(mc, pos, "§6Booty Chest");
        openAfterClick(mc, other, "Chest");
        assertTrue(BootyStateManager.get().isLooted("overworld", 3, 64, 3));
        assertFalse(BootyStateManager.get().isLooted("overworld", 6, 64, 3), "title without the loot chest name");
        String saved = Files.readString(FabricLoader.getInstance().getGameDir().resolve("bgplus/booty-state.json"));
        assertTrue(saved.contains("\"dim\": \"overworld\"") && saved.contains("\"timeMs\""), saved);
    }

    @Test
    void communityChestsMergeUnlootedSkippingOnesNearOwn() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        String answer = "{\"bootyWaypoints\":[{\"x\":100,\"y\":64,\"z\":100,\"structureName\":\"Tower\",\"submittedBy\":\"Ann\"},"
                + "{\"x\":5,\"y\":64,\"z\":5}]}";
        try (LoopbackBackend backend = new LoopbackBackend(q -> q.contains("type=booty") ? answer : "{}")) {
            cfg.communityEndpointUrl = backend.url();
            cfg.communityToken = "tok";
            cfg.bootyCommunitySync = true;
            BootyStateManager.get().markLooted("resource", 0, 64, 0);
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.method_1562(), new PacketSender() {}, mc);
            List<BootyStateManager.Cluster> clusters = List.of();
            for (long end = System.currentTimeMillis() + 5000; clusters.size() < 2 && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                TestGame.tick(mc, 1);
                clusters = BootyStateManager.get().clusters("resource");
            }
            assertEquals(2, clusters.size(), "the one at 5,5 lies within 16 of the own chest");
            BootyStateManager.Cluster shared = clusters.get(1);
            assertEquals(100, shared.x);
            assertFalse(shared.looted);
        } finally {
            cfg.communityToken = "";
        }
    }

    @Test
    void widgetCountsChestsAndClusters() {
        class_310 mc = TestGame.client();
        BootyStateManager.get().markLooted("resource", 0, 64, 0);
        BootyStateManager.get().markLooted("resource", 4, 64, 0);
        BootyStateManager.get().markLooted("resource", 200, 64, 0);
        class_332 g = new class_332(mc);
        mc.field_1705.method_1753(g, mc.method_61966());
        List<String> texts = g.drawnTexts().stream().map(t -> t.text().replaceAll("§.", "")).toList();
        assertTrue(texts.contains("Chests: 3") && texts.contains("Structures: 2"), texts.toString());
    }

    @Test
    void exportThenImportSkipsKnownAndFailsOnMissingFile() throws Exception {
        class_310 mc = TestGame.client();
        BootyStateManager mgr = BootyStateManager.get();
        mgr.markLooted("resource", 10, 64, 10);
        String name = BootyTrackerFeature.handleExportCommand(mc);
        String json = Files.readString(FabricLoader.getInstance().getGameDir().resolve("bgplus/exports").resolve(name));
        assertTrue(name.matches("booty_\\d{8}-\\d{6}\\.json") && json.contains("\"version\": 1") && json.contains("\"x\": 10"), json);
        assertEquals(name, mgr.newestExportFilename());
        mgr.clearChests();
        assertEquals(1, BootyTrackerFeature.handleImportCommand(mc, name));
        assertEquals(0, BootyTrackerFeature.handleImportCommand(mc, name), "within the radius of a stored chest");
        assertEquals(-1, BootyTrackerFeature.handleImportCommand(mc, "booty_missing.json"));
    }

    @Test
    void pruneDropsResourceChestsFromBeforeTheCycleStart() {
        BootyStateManager mgr = BootyStateManager.get();
        mgr.markLooted("resource", 0, 64, 0);
        mgr.markLooted("overworld", 0, 64, 0);
        try {
            LootStatsTracker.setServerCycleStartMs(System.currentTimeMillis() + 1000);
            assertEquals(1, mgr.pruneOldCycle());
            assertTrue(mgr.clusters("resource").isEmpty());
            assertEquals(1, mgr.clusters("overworld").size());
        } finally {
            LootStatsTracker.setServerCycleStartMs(0);
        }
    }

    @Test
    void mapDeleteAndClearRemoveChests() {
        BootyStateManager mgr = BootyStateManager.get();
        mgr.markLooted("resource", 0, 64, 0);
        mgr.markLooted("resource", 300, 64, 0);
        assertFalse(mgr.removeClusterNear(100, 0));
        assertTrue(mgr.removeClusterNear(10, 0));
        assertEquals(300, mgr.clusters("resource").get(0).x);
        mgr.clearChests();
        assertTrue(mgr.clusters("resource").isEmpty());
    }

    @Test
    void lootedChestShowsOpenAndLootedBarrelIsOpened() {
        class_310 mc = TestGame.client();
        class_2338 chestPos = new class_2338(1, 70, 1), barrelPos = new class_2338(2, 70, 1);
        mc.field_1687.method_8501(barrelPos, barrel.method_9564());
        BootyStateManager.get().markLooted("overworld", 1, 70, 1);
        BootyStateManager.get().markLooted("overworld", 2, 70, 1);
        assertTrue(BootyTrackerFeature.showsOpen(chestPos), "LootedLidMixin returns 1.0 for it");
        TestGame.tick(mc, 1);
        assertTrue(mc.field_1687.method_8320(barrelPos).method_11654(class_2741.field_12537));
        TestGame.config().bootyShowLootedOpen = false;
        assertFalse(BootyTrackerFeature.showsOpen(chestPos));
    }
}
