/*
 * Tests the version line, the once-per-version update banner and the news screen against
 * news/feed.json served from a temporary folder by the test servers. The join helper writes a feed
 * announcing 1.2.0 and first joins with notifications off. When the feed is wanted, it turns
 * notifications on, joins again and waits until NotificationFeed reports an update. The tests then
 * read printed chat and screen text, where the installed version is 1.0.0.
 */
package cody.bgplus.client.notify;

import static cody.bgplus.client.TestGame.flipSetting;
import static cody.bgplus.client.TestGame.run;
import static cody.bgplus.client.TestGame.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;

import host.ClientHost;
import servers.Servers;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Version line, update banner and the news screen, fed by news/feed.json on the map server, as the mod starts them. */
class NotificationFeedTest {
    static Path root;
    static Servers servers;
    static ClientHost host;

    @BeforeAll
    static void start() throws Exception {
        // The folder is served by Servers, so writing news/feed.json here changes what the client
        // fetches on its next join.
        root = Files.createTempDirectory("bgplus-news");
        Files.createDirectories(root.resolve("news"));
        servers = Servers.start(root);
        host = TestGame.started(servers);
    }

    @AfterAll
    static void stop() {
        servers.close();
    }

    /** Joins with the feed on (serving 1.2.0) or off; when on, first off (no feed) so the wait sees this fetch. */
    static void join(boolean on) throws Exception {
        Files.writeString(root.resolve("news/feed.json"), "{\"latestVersion\":\"1.2.0\",\"entries\":[{\"version\":\"1.2.0\","
                + "\"title\":\"Bigger maps\",\"lines\":[\"Zoom further out.\"]}]}");
        TestGame.config().notificationsEnabled = false;
        host.join("127.0.0.1:25565");
        TestGame.config().notificationsEnabled = on;
        if (on) host.join("127.0.0.1:25565");
        // The feed is fetched in the background, so the wait keeps assertions from running before
        // the update is known.
        if (on) until(NotificationFeed::updateAvailable);
    }

    static long banners() {
        // Counts matching lines across everything printed so far, so a test compares the count
        // against one taken before its joins.
        return TestGame.printed().lines().filter(l -> l.startsWith("[chat] [Blockgame+] Update available: v1.2.0")).count();
    }

    @Test
    void versionLine() throws Exception {
        join(false);
        assertTrue(run("/bgplus version").contains("[chat] [Blockgame+] v1.0.0 - up to date"), TestGame.printed());
        join(true);
        assertTrue(run("/bgplus version").contains("[chat] [Blockgame+] v1.0.0 - update available: v1.2.0 (/bgplus news)"));
    }

    @Test
    void bannerOncePerVersion() throws Exception {
        // Clearing the last seen version lets this test's first join show the banner.
        TestGame.config().lastSeenNotificationVersion = "";
        long before = banners();
        join(true);
        join(true);
        // Two joins give one more banner, because the first stores 1.2.0 as seen and the second
        // join skips it. The stored value is checked in bgplus.json below.
        assertEquals(before + 1, banners(), TestGame.printed());
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("bgplus.json"))
                .contains("\"lastSeenNotificationVersion\": \"1.2.0\""));
    }

    @Test
    void newsShowsFeedElseBundledChangelog() throws Exception {
        join(true);
        String shown = run("/bgplus news");
        assertTrue(shown.contains("[screen NewsScreen] What's New | Installed: v1.0.0  Latest: v1.2.0 | v1.2.0 Bigger maps | • Zoom further out."), shown);
        host.run("press escape");
        // The feed was left on by join(true), so flipping the setting turns it off; the next join
        // fetches nothing and the news key falls back to the bundled changelog.
        flipSetting("What's New feed + update check");
        host.join("127.0.0.1:25565");
        shown = run("key key.bgplus.open_news");
        assertTrue(shown.contains("Installed: v1.0.0  (up to date) | v1.0.0 First release"), shown);
        host.run("press escape");
    }
}
