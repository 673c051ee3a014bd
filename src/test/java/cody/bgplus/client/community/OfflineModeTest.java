/*
 * Checks that turning on offline mode keeps the community client and the chat-bridge relay client
 * from dialling out. Each test opens a loopback ServerSocket on a free port, points the client at
 * it, calls the client, and then asks whether any connection reached the listener. The relay test
 * also dials once online, to prove the listener would have noticed a connection. Offline mode is
 * set back to off afterwards, so later tests in the same JVM stay online.
 */
package cody.bgplus.client.community;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Settings "Offline Mode" ON: no connection opens. Checked on the community backend and the
 * chat-bridge relay socket, against a loopback listener that counts connections.
 */
class OfflineModeTest {

    /**
     * True when a connection arrives within waitMs, and the accepted socket is closed at once. A
     * dial made before this call is still waiting in the listener's backlog of 5, so it counts
     * too.
     */
    private static boolean accepted(ServerSocket server, int waitMs) throws Exception {
        server.setSoTimeout(waitMs);
        try (Socket s = server.accept()) {
            return true;
        } catch (SocketTimeoutException none) {
            return false;
        }
    }

    @Test
    void offlineBulletinsEmptyWithoutConnecting() throws Exception {
        ModConfig cfg = TestGame.config();
        try (ServerSocket backend = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            cfg.offlineMode = true;
            CompletableFuture<List<CommunityClient.Bulletin>> got = new CompletableFuture<>();
            CommunityClient.fetchBulletins("http://127.0.0.1:" + backend.getLocalPort() + "/community",
                    "token", got::complete);
            // Offline, the callback must still run within 5 s, and it must get an empty list.
            assertEquals(List.of(), got.get(5, TimeUnit.SECONDS));
            assertFalse(accepted(backend, 500), "offline: the backend is never dialled");
        } finally {
            cfg.offlineMode = false;
        }
    }

    @Test
    void offlineModeOpensNoRelayConnection() throws Exception {
        TestGame.client();
        ModConfig cfg = TestGame.config();
        try (ServerSocket relay = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            cfg.chatBridgeEnabled = true;
            cfg.partyRelayUrl = "ws://127.0.0.1:" + relay.getLocalPort() + "/party";

            cfg.offlineMode = true;
            BridgeRelayClient.update("token", "Tester");
            assertFalse(accepted(relay, 1000), "offline: nothing may connect");

            // The same call online does dial, so the listener would have seen an offline dial.
            cfg.offlineMode = false;
            BridgeRelayClient.update("token", "Tester");
            assertTrue(accepted(relay, 5000), "online: the relay is dialled");
        } finally {
            cfg.offlineMode = true;
            BridgeRelayClient.update("token", "Tester");  // drops the socket
            cfg.offlineMode = false;
            cfg.chatBridgeEnabled = false;
        }
    }
}
