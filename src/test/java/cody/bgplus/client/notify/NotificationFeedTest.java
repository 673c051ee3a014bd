package cody.bgplus.client.notify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.LoopbackBackend;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Version line, update banner and the news screen, fed by /news/feed.json on the team server. */
class NotificationFeedTest {
    static final String FEED = "{\"latestVersion\":\"1.2.0\",\"entries\":[{\"version\":\"1.2.0\","
            + "\"title\":\"Bigger maps\",\"lines\":[\"Zoom further out.\"]}]}";

    @BeforeAll
    static void registerOnce() {
        TestGame.client();
        NotificationFeed.register();
    }

    /** Joins with the feed on (server at {@code lb}) or off, and waits for the fetch when on. */
    static void join(class_310 mc, LoopbackBackend lb) throws InterruptedException {
        ModConfig cfg = TestGame.config();
        cfg.notificationsEnabled = lb != null;
        if (lb != null) cfg.mapServerUrl = lb.base();
        int asked = lb == null ? 0 : feedQueries(lb) + 1;
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.method_1562(), new PacketSender() {}, mc);
        for (int i = 0; lb != null && i < 250 && feedQueries(lb) < asked; i++) Thread.sleep(20);
        // The reply is parsed on the fetch thread, then handed to the client thread.
        for (int i = 0; i < 10; i++) { Thread.sleep(20); TestGame.tick(mc, 1); }
    }

    static int feedQueries(LoopbackBackend lb) {
        return (int) lb.queries.stream().filter(q -> q.startsWith("/news/feed.json")).count();
    }

    static List<String> banners(class_310 mc) {
        return TestGame.chat(mc).stream().filter(l -> l.contains("Update available")).toList();
    }

    @Test
    void versionLineUpToDateWithoutFeed() throws Exception {
        class_310 mc = TestGame.client();
        join(mc, null);
        assertEquals("1.0.0", NotificationFeed.currentVersion());
        assertEquals("1.0.0", NotificationFeed.latestVersion());
        assertFalse(NotificationFeed.updateAvailable());
    }

    @Test
    void bannerOncePerVersion() throws Exception {
        class_310 mc = TestGame.client();
        TestGame.config().lastSeenNotificationVersion = "";
        int before = banners(mc).size();
        try (LoopbackBackend lb = new LoopbackBackend(p -> p.startsWith("/news/") ? FEED : "{}")) {
            join(mc, lb);
            assertTrue(NotificationFeed.updateAvailable());
            assertEquals("1.2.0", NotificationFeed.latestVersion());
            assertEquals("1.2.0", TestGame.config().lastSeenNotificationVersion);
            join(mc, lb);
        }
        assertEquals(before + 1, banners(mc).size(), "one banner for 1.2.0");
        assertTrue(banners(mc).get(banners(mc).size() - 1).contains("v1.2.0"));
    }

    @Test
    void newsShowsFeedElseBundledChangelog() throws Exception {
        class_310 mc = TestGame.client();
        try (LoopbackBackend lb = new LoopbackBackend(p -> p.startsWith("/news/") ? FEED : "{}")) {
            join(mc, lb);
        }
        mc.method_1507(new NewsScreen());
        List<String> texts = drawn(mc);
        assertTrue(texts.contains("Installed: v1.0.0  Latest: v1.2.0"), texts.toString());
        assertTrue(texts.contains("v1.2.0 Bigger maps") && texts.contains("• Zoom further out."), texts.toString());

        join(mc, null);
        texts = drawn(mc);
        assertTrue(texts.contains("Installed: v1.0.0  (up to date)"), texts.toString());
        assertTrue(texts.contains("v1.0.0 First release"), texts.toString());
        mc.method_1507(null);
    }

    static List<String> drawn(class_310 mc) {
        class_332 g = new class_332(mc);
        mc.field_1755.method_25394(g, 0, 0, 0);
        return g.drawnTexts().stream().map(class_332.DrawnText::text).toList();
    }
}
