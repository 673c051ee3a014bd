// Replaces the mod's relay WebSocket (partyRelayUrl, path /party) and its voice relay (path /voice), on one loopback port.
package servers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static servers.Community.obj;
import static servers.Community.s;

/**
 * ../shared/SERVERS.md §2 and §3. A /party socket is bound to the channel of its hello (checked against the
 * community's tokens); any channel other than the four named ones is a party channel. A /voice socket joins a
 * scope and its binary frames go to the other sockets of that scope, never back.
 */
public final class Relay extends WebSocketServer {
    static final String ADMIN = "bgplus-admin", BRIDGE = "bgplus-bridge", EMOTES = "bgplus-emotes",
            PRESENCE = "bgplus-presence", GIF = "bgplus-gif";
    private final Community community;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failed;
    /** Game chat lines the bridge passes on to the external chat platform, each once. */
    public final List<String> bridgeOut = new CopyOnWriteArrayList<>();
    private final Map<String, Long> bridgeSeen = new ConcurrentHashMap<>();
    /** Per party channel, each member's last status and uncleared ping, for sockets that join later (§2.4). */
    private final Map<String, Map<String, JsonObject>> partyLast = new ConcurrentHashMap<>();

    static final class Sock { boolean voice; String channel, user; }

    Relay(int port, Community community) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.community = community;
        setReuseAddr(true);
        start();
        try { started.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        if (failed != null) throw new IllegalStateException("relay did not start: " + failed.getMessage(), failed);
    }

    public String url() { return "ws://127.0.0.1:" + getPort() + "/party"; }

    /** A line from the external chat platform, sent to every bridge socket (§2.3). */
    public void discordSay(String user, String msg) { fan(BRIDGE, false, null, obj("type", "discordchat", "user", user, "msg", msg)); }

    @Override public void onStart() { started.countDown(); }

    @Override public void onError(WebSocket ws, Exception e) {
        if (ws == null) { failed = e; started.countDown(); }
    }

    @Override public void onOpen(WebSocket ws, ClientHandshake h) {
        Sock s = new Sock();
        s.voice = ws.getResourceDescriptor().startsWith("/voice");
        ws.setAttachment(s);
    }

    @Override public void onClose(WebSocket ws, int code, String reason, boolean remote) {
        Sock s = ws.getAttachment();
        if (s != null && PRESENCE.equals(s.channel) && !online().contains(s.user)) fan(PRESENCE, false, null, obj("type", "leave", "username", s.user));
    }

    @Override public void onMessage(WebSocket ws, String text) {
        Sock s = ws.getAttachment();
        JsonObject m;
        try { m = JsonParser.parseString(text).getAsJsonObject(); } catch (RuntimeException e) { return; }
        String type = s(m, "type");
        if (s.voice) {
            // {"type":"join","channel":S,"username":U}; no credential to check (§3).
            if (type.equals("join")) { s.user = s(m, "username"); s.channel = s(m, "channel"); }
            return;
        }
        if (s.channel == null) {
            if (type.equals("hello")) hello(ws, s, m);
            return;
        }
        switch (s.channel) {
            case ADMIN -> { if (type.equals("chat")) fan(ADMIN, false, null, obj("type", "chat", "username", s.user, "text", s(m, "text"))); }
            case BRIDGE -> {
                long now = System.currentTimeMillis();
                bridgeSeen.values().removeIf(t -> now - t > 10_000);
                // Every client on the server sees the same public line: pass it on once.
                if (type.equals("gamechat") && bridgeSeen.putIfAbsent(Community.lc(s(m, "user")) + "\n" + s(m, "msg") + "\n" + s(m, "chan"), now) == null)
                    bridgeOut.add(m.toString());
            }
            case EMOTES -> { if (type.equals("emote") || type.equals("emote_stop")) fan(EMOTES, false, ws, m); }
            case GIF -> { if (type.equals("gif")) { m.addProperty("username", s.user); fan(GIF, false, ws, m); } }
            case PRESENCE -> { }
            default -> {
                if (!type.equals("ping") && !type.equals("status")) return;
                m.addProperty("username", s.user);
                // A status goes out only on change and a ping stays until cleared, so a member joining later needs both.
                Map<String, JsonObject> last = partyLast.computeIfAbsent(s.channel, k -> new ConcurrentHashMap<>());
                if (m.has("active") && !m.get("active").getAsBoolean()) last.remove(type + ":" + Community.lc(s.user));
                else last.put(type + ":" + Community.lc(s.user), m);
                fan(s.channel, false, null, m);
            }
        }
    }

    private void hello(WebSocket ws, Sock s, JsonObject m) {
        Community.User u = community.user(s(m, "token"));
        String channel = s(m, "channel");
        if (channel.equals(ADMIN) && (u == null || !"admin".equals(u.role))) {
            ws.send(obj("type", "denied").toString());
            ws.close(1008, "denied");
            return;
        }
        if (u == null || channel.isEmpty()) { ws.close(1008, "bad token"); return; }
        boolean wasOnline = channel.equals(PRESENCE) && online().contains(u.name);
        s.user = u.name;
        s.channel = channel;
        if (channel.equals(PRESENCE)) {
            ws.send(obj("type", "online", "users", online()).toString());
            if (!wasOnline) fan(PRESENCE, false, ws, obj("type", "join", "username", u.name));
        } else if (!Set.of(ADMIN, BRIDGE, EMOTES, GIF).contains(channel)) {
            partyLast.getOrDefault(channel, Map.of()).values().forEach(f -> ws.send(f.toString()));
        }
    }

    /** Names with a presence socket open now. */
    private Set<String> online() {
        Set<String> names = Community.ci();
        for (WebSocket o : getConnections()) { Sock t = o.getAttachment(); if (t != null && !t.voice && PRESENCE.equals(t.channel)) names.add(t.user); }
        return names;
    }

    private void fan(String channel, boolean voice, WebSocket except, Object frame) {
        for (WebSocket o : getConnections()) {
            Sock t = o.getAttachment();
            if (o == except || t == null || t.voice != voice || !channel.equals(t.channel)) continue;
            try { if (frame instanceof byte[] b) o.send(b); else o.send(frame.toString()); } catch (RuntimeException ignored) { }
        }
    }

    @Override public void onMessage(WebSocket ws, ByteBuffer frame) {
        Sock s = ws.getAttachment();
        if (!s.voice || s.channel == null) return;
        byte[] b = new byte[frame.remaining()];
        frame.get(b);
        fan(s.channel, true, ws, b);
    }
}
