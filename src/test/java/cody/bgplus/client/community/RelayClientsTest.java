package cody.bgplus.client.community;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ChatBridgeFeature;
import cody.bgplus.client.media.ChatGifs;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_7439;

import org.junit.jupiter.api.Test;

import servers.GifResolveHandler;

/** The relay clients' frame handling, the gif resolver round trip, and the bridge and admin sockets. */
class RelayClientsTest {

    /** One WebSocket connection on 127.0.0.1 that records the text frames the client sends. */
    private static final class WsPeer implements AutoCloseable {
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final List<String> frames = new CopyOnWriteArrayList<>();

        WsPeer() throws IOException {
            Thread t = new Thread(this::serve, "test-ws-peer");
            t.setDaemon(true);
            t.start();
        }

        String url() {
            return "ws://127.0.0.1:" + server.getLocalPort() + "/party";
        }

        private void serve() {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                String key = "";
                for (String l = line(in); !l.isEmpty(); l = line(in)) {
                    if (l.toLowerCase().startsWith("sec-websocket-key:")) key = l.substring(18).trim();
                }
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
                s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\n"
                        + "Connection: Upgrade\r\nSec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                while (true) {
                    int op = in.readUnsignedByte() & 0x0F, len = in.readUnsignedByte() & 0x7F;
                    if (len == 126) len = in.readUnsignedShort();
                    byte[] mask = in.readNBytes(4), data = in.readNBytes(len);
                    for (int i = 0; i < len; i++) data[i] ^= mask[i % 4];
                    if (op == 1) frames.add(new String(data, StandardCharsets.UTF_8));
                    if (op == 8) return;
                }
            } catch (Exception closed) {
                // Test over.
            }
        }

        private static String line(DataInputStream in) throws IOException {
            StringBuilder b = new StringBuilder();
            for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') b.append((char) c);
            return b.toString();
        }

        void await(int n) throws InterruptedException {
            for (int i = 0; i < 250 && frames.size() < n; i++) Thread.sleep(20);
        }

        @Override
        public void close() throws IOException {
            server.close();
        }
    }

    @Test
    void partyPingKeyedByLowerCaseNameUntilExpiredOrCleared() {
        ModConfig cfg = TestGame.config();
        cfg.partyPingDurationSeconds = 5;
        PartyRelayClient.handle("{\"type\":\"ping\",\"username\":\"Steve\",\"x\":4,\"y\":64,\"z\":-9,"
                + "\"dim\":\"overworld\",\"block\":\"Stone\",\"active\":true}");
        PartyRelayClient.PingMsg p = PartyRelayClient.pings().get("steve");
        assertEquals("Steve", p.username);
        assertEquals(-9, p.z);
        p.receivedMs -= 6_000L;
        assertFalse(PartyRelayClient.pings().containsKey("steve"), "older than the ping duration");

        PartyRelayClient.handle("{\"type\":\"ping\",\"username\":\"Alex\",\"x\":1,\"y\":2,\"z\":3}");
        PartyRelayClient.handle("{\"type\":\"ping\",\"username\":\"Alex\",\"x\":0,\"y\":0,\"z\":0,\"active\":false}");
        assertTrue(PartyRelayClient.pings().isEmpty(), "active:false clears it");
        cfg.partyPingDurationSeconds = 30;
    }

    @Test
    void presenceFramesDriveOnlineNames() {
        class_310 mc = TestGame.client();
        PresenceClient.handle("{\"type\":\"online\",\"users\":[\"Alex\",\"Steve\"]}");
        PresenceClient.handle("{\"type\":\"join\",\"username\":\"Bob\"}");
        PresenceClient.handle("{\"type\":\"leave\",\"username\":\"steve\"}");
        assertEquals(List.of("Alex", "Bob"), PresenceClient.onlineNames());
        TestGame.tick(mc, 1);
        List<String> chat = TestGame.chat(mc);
        assertTrue(chat.get(chat.size() - 2).contains("Bob") && chat.get(chat.size() - 1).contains("steve"), chat.toString());
        PresenceClient.handle("{\"type\":\"online\",\"users\":[]}");
    }

    @Test
    void relayedGifShowsAChipAndSendingOfflineFails() {
        class_310 mc = TestGame.client();
        GifRelayClient.handle("{\"type\":\"gif\",\"username\":\"Alex\",\"path\":\"/gifs/ab.gif\",\"w\":40,\"h\":30,\"name\":\"cat\"}");
        TestGame.tick(mc, 1);
        List<class_338.Line> lines = mc.field_1705.method_1743().messages();
        class_2561 line = lines.get(lines.size() - 1).content();
        assertTrue(line.getString().contains("Alex") && line.getString().contains("[cat gif]"), line.getString());
        String id = ChatGifs.tokenIdInLine(line.method_30937());
        assertEquals("/gifs/ab.gif", GifResolveClient.entry(id).result.path());
        assertFalse(GifRelayClient.sendGif("/gifs/ab.gif", 40, 30, "cat"), "not connected");
    }

    @Test
    void linkResolvedOnceThroughTheMapServer(@org.junit.jupiter.api.io.TempDir Path root) throws Exception {
        TestGame.config();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        AtomicInteger resolves = new AtomicInteger();
        GifResolveHandler handler = new GifResolveHandler(root);
        HttpServer map = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        map.createContext("/gif/resolve", ex -> { resolves.incrementAndGet(); handler.handle(ex); });
        map.createContext("/pics/cat.png", ex -> {
            ex.sendResponseHeaders(200, png.size());
            try (var os = ex.getResponseBody()) { os.write(png.toByteArray()); }
        });
        map.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());  // it fetches from itself
        map.start();
        try {
            String base = "http://127.0.0.1:" + map.getAddress().getPort();
            String id = GifResolveClient.ensure(base, "tok", base + "/pics/cat.png");
            assertEquals(id, GifResolveClient.ensure(base, "tok", base + "/pics/cat.png"));
            GifResolveClient.Entry e = GifResolveClient.entry(id);
            for (int i = 0; i < 250 && e.result == null && !e.failed; i++) Thread.sleep(20);
            assertNotNull(e.result);
            assertEquals(3, e.result.w());
            assertTrue(Files.isRegularFile(root.resolve(e.result.path().substring(1))), e.result.path());
            assertEquals(1, resolves.get());
        } finally {
            map.stop(0);
        }
    }

    @Test
    void generalChatLineGoesOutAsOneGamechatFrame() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        try (WsPeer relay = new WsPeer()) {
            cfg.partyRelayUrl = relay.url();
            cfg.chatBridgeEnabled = true;
            cfg.communityToken = "tok";
            cfg.communityUsername = "Tester";
            new ChatBridgeFeature().register();
            for (int i = 0; i < 250 && !BridgeRelayClient.isConnected(); i++) { TestGame.tick(mc, 1); Thread.sleep(20); }
            relay.await(1);
            for (String l : List.of("[TC] Steve: town only", "[Discord] Bob: hi", "Steve joined your party!", "[Member] Steve: hello all")) {
                mc.method_1562().method_43596(new class_7439(class_2561.method_43470(l), false));
            }
            relay.await(2);
            Thread.sleep(300);  // room for a wrongly forwarded line to arrive
            assertEquals(2, relay.frames.size(), relay.frames.toString());
            assertTrue(relay.frames.get(1).contains("\"type\":\"gamechat\"") && relay.frames.get(1).contains("\"user\":\"Steve\"")
                    && relay.frames.get(1).contains("\"msg\":\"hello all\""), relay.frames.get(1));
        } finally {
            cfg.chatBridgeEnabled = false;
            cfg.communityToken = "";
            TestGame.tick(mc, 1);  // the bridge drops its socket
        }
    }

    @Test
    void eligibleAdminTickSendsHello() throws Exception {
        ModConfig cfg = TestGame.config();
        try (WsPeer relay = new WsPeer()) {
            cfg.partyRelayUrl = relay.url();
            cfg.adminChatEnabled = true;
            cfg.communityRole = "admin";
            cfg.communityToken = "tok";
            cfg.communityUsername = "Tester";
            AdminChatClient.update();
            relay.await(1);
            assertTrue(relay.frames.get(0).contains("\"type\":\"hello\"") && relay.frames.get(0).contains("bgplus-admin"));
        } finally {
            cfg.communityRole = "";
            cfg.communityToken = "";
            AdminChatClient.update();
        }
    }
}
