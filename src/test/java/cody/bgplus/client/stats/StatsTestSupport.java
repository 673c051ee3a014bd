package cody.bgplus.client.stats;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/** Shared set-up for the stats tests: the registered config and empty tracker files. */
final class StatsTestSupport {
    private StatsTestSupport() {}

    /** The mod's config, online, with no backend and the supply-drop defaults. */
    static ModConfig config() {
        ModConfig cfg = TestGame.config();
        // With endpoint and token empty, nothing is sent anywhere.
        cfg.communityEndpointUrl = "";
        cfg.communityToken = "";
        cfg.communityUsername = "Me";
        cfg.supplyDropTrackerEnabled = true;
        cfg.supplyDropMatchRadius = 16;
        return cfg;
    }

    /**
     * Tracker files live in the bgplus folder under the game directory.
     */
    static Path gameFile(String name) {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve(name);
    }

    /** Deletes the three tracker files and reloads the trackers from nothing. */
    static void emptyTrackers() throws Exception {
        Files.deleteIfExists(gameFile("fishing-log.json"));
        Files.deleteIfExists(gameFile("loot-records.json"));
        Files.deleteIfExists(gameFile("supply-drops.json"));
        // Reloading after the deletes brings in-memory state down to empty as well.
        FishingTracker.get().load();
        LootStatsTracker.get().load();
        SupplyDropTracker.get().load();
    }
}
