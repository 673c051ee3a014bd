/*
 * Runs the mod's relay-backed features end to end against one loopback Servers set and one started
 * host, both shared by every test in the class. Tester is signed in as the first account, which
 * makes Tester admin. A Peer stands for another user: it gets its own account approved with
 * Tester's token, sends hello on one relay channel and records the frames it gets. Most steps
 * issue a command through TestGame.run and wait until an expected line is printed, ticking the
 * host meanwhile, so a missing reply fails after 10 s with the printed output.
 */
package cody.bgplus.client.community;

import static cody.bgplus.client.TestGame.account;
import static cody.bgplus.client.TestGame.run;
import static cody.bgplus.client.TestGame.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.media.ChatGifs;
import cody.bgplus.client.media.ImageEmotes;
import cody.bgplus.client.mixin.ChatGifTokenizeMixin;

import com.sun.net.httpserver.HttpServer;

import host.ClientHost;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_338;
import net.minecraft.class_7439;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import servers.Servers;

/**
 * The relay and gif jobs of the started mod against the loopback servers: presence, shared gifs and
 * their chips, image emotes, the chat bridge, mod chat, emote broadcast and the bulletin board.
 * Links on the allowed gif hosts are answered by a loopback image server standing in as their proxy.
 */
public class RelayClientsTest {
    /** A 2x2 GIF. */
    static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 2, 0, 2, 0, (byte) 0x80, 0, 0, 0, 0, 0, -1, -1, -1,
            '!', (byte) 0xF9, 4, 1, 0, 0, 0, 0, ',', 0, 0, 0, 0, 2, 0, 2, 0, 0, 2, 2, 'D', 1, 0, ';'};
    @TempDir static Path root;
    static Servers servers;
    static ClientHost host;
    /**
     * Request count per path on the image server; it shows whether one link was fetched once or
     * more often.
     */
    static final Map<String, AtomicInteger> fetched = new ConcurrentHashMap<>();

    /** Another mod user's relay socket: sends {@code first} on open and keeps every text frame it gets. */
    public static final class Peer implements WebSocket.Listener, AutoCloseable {
        /**
         * Text frames in arrival order. The last flag is not used, so each delivered part of a
         * message is its own entry.
         */
        public final List<String> got = new CopyOnWriteArrayList<>();
        public final List<byte[]> binary = new CopyOnWriteArrayList<>();
        final WebSocket ws;

        public Peer(String url, String first) throws Exception {
            // Waits up to 10 s for the handshake, so the first frame goes out on an open socket.
            ws = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url), this).get(10, TimeUnit.SECONDS);
            send(first);
        }

        public static Peer hello(Servers s, String token, String user, String channel) throws Exception {
            return new Peer(s.relayUrl(), "{\"type\":\"hello\",\"token\":\"" + token + "\",\"username\":\"" + user
                    + "\",\"channel\":\"" + channel + "\"}");
        }

        public void send(String text) { ws.sendText(text, true).join(); }

        /** The first frame received that contains {@code part}. */
        public String await(String part) {
            // Polls through TestGame.until, which ticks the host between checks.
            until(() -> got.stream().anyMatch(f -> f.contains(part)));
            return got.stream().filter(f -> f.contains(part)).findFirst().orElseThrow();
        }

        @Override public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
            got.add(data.toString());
            // The JDK socket delivers another message only after request(1); without it the peer
            // would stop after its first frame.
            w.request(1);
            return null;
        }

        @Override public CompletionStage<?> onBinary(WebSocket w, ByteBuffer data, boolean last) {
            // The buffer may be reused once the method returns, so its remaining bytes are copied
            // out first.
            byte[] b = new byte[data.remaining()];
            data.get(b);
            binary.add(b);
            w.request(1);
            return null;
        }

        /**
         * Drops the connection without a closing handshake; the presence test waits for the relay
         * to report this as going offline.
         */
        @Override public void close() { ws.abort(); }
    }

    @BeforeAll
    static void start() throws Exception {
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", ex -> {
            // Counts by path: a fetch of the dog.gif link counts under /dog.gif. Every path gets
            // the same GIF with status 200.
            fetched.computeIfAbsent(ex.getRequestURI().getPath(), k -> new AtomicInteger()).incrementAndGet();
            ex.sendResponseHeaders(200, GIF.length);
            try (var os = ex.getResponseBody()) { os.write(GIF); }
        });
        images.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // Hosts ending in that suffix are given the image server as their HTTP proxy;
                // every other host, the loopback servers included, gets no proxy.
                return List.of(uri.getHost().endsWith("imgur.com") ? new Proxy(Proxy.Type.HTTP, images.getAddress()) : Proxy.NO_PROXY);
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
        servers = Servers.start(root);
        host = TestGame.started(servers);
        ModConfig cfg = ModConfig.get();
        cfg.communityUsername = "Tester";
        // The first account needs no approval, so the empty admin token is never used and the
        // token comes straight from register.
        cfg.communityToken = account(servers, "", "Tester");
        cfg.communityRole = "admin";
        cfg.presenceEnabled = true;
        until(() -> PresenceClient.isConnected() && AdminChatClient.isConnected() && EmoteRelayClient.isConnected());
        Thread.sleep(200);  // the gif socket was dialled in the same tick
        host.run("tick 1");
    }

    @Test
    void onlineListsModUsersAndTheirJoinAndLeave() throws Exception {
        // Alex is approved with Tester's admin token, then sends hello on the presence channel.
        try (Peer alex = Peer.hello(servers, account(servers, ModConfig.get().communityToken, "Alex"), "Alex", "bgplus-presence")) {
            run("tick 1", "Alex is online.");
            // Either name order passes; (?s) lets the match run across the other printed lines.
            assertTrue(run("/bgplus online", "Online (").matches("(?s).*Online \\(2\\): (Tester, Alex|Alex, Tester)\n.*"), TestGame.printed());
        }
        // Closing the peer must lead to the leave line, after which Tester is the only name left.
        run("tick 1", "Alex went offline.");
        assertEquals(List.of("Tester"), PresenceClient.onlineNames());
    }

    @Test
    void gifByLinkOrSavedNameShownHereAndToOthers() throws Exception {
        try (Peer alex = Peer.hello(servers, account(servers, ModConfig.get().communityToken, "Alex"), "Alex", "bgplus-gif")) {
            // The output printed up to the chip must include the loading notice.
            assertTrue(run("/bgplus gif http://i.imgur.com/cat.gif", "Tester: [cat gif]").contains("Loading gif..."));
            // Alex receives Tester's gif as a hosted /gifs/<word>.gif path, with the width of the
            // 2x2 test image.
            assertTrue(alex.await("\"username\":\"Tester\"").matches(".*\"path\":\"/gifs/\\w+\\.gif\".*\"w\":2.*"), alex.got.toString());

            alex.send("{\"type\":\"gif\",\"path\":\"/gifs/x.gif\",\"w\":4,\"h\":4,\"name\":\"dance\"}");
            run("tick 1", "Alex: [dance gif]");
            List<class_338.Line> lines = class_310.method_1551().field_1705.method_1743().messages();
            // Reads the chip's token id from the newest chat line, which is Alex's dance gif.
            String chip = ChatGifs.tokenIdInLine(lines.get(lines.size() - 1).content().method_30937());
            run("/bgplus gif savetoken " + chip + " dance", "Saved dance gif");  // what clicking the chip runs
            run("/bgplus gif dance", "Tester: [dance gif]");
            // The gif sent by its saved name reaches Alex with the hosted path Alex shared.
            alex.await("/gifs/x.gif");
        }
    }

    @Test
    void gifLinkInChatBecomesOneChipResolvedOnce() throws Exception {
        // The mixin's private hook is called by reflection on a new instance, outside the chat
        // pipeline.
        Method hook = ChatGifTokenizeMixin.class.getDeclaredMethod("bgplus$tokenizeGifs", class_2561.class);
        hook.setAccessible(true);
        class_2561 line = (class_2561) hook.invoke(new ChatGifTokenizeMixin(),
                class_2561.method_43470("look http://i.imgur.com/dog.gif and http://i.imgur.com/dog.gif"));
        assertTrue(line.getString().contains("look [dog gif] and [dog gif]"), line.getString());
        String id = ChatGifs.tokenIdInLine(line.method_30937());
        GifResolveClient.Entry e = GifResolveClient.entry(id);
        until(() -> e.result != null || e.failed);
        assertEquals(2, e.result.w());
        // The same link twice gives two chips, but the image server saw /dog.gif requested only
        // once.
        assertEquals(1, fetched.get("/dog.gif").get());
    }

    @Test
    void imageEmoteLinkHostedSubmittedApprovedAndLoaded() throws Exception {
        run("/bgplus emotes add catface http://i.imgur.com/face.gif", "submitted for admin approval");
        String pending = run("/bgplus emotes pending", ":catface: by Tester");
        // Pulls N out of a pending line shaped "#N :catface: by Tester".
        String id = pending.replaceAll("(?s).*#(\\d+) :catface:.*", "$1");
        run("/bgplus emotes approve " + id, "[Blockgame+]");
        run("/bgplus emotes reload", "Loaded 1 image emotes.");
        // After approval and reload, the emote points at a hosted /gifs/ path rather than at the
        // submitted link.
        assertTrue(ImageEmotes.path("catface").matches("/gifs/\\w+\\.gif"), ImageEmotes.path("catface"));
    }

    @Test
    void bridgeSendsGeneralAndLocalChatOnceAndShowsDiscordLines() throws Exception {
        until(BridgeRelayClient::isConnected);
        for (String l : List.of("[TC] Steve: town only", "[Discord] Bob: hi", "Steve joined your party!",
                "[Member] Steve: hello all", "[LC] Alex: near")) {
            // Five server lines of different kinds go to the game's system-chat handling. Only the
            // member line and the LC line are expected on the bridge.
            class_310.method_1551().method_1562().method_43596(new class_7439(class_2561.method_43470(l), false));
        }
        until(() -> servers.relay.bridgeOut.size() >= 2);
        Thread.sleep(200);  // room for a wrongly forwarded line to arrive
        assertEquals(2, servers.relay.bridgeOut.size(), servers.relay.bridgeOut.toString());
        // Forwarding keeps arrival order: the member line comes first, as user and message, then
        // the LC line tagged with its channel.
        assertTrue(servers.relay.bridgeOut.get(0).contains("\"user\":\"Steve\",\"msg\":\"hello all\""), servers.relay.bridgeOut.toString());
        assertTrue(servers.relay.bridgeOut.get(1).contains("\"chan\":\"LC\""), servers.relay.bridgeOut.toString());
        servers.relay.discordSay("Bob", "hi from discord");
        // A line injected from the relay side with discordSay must show in chat with its tag and
        // sender.
        run("tick 1", "[Discord] Bob: hi from discord");
    }

    @Test
    void modChatGoesToTheAdmins() throws Exception {
        run("/bgplus modchat anyone here?", "[Mod Chat] Tester: anyone here?");
    }

    @Test
    void ownEmoteReachesOthers() throws Exception {
        try (Peer alex = Peer.hello(servers, account(servers, ModConfig.get().communityToken, "Alex"), "Alex", "bgplus-emotes")) {
            // Sent without waiting; Alex's await does the ticking until an emote frame with a clip
            // arrives.
            host.run("/bgplus emote wave");
            assertTrue(alex.await("\"type\":\"emote\"").contains("\"clip\""), alex.got.toString());
        }
    }

    @Test
    void joinPrintsUnseenBulletinsOnceAndBoardShowsAll() throws Exception {
        ModConfig cfg = ModConfig.get();
        run("/bgplus broadcast Old news", "Bulletin posted");
        run("/bgplus broadcast Event tonight", "Bulletin posted");
        String board = run("/bgplus board", "Old news");
        assertTrue(board.indexOf("Event tonight") < board.indexOf("Old news"), "newest first: " + board);
        // Marks the older bulletin as already seen, so the join below should print only the later
        // one.
        cfg.lastSeenBulletinId = Integer.parseInt(board.replaceAll("(?s).*#(\\d+) Tester: Old news.*", "$1"));
        int newest = Integer.parseInt(board.replaceAll("(?s).*#(\\d+) Tester: Event tonight.*", "$1"));
        int from = TestGame.printed().length();
        host.join("127.0.0.1:25565");
        // The join's bulletin check counts as done once the newest id is recorded as seen; only
        // output printed after the join is checked.
        until(() -> cfg.lastSeenBulletinId == newest);
        String shown = TestGame.printed().substring(from);
        assertTrue(shown.contains("#" + newest + " Tester: Event tonight") && !shown.contains("Old news"), shown);
    }

    @Test
    void partyPingExpiresAndActiveFalseClearsIt() {
        ModConfig cfg = ModConfig.get();
        cfg.partyPingDurationSeconds = 5;
        PartyRelayClient.handle("{\"type\":\"ping\",\"username\":\"Steve\",\"x\":4,\"y\":64,\"z\":-9,\"dim\":\"overworld\",\"block\":\"Stone\",\"active\":true}");
        // Back-dates the ping by 6 s, past the 5 s duration, so pings() must leave it out when
        // read. The key is the lower-cased name.
        PartyRelayClient.pings().get("steve").receivedMs -= 6_000L;
        assertFalse(PartyRelayClient.pings().containsKey("steve"), "older than the ping duration");
        // A ping without the active field, then one for the same name with active false, must
        // leave no entry.
        PartyRelayClient.handle("{\"type\":\"ping\",\"username\":\"Alex\",\"x\":1,\"y\":2,\"z\":3}");
        PartyRelayClient.handle("{\"type\":\"ping\",\"username\":\"Alex\",\"x\":0,\"y\":0,\"z\":0,\"active\":false}");
        assertTrue(PartyRelayClient.pings().isEmpty(), "active:false clears it");
        cfg.partyPingDurationSeconds = 30;
    }
}
