/*
 * Drives friends, direct messages and proximity voice through the loopback servers in one test.
 * Tester and Alex get accounts, and Alex sends Tester a friend request. Commands must then show
 * Alex in the social screen, deliver a message to Alex and reject an unknown name. For voice, a
 * raw peer joins this server's proximity channel and streams Alex's audio frames until the client
 * counts Alex as speaking; the voice roster must then list Alex.
 */
package cody.bgplus.client.community;

import static cody.bgplus.client.TestGame.account;
import static cody.bgplus.client.TestGame.run;
import static cody.bgplus.client.TestGame.until;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.community.RelayClientsTest.Peer;
import cody.bgplus.client.config.ModConfig;

import host.ClientHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.Servers;

/** With the URLs set, friends, direct messages and voice reach the loopback servers and come back computed. */
class ServerRoundTripTest {

    @Test
    void friendsMessagesAndVoiceGoThroughTheServers(@TempDir Path root) throws Exception {
        Servers servers = Servers.start(root);
        ClientHost host = TestGame.started(servers);
        ModConfig cfg = ModConfig.get();
        cfg.communityUsername = "Tester";
        cfg.communityToken = account(servers, "", "Tester");
        String alex = account(servers, cfg.communityToken, "Alex");
        CommunityClient.sendFriendRequest(servers.communityUrl(), alex, "Alex", "Tester", r -> { });

        assertTrue(run("/bgplus friends", "Alex").contains("[screen SocialScreen]"), TestGame.printed());
        host.run("press escape");
        run("/bgplus msg Alex see you at spawn", "Message sent to Alex");
        run("/bgplus msg Nobody hello", "No such player");

        // Alex talks on the proximity channel of this server, two blocks away.
        cfg.voiceChatEnabled = true;
        cfg.devToolsEnabled = true;
        try (Peer voice = new Peer(servers.relayUrl().replace("/party", "/voice"),
                "{\"type\":\"join\",\"channel\":\"p:127.0.0.1_25565\",\"username\":\"Alex\"}")) {
            byte[] name = "Alex".getBytes(StandardCharsets.UTF_8), dim = "minecraft:overworld".getBytes(StandardCharsets.UTF_8);
            // Frame layout: a name length byte, the name, a dimension length byte, the dimension,
            // then x, y and z as little-endian ints, followed by 640 zero bytes. Here that is 2 +
            // 4 + 19 + 12 + 640 = 677 bytes.
            ByteBuffer frame = ByteBuffer.allocate(2 + name.length + dim.length + 12 + 640).order(ByteOrder.LITTLE_ENDIAN);
            frame.put((byte) name.length).put(name).put((byte) dim.length).put(dim).putInt(2).putInt(64).putInt(0);
            until(() -> {
                // Wrapping the whole array sends all 677 bytes whatever the frame's position is.
                // The same frame goes out again on each poll until Alex counts as speaking or 10 s
                // pass.
                voice.ws.sendBinary(ByteBuffer.wrap(frame.array()), true).join();
                return cody.bgplus.client.voice.VoiceChatFeature.isSpeaking("Alex");
            });
        }
        assertTrue(run("/bgplus voice", "[screen VoiceRosterScreen]").contains("Alex"), TestGame.printed());
    }
}
