/*
 * Runs the party features on a started client against loopback servers, with two community
 * accounts, the second joining the relay as a peer. The tests are ordered and share party state.
 * The first opens the party menu and sets, then clears, a glow colour. The second leaves the
 * party, then has a peer report status, a member join a second before a silent roster read, and
 * health alerts play. The third sends a block ping to the peer and clears it.
 */
package cody.bgplus.client.features;

import static cody.bgplus.client.TestGame.handler;
import static cody.bgplus.client.TestGame.item;
import static cody.bgplus.client.TestGame.press;
import static cody.bgplus.client.TestGame.run;
import static cody.bgplus.client.TestGame.serverLine;
import static cody.bgplus.client.TestGame.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.PartyTracker;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.community.PartyRelayClient;
import cody.bgplus.client.community.RelayClientsTest.Peer;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.PartyScreen;
import cody.bgplus.client.mixin.PartyContainerMixin;

import com.mojang.authlib.GameProfile;

import host.ClientHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_638;
import net.minecraft.class_742;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import servers.Servers;

/** Party HUD, glow and pings as the started mod runs them, against the loopback relay. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PartyFeatureTest {
    /**
     * Temporary root for the servers' files, shared by the whole class.
     */
    @TempDir static Path root;
    static Servers servers;
    static ClientHost host;
    static class_310 mc;
    /**
     * Token of the second account, which the tests use to join the relay as a peer.
     */
    static String steveToken;

    @BeforeAll
    static void start() throws Exception {
        servers = Servers.start(root);
        host = TestGame.started(servers);
        mc = class_310.method_1551();
        ModConfig cfg = ModConfig.get();
        cfg.communityUsername = "Tester";
        // The local account is created first; the second account is created with the first one's
        // token.
        cfg.communityToken = TestGame.account(servers, "", "Tester");
        steveToken = TestGame.account(servers, cfg.communityToken, "Steve");
    }

    /** The server opens the party grid (id 5): each packet goes through PartyContainerMixin; true if it hid them. */
    private static boolean partyMenu() throws Exception {
        // Four items: the chief, two members and a leave button.
        List<class_1799> grid = List.of(item(class_1802.field_8575, "[Chief] Tester", "Created this party"),
                item(class_1802.field_8575, "[Member] Steve"), item(class_1802.field_8575, "[Member] Alex"), item(class_1802.field_8106, "Leave Party"));
        boolean open = handler(PartyContainerMixin.class, "bgplus$onPartyOpenScreen", new class_3944(5, class_3917.field_17326, class_2561.method_43470("Party")));
        // The content handler runs first in this &&, so it is always called; the result is true
        // only when both packets were hidden.
        return handler(PartyContainerMixin.class, "bgplus$onPartyContainerContent", new class_2649(5, 1, grid, class_1799.field_8037)) && open;
    }

    @Test
    @Order(1)
    void glowColourSetAndClearedFromThePartyScreenSwatch() throws Exception {
        // The JOIN asked for a roster read a second on; here the player opens the menu first.
        assertTrue(PartyTracker.refreshDueMs > 0 || PartyTracker.pendingPartyRead, "JOIN asks for a read");
        // Clearing both makes the menu below count as opened by the player, not as a pending read.
        PartyTracker.refreshDueMs = 0L;
        PartyTracker.pendingPartyRead = false;
        assertFalse(partyMenu(), "opened by the player: shown");
        host.run("tick 1");
        assertTrue(mc.field_1755 instanceof PartyScreen && PartyFeature.isGlowTarget("Steve") && !PartyFeature.isGlowTarget("Tester"));
        ModConfig cfg = ModConfig.get();
        // Swatch x is the panel's left edge plus panelW - 10 - 134 + 8. For example, a 480-wide
        // window gives panelW 440, left 20 and x 324.
        int w = mc.method_22683().method_4486(), h = mc.method_22683().method_4502(), panelW = Math.min(440, w - 40);
        String swatch = "click " + ((w - panelW) / 2 + panelW - 10 - 134 + 8) + " " + (40 + 30 + 24 + 12);  // Steve's row
        Path file = FabricLoader.getInstance().getConfigDir().resolve("bgplus.json");

        host.run(swatch);
        // The colour dialog is 216 by 176 and centred; the second colour sits 12 + 24 + 2 from its
        // left and 30 + 2 from its top.
        host.run("click " + ((w - 216) / 2 + 12 + 24 + 2) + " " + ((h - 176) / 2 + 30 + 2));  // the second colour
        press("Done");
        assertEquals(0xFF8C1A, PartyFeature.glowColorRgb("Steve"), TestGame.printed());
        assertTrue(Files.readString(file).contains("FF8C1A"), "saved");
        host.run(swatch);
        press("Use Default");
        // "Use Default" falls back to partyGlowColor, parsed as hex after removing "#".
        assertEquals(Integer.parseInt(cfg.partyGlowColor.replace("#", ""), 16), PartyFeature.glowColorRgb("Steve"));
        assertFalse(Files.readString(file).contains("FF8C1A"), "saved");
        assertTrue(mc.field_1755 instanceof PartyScreen);
        // Closes the party screen so the next test starts with no screen open.
        mc.method_1507(null);
    }

    @Test
    @Order(2)
    void memberJoinLineReadsTheRosterSilentlyAndTheHudShowsHealth() throws Exception {
        // Leaving first means the join line below starts from outside a party.
        serverLine("You left Tester's party.");
        host.run("tick 1");
        assertFalse(PartyTracker.inParty);
        // Steve already reports 15/20 on the party channel; a member's status is sent only on change.
        try (Peer steve = Peer.hello(servers, steveToken, "Steve", "party:tester")) {
            steve.send("{\"type\":\"status\",\"hp\":15,\"max\":20,\"buffs\":[\"Haste\"]}");
            steve.await("\"hp\":15");
            // Alex is loaded nearby at 6/20: health from the entity, under the 40 % threshold.
            class_742 alex = new class_742((class_638) mc.field_1687, new GameProfile(UUID.randomUUID(), "Alex")) {};
            mc.field_1687.method_53875(alex);
            alex.method_6033(6f);

            serverLine("Alex joined your party!");
            List<String> sent = mc.method_1562().sentCommands();
            // reads is the command count before the join line; no read may go out on the next
            // tick.
            int reads = sent.size();
            host.run("tick 1");
            assertEquals(reads, sent.size(), "a second later");
            // 1.1 s passes the one-second delay, so this tick sends "p" and marks the read as
            // pending.
            Thread.sleep(1_100);
            host.run("tick 1");
            assertTrue(sent.get(sent.size() - 1).equals("p") && PartyTracker.pendingPartyRead);
            // The pending read makes the party menu hidden.
            assertTrue(partyMenu(), "our read: hidden");
            assertFalse(handler(PartyContainerMixin.class, "bgplus$onPartyOpenScreen", new class_3944(6, class_3917.field_17326,
                    class_2561.method_43470("Chest"))), "the player's own chest, seconds after our read: shown");
            // sounds is the baseline, so the alert and the death sound are counted from here.
            int sounds = mc.method_1483().played().size();
            until(() -> TestGame.printed().contains("Party (3) | Steve | 15/20 | H | Alex | 6/20"));
            host.run("tick 5");
            // 6/20 is 30 %, under the 40 % threshold: five ticks give exactly one alert.
            assertEquals(1, mc.method_1483().played().size() - sounds, "one low-health alert");
            assertTrue(steve.await("\"username\":\"Tester\"").contains("\"hp\":20.0"), "and Steve gets ours");
            alex.method_6033(0f);
            // Health 0 leads to the second sound.
            until(() -> mc.method_1483().played().size() - sounds == 2);  // death sound
        }
    }

    @Test
    @Order(3)
    void pingKeyShowsYourPingToThePartyUntilPressedAgain() throws Exception {
        try (Peer steve = Peer.hello(servers, steveToken, "Steve", "party:tester")) {
            // A block at 0, 60, 3, with the player's pitch set to 60.
            mc.field_1687.method_8501(new class_2338(0, 60, 3), class_2246.field_10504.method_9564());
            mc.field_1724.method_36457(60f);  // looking down at it
            // Waits for the relay connection before pressing, so the ping is sent.
            until(PartyRelayClient::isConnected);
            // The printed ping begins with the local username and ends with the block's
            // coordinates.
            String shown = run("key key.bgplus.party_ping", "Tester • ");
            assertTrue(shown.contains(" at 0 60 3."), shown);
            assertTrue(steve.await("\"type\":\"ping\"").contains("\"x\":0,\"y\":60,\"z\":3"), steve.got.toString());
            // Pressing again clears the ping locally, and the peer receives an inactive ping.
            run("key key.bgplus.party_ping", "Ping cleared.");
            until(() -> PartyRelayClient.pings().isEmpty());
            steve.await("\"active\":false");
        }
    }
}
