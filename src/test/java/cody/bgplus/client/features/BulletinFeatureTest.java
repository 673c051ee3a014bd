package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.LoopbackBackend;
import cody.bgplus.client.PartyTracker;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** On join the bulletins newer than the last one seen are printed once, and the newest id is kept. */
class BulletinFeatureTest {

    @Test
    void joinPrintsOnlyUnseenBulletins() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        try (LoopbackBackend backend = new LoopbackBackend(q -> "{\"bulletins\":["
                + "{\"id\":4,\"author\":\"Admin\",\"message\":\"Event tonight\",\"createdMs\":2},"
                + "{\"id\":3,\"author\":\"Admin\",\"message\":\"Old news\",\"createdMs\":1}]}")) {
            cfg.communityEndpointUrl = backend.url();
            cfg.communityToken = "tok";
            cfg.bulletinBoardEnabled = true;
            cfg.lastSeenBulletinId = 3;
            new BulletinFeature().register();
            int before = TestGame.chat(mc).size();
            ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.method_1562(), new PacketSender() {}, mc);
            for (int i = 0; i < 250 && cfg.lastSeenBulletinId == 3; i++) { Thread.sleep(20); TestGame.tick(mc, 1); }

            List<String> lines = TestGame.chat(mc).subList(before, TestGame.chat(mc).size());
            assertEquals(2, lines.size(), lines.toString());
            assertTrue(lines.get(1).contains("#4") && lines.get(1).contains("Event tonight"), lines.toString());
            assertEquals(4, cfg.lastSeenBulletinId);
        } finally {
            cfg.communityToken = "";
            PartyTracker.refreshDueMs = 0L;  // the JOIN also reached the party roster read
        }
    }
}
