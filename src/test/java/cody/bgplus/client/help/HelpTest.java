package cody.bgplus.client.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.gui.GuideButton;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The guide, its "? Guide" links, server pages and media, the setup tour and the first-run prompt. */
class HelpTest {
    static final List<String> IDS = List.of("party-hud", "npc-shop", "rune-vault", "rune-shops",
            "character-profile", "talents", "map-overview");
    /** Where HelpScreen draws the open page's title. */
    static final int PAGE_X = 140;

    @BeforeAll
    static void registerOnce() {
        TestGame.client();
        HelpSync.register();
        FirstRunPrompt.register();
    }

    static List<class_332.DrawnText> draw(class_310 mc) {
        class_332 g = new class_332(mc);
        mc.field_1755.method_25394(g, 0, 0, 0);
        return g.drawnTexts();
    }

    static String pageTitle(class_310 mc) {
        return draw(mc).stream().filter(t -> t.x() == PAGE_X).findFirst().orElseThrow().text();
    }

    static void press(class_310 mc, String label) {
        mc.field_1755.method_25396().stream().filter(c -> c instanceof class_4185 b
                && b.method_25369().getString().replaceAll("§.", "").equals(label))
                .map(c -> (class_4185) c).findFirst().orElseThrow(() -> new AssertionError("no " + label)).method_25306();
    }

    static void join(class_310 mc) {
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.method_1562(), new PacketSender() {}, mc);
    }

    @Test
    void guideListsEveryPage() {
        class_310 mc = TestGame.client();
        mc.method_1507(new HelpScreen());
        List<String> texts = draw(mc).stream().map(class_332.DrawnText::text).toList();
        for (String id : IDS) assertTrue(texts.contains(HelpContent.get(id).title), id + " listed: " + texts);
        assertEquals("Pick a page on the left.", pageTitle(mc));
        press(mc, HelpContent.get("talents").title);
        assertEquals(HelpContent.get("talents").title, pageTitle(mc));
        mc.method_1507(null);
    }

    @Test
    void guideLinksOpenTheirPageAndReturn() {
        class_310 mc = TestGame.client();
        class_437 owner = new class_437(class_2561.method_43470("Owner")) {};
        for (String id : IDS) {
            mc.method_1507(owner);
            GuideButton.create(owner, id, 0, 0).method_25306();
            assertEquals(HelpContent.get(id).title, pageTitle(mc), id);
            mc.field_1755.method_25404(256, 0, 0);
            assertSame(owner, mc.field_1755, "Esc returns from " + id);
        }
        mc.method_1507(new HelpScreen(owner, "no-such-page"));
        assertEquals("Pick a page on the left.", pageTitle(mc));
        mc.method_1507(null);
    }

    @Test
    void serverEntryReplacesPageAndMediaLoads() throws Exception {
        class_310 mc = TestGame.client();
        List<String> media = new CopyOnWriteArrayList<>();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/help/manifest", ex -> reply(ex, ("{\"entries\":[{\"id\":\"party-hud\",\"title\":\"Party (server)\","
                + "\"body\":\"From the server.\",\"media\":\"party.png\"},{\"id\":\"extra\",\"title\":\"Extra\",\"body\":\"x\"}],"
                + "\"media\":{\"party.png\":3}}").getBytes(StandardCharsets.UTF_8)));
        server.createContext("/help/media/", ex -> { media.add(ex.getRequestURI().toString()); reply(ex, png.toByteArray()); });
        server.start();
        try {
            TestGame.config().helpServerEnabled = true;
            TestGame.config().mapServerUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            join(mc);
            for (int i = 0; i < 250 && HelpContent.get("extra") == null; i++) Thread.sleep(20);
            assertEquals("Party (server)", HelpContent.get("party-hud").title);
            assertNotNull(HelpContent.get("npc-shop"), "bundled pages stay");

            mc.method_1507(new HelpScreen(null, "party-hud"));
            class_2960 tex = class_2960.method_60655("bgplus", "help/party.png");
            for (int i = 0; i < 250 && mc.method_1531().registered(tex) == null; i++) { draw(mc); TestGame.tick(mc, 1); Thread.sleep(20); }
            assertNotNull(mc.method_1531().registered(tex));
            assertEquals(List.of("/help/media/party.png?v=3"), media);
            assertNotNull(HelpMedia.image("party.png"));

            TestGame.config().helpServerEnabled = false;
            join(mc);
            assertNull(HelpMedia.image("party.png"), "server media dropped when off");
        } finally {
            server.stop(0);
            HelpContent.applyServerEntries(List.of());
            mc.method_1507(null);
        }
    }

    private static void reply(com.sun.net.httpserver.HttpExchange ex, byte[] body) throws java.io.IOException {
        ex.sendResponseHeaders(200, body.length);
        try (var os = ex.getResponseBody()) { os.write(body); }
    }

    @Test
    void setupTourStepsThroughAndOpensItsPage() {
        class_310 mc = TestGame.client();
        HelpTour tour = HelpTours.get("first-setup");
        assertNull(HelpTours.get("nope"));
        TourOverlay overlay = new TourOverlay(null, tour);
        mc.method_1507(overlay);
        List<String> titles = List.of("Settings", "Community", "HUD layout", "Map");
        for (int i = 0; i < titles.size(); i++) {
            String title = titles.get(i);
            assertTrue(draw(mc).stream().anyMatch(t -> t.text().equals(title)), title);
            if (i < titles.size() - 1) press(mc, "Next");
        }
        press(mc, "Open page");
        assertEquals(HelpContent.get("map-overview").title, pageTitle(mc));
        mc.field_1755.method_25404(256, 0, 0);
        assertSame(overlay, mc.field_1755, "the page returns to the tour");
        press(mc, "Back");
        assertTrue(draw(mc).stream().anyMatch(t -> t.text().equals("HUD layout")));
        press(mc, "Next");
        press(mc, "Done");
        assertNull(mc.field_1755);
    }

    @Test
    void firstRunPromptShowsOnce() throws Exception {
        class_310 mc = TestGame.client();
        TestGame.config().setupPromptShown = false;
        TestGame.config().helpServerEnabled = false;
        int before = prompts(mc).size();
        join(mc);
        join(mc);
        List<class_2561> shown = prompts(mc);
        assertEquals(before + 1, shown.size(), "shown once");
        class_2561 link = shown.get(shown.size() - 1).method_10855().get(0);
        assertEquals(class_2583.field_24360.method_10958(
                new class_2558(class_2558.class_2559.field_11745, "/bgplus guide setup")), link.method_10866());
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("bgplus.json"))
                .contains("\"setupPromptShown\": true"));
    }

    private static List<class_2561> prompts(class_310 mc) {
        return mc.field_1705.method_1743().messages().stream().map(l -> l.content())
                .filter(t -> t.getString().contains("setup tour")).toList();
    }
}
