package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cody.bgplus.client.LoopbackBackend;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** A skill level-up line's level is uploaded as player stats, at most once a minute. */
class LeaderboardFeatureTest {

    @Test
    void skillLevelUploadedOnce() throws Exception {
        ModConfig cfg = TestGame.config();
        try (LoopbackBackend backend = new LoopbackBackend(body -> "{\"success\":true}")) {
            cfg.communityEndpointUrl = backend.url();
            cfg.communityToken = "tok";
            // What ChatInterceptMixin:295 runs for "You are now level 12 in Mining!".
            LeaderboardFeature.noteSkillLevel("Mining", 12);
            backend.awaitPosts(1);
            JsonObject body = JsonParser.parseString(backend.posts.get(0)).getAsJsonObject();
            assertEquals("player_stats", body.get("type").getAsString());
            JsonObject skill = body.getAsJsonObject("data").getAsJsonArray("skills").get(0).getAsJsonObject();
            assertEquals("Mining", skill.get("name").getAsString());
            assertEquals(12, skill.get("level").getAsInt());

            LeaderboardFeature.noteSkillLevel("Mining", 13);
            Thread.sleep(300);
            assertEquals(1, backend.posts.size(), "within the minute the change waits");
        } finally {
            cfg.communityEndpointUrl = "";
            cfg.communityToken = "";
        }
    }
}
