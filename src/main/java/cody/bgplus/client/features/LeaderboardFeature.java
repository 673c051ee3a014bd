package cody.bgplus.client.features;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/**
 * Player-stats upload for the community leaderboard: class and skill levels from the level-up
 * lines, the balance and the lifetime coins. Sent when a level changes and on join, at most once
 * a minute.
 */
@Environment(EnvType.CLIENT)
public class LeaderboardFeature {

    private static final long MIN_INTERVAL_MS = 60_000L;

    /** 0 until a class level-up line is seen. */
    private static int classLevel = 0;
    private static final Map<String, Integer> skills = new LinkedHashMap<>();
    /** Something changed that has not been uploaded yet. */
    private static boolean dirty = false;
    private static long lastSubmitMs = 0;

    public void register() {
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> dirty |= !ModConfig.get().communityToken.isBlank());
        // A change held back by the one-minute limit goes out here once the minute is over.
        ClientTickEvents.END_CLIENT_TICK.register(mc -> flush());
    }

    public static void noteSkillLevel(String skill, int level) {
        Integer old = skills.put(skill, level);
        if (old != null && old == level) return;
        dirty = true;
        flush();
    }

    public static void noteClassLevel(int level) {
        if (classLevel == level) return;
        classLevel = level;
        dirty = true;
        flush();
    }

    private static void flush() {
        ModConfig cfg = ModConfig.get();
        if (!dirty || cfg.communityToken.isBlank()) return;
        long now = System.currentTimeMillis();
        if (now - lastSubmitMs < MIN_INTERVAL_MS) return;
        dirty = false;
        lastSubmitMs = now;
        List<CommunityClient.SkillLevel> list = new ArrayList<>();
        for (Map.Entry<String, Integer> e : skills.entrySet()) {
            list.add(new CommunityClient.SkillLevel(e.getKey(), e.getValue(), "skill"));
        }
        long coins = (long) Math.max(0f, CoinHudFeature.currentBalance());
        CommunityClient.submitPlayerStats(cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                classLevel, coins, cfg.lifetimeCoinsCollected, list);
    }
}
