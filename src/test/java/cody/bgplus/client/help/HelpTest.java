/*
 * Starts a local Servers instance over a temp directory whose help manifest replaces the bundled
 * party-hud page and adds an extra page with a 4×2 PNG, then drives the guide through a
 * ClientHost. Tests open pages by command, key and the "? Guide" links on other screens, check
 * that Esc goes back to the screen that opened the guide, load server media and drop it when the
 * setting is off, step through the setup tour, and check that the first-run chat prompt appears
 * once and is saved.
 */
package cody.bgplus.client.help;

import static cody.bgplus.client.TestGame.drawn;
import static cody.bgplus.client.TestGame.flipSetting;
import static cody.bgplus.client.TestGame.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.gui.PartyScreen;
import cody.bgplus.client.gui.ProfileScreen;
import cody.bgplus.client.gui.RuneLibraryScreen;
import cody.bgplus.client.gui.ShopScreen;

import host.ClientHost;
import servers.Servers;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The guide, its "? Guide" links, server pages and media, the setup tour and the first-run prompt, as the mod starts them. */
class HelpTest {
    /** Where HelpScreen draws the open page's title. */
    static final int PAGE_X = 140;
    /**
     * Shared by every test and set once in start().
     */
    static Servers servers;
    static ClientHost host;
    static class_310 mc;

    @BeforeAll
    static void start() throws Exception {
        Path root = Files.createTempDirectory("bgplus-help");
        Files.createDirectories(root.resolve("help/media"));
        // party-hud reuses a bundled page id with a new title, so a test can tell the server copy
        // replaced it; extra exists only on the server.
        Files.writeString(root.resolve("help/manifest.json"), "{\"entries\":[{\"id\":\"party-hud\",\"title\":\"Party (server)\","
                + "\"body\":\"From the server.\",\"media\":\"party.png\"},{\"id\":\"extra\",\"title\":\"Extra\",\"body\":\"x\"}],"
                + "\"media\":{\"party.png\":3}}");
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", root.resolve("help/media/party.png").toFile());
        servers = Servers.start(root);
        host = TestGame.started(servers);
        mc = class_310.method_1551();
        // Waits for the server-only page, the sign that the manifest has been fetched and merged.
        until(() -> HelpContent.get("extra") != null);
    }

    @AfterAll
    static void stop() {
        servers.close();
    }

    static String pageTitle() {
        // The first text drawn at PAGE_X; orElseThrow fails when nothing was drawn there.
        return drawn().stream().filter(t -> t.x() == PAGE_X).findFirst().orElseThrow().text();
    }

    /** Clicks the open screen where it drew {@code label}, through the host. */
    static void click(String label) {
        // Takes the first text equal to label and clicks one pixel inside its top-left corner; the
        // error lists all drawn texts to show what was there.
        class_332.DrawnText t = drawn().stream().filter(d -> d.text().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no " + label + " in " + drawn()));
        host.run("click " + (t.x() + 1) + " " + (t.y() + 1));
    }

    @Test
    void guideByCommandAndKeyListsEveryPage() {
        host.run("/bgplus guide");
        assertTrue(mc.field_1755 instanceof HelpScreen);
        List<String> texts = drawn().stream().map(class_332.DrawnText::text).toList();
        for (HelpEntry e : HelpContent.pages()) assertTrue(texts.contains(e.title), e.id + " listed: " + texts);
        assertEquals("Pick a page on the left.", pageTitle());
        click(HelpContent.get("talents").title);
        assertEquals(HelpContent.get("talents").title, pageTitle());
        host.run("press escape");
        assertNull(mc.field_1755);
        host.run("key key.bgplus.open_help");
        assertTrue(mc.field_1755 instanceof HelpScreen);
        host.run("press escape");
    }

    @Test
    void guideLinksOpenTheirPageAndReturn() {
        RuneLibraryScreen shops = new RuneLibraryScreen(null, List.of(), "");
        shops.setShop(new RuneLibraryScreen.ShopMode("ABC"));
        // Each pair is a screen with a "? Guide" link and the page id that link must open; shops
        // is a RuneLibraryScreen in shop mode, which links to rune-shops instead of rune-vault.
        List<Object[]> owners = List.of(new Object[]{new PartyScreen(), "party-hud"}, new Object[]{new ShopScreen(), "npc-shop"},
                new Object[]{new RuneLibraryScreen(null, List.of(), ""), "rune-vault"}, new Object[]{shops, "rune-shops"},
                new Object[]{new ProfileScreen(), "character-profile"});
        // GUI scale 1: at the default 427 px the profile tab strip runs under its Guide link.
        mc.field_1690.field_1868.method_41748(1);
        // Applies the new GUI scale; the same pair of calls at the end sets the option back to 0.
        mc.method_15993();
        for (Object[] o : owners) {
            mc.method_1507((class_437) o[0]);
            host.run("tick 1");
            click("? Guide");
            assertEquals(HelpContent.get((String) o[1]).title, pageTitle(), (String) o[1]);
            host.run("press escape");
            // assertSame: Esc must bring back the very screen object, not a new one of its type.
            assertSame(o[0], mc.field_1755, "Esc returns from " + o[1]);
        }
        mc.method_1507(null);
        host.run("key key.bgplus.open_map");
        class_437 map = mc.field_1755;
        click("? Guide");
        assertEquals(HelpContent.get("map-overview").title, pageTitle());
        host.run("press escape");
        assertSame(map, mc.field_1755);
        // An unknown page id falls back to the hint rather than failing.
        mc.method_1507(new HelpScreen(map, "no-such-page"));
        assertEquals("Pick a page on the left.", pageTitle());
        mc.method_1507(null);
        mc.field_1690.field_1868.method_41748(0);
        mc.method_15993();
    }

    @Test
    void serverEntryReplacesPageAndMediaLoads() {
        assertEquals("Party (server)", HelpContent.get("party-hud").title);
        assertNotNull(HelpContent.get("npc-shop"), "bundled pages stay");
        mc.method_1507(new HelpScreen(null, "party-hud"));
        class_2960 tex = class_2960.method_60655("bgplus", "help/party.png");
        // The image loads asynchronously, so the test waits until its texture id is registered.
        until(() -> mc.method_1531().registered(tex) != null);
        assertNotNull(HelpMedia.image("party.png"));
        mc.method_1507(null);

        // Turns server content off through the settings screen; the next join drops the server's
        // media, and flipping again restores the setting for later tests.
        flipSetting("Fetch guide content from server");
        assertFalse(TestGame.config().helpServerEnabled);
        host.join("127.0.0.1:25565");
        assertNull(HelpMedia.image("party.png"), "server media dropped when off");
        flipSetting("Fetch guide content from server");
    }

    @Test
    void setupTourStepsThroughAndOpensItsPage() {
        assertNull(HelpTours.get("nope"));
        host.run("/bgplus guide setup");
        class_437 tour = mc.field_1755;
        assertTrue(tour instanceof TourOverlay);
        List<String> titles = List.of("Settings", "Community", "HUD layout", "Map");
        // Checks each step's title and clicks Next on all but the last, so the loop ends on Map.
        for (int i = 0; i < titles.size(); i++) {
            String title = titles.get(i);
            assertTrue(drawn().stream().anyMatch(t -> t.text().equals(title)), title);
            if (i < titles.size() - 1) click("Next");
        }
        // Map's Open page shows map-overview, and Esc must return to the same tour object.
        click("Open page");
        assertEquals(HelpContent.get("map-overview").title, pageTitle());
        host.run("press escape");
        assertSame(tour, mc.field_1755, "the page returns to the tour");
        // Back from Map shows HUD layout; Next then Done closes the tour.
        click("Back");
        assertTrue(drawn().stream().anyMatch(t -> t.text().equals("HUD layout")));
        click("Next");
        click("Done");
        assertNull(mc.field_1755);
    }

    @Test
    void firstRunPromptShowsOnce() throws Exception {
        // Clears the flag so the prompt is due; counting from before tolerates prompts left in
        // chat by earlier joins.
        TestGame.config().setupPromptShown = false;
        int before = prompts().size();
        host.join("127.0.0.1:25565");
        host.join("127.0.0.1:25565");
        List<class_2561> shown = prompts();
        assertEquals(before + 1, shown.size(), "shown once");
        // The prompt's first sibling is the link; its style must equal field_24360 with a click
        // event that carries /bgplus guide setup.
        class_2561 link = shown.get(shown.size() - 1).method_10855().get(0);
        assertEquals(class_2583.field_24360.method_10958(
                new class_2558(class_2558.class_2559.field_11745, "/bgplus guide setup")), link.method_10866());
        // The flag is also written to bgplus.json, so the prompt stays off after a restart.
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("bgplus.json"))
                .contains("\"setupPromptShown\": true"));
    }

    private static List<class_2561> prompts() {
        // Chat lines whose text contains "setup tour"; the count grows by one per prompt shown.
        return mc.field_1705.method_1743().messages().stream().map(l -> l.content())
                .filter(t -> t.getString().contains("setup tour")).toList();
    }
}
