/*
 * Keeps one WebSocket to the relay's bridge channel open while update(token, username) finds the
 * feature enabled, the server allowed, the client online, and a relay URL plus credentials set.
 * Each tick, update() either tears the link down, watchdogs it with pings and a 35 s receive
 * timeout, or dials with a 5 s backoff. sendGameChat pushes gamechat frames out through send(),
 * and the Listener feeds discordchat frames into local chat through handle(). Link state lives in
 * static volatile fields written by both the tick thread and the socket callbacks, and every
 * teardown path clears connected, socket and helloed.
 */
package cody.bgplus.client.community;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletionStage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Persistent WebSocket to the relay's "bgplus-bridge" channel.
 *
 * Keeps a single always-on channel so Discord->game messages arrive
 * continuously.
 *
 * Connects only while {@link ServerGuard} allows the current server;
 * {@link #update} disconnects as soon as that stops being true, so the socket
 * is not held open elsewhere. The token/username are passed in by the caller.
 */
@Environment(EnvType.CLIENT)
public final class BridgeRelayClient {

    private BridgeRelayClient() {}

    /**
     * Channel name carried in the hello frame.
     */
    private static final String CHANNEL = "bgplus-bridge";
    private static final Gson GSON = new Gson();

    /**
     * Current link or null; readers copy it into a local because callbacks may null it
     * concurrently.
     */
    private static volatile WebSocket socket;
    private static volatile boolean connected = false;
    /**
     * Set while a dial is in flight so update() does not start a second one.
     */
    private static volatile boolean connecting = false;
    private static volatile boolean helloed = false;
    /**
     * Time of the last dial, used for the 5 s backoff; zeroing it allows an immediate redial.
     */
    private static volatile long lastAttemptMs = 0;
    /** Last time anything arrived from the relay (pong or message). */
    private static volatile long lastRxMs = 0L;
    private static volatile long lastPingSentMs = 0L;
    /** Ping interval + dead-link timeout. */
    private static final long HEARTBEAT_MS = 7_000L;
    private static final long LINK_TIMEOUT_MS = 35_000L;

    public static boolean isConnected() {
        return connected;
    }

    /** Idempotent reconcile, called every tick. */
    public static void update(String token, String username) {
        ModConfig c = ModConfig.get();
        // Credentials come from the caller on every tick, and the server check is
        // ServerGuard.isAllowed(); a null or blank token or username counts as not wanted.
        boolean want = c.chatBridgeEnabled
                && ServerGuard.isAllowed()
                && NetGuard.online()
                && c.partyRelayUrl != null && !c.partyRelayUrl.isBlank()
                && token != null && !token.isBlank()
                && username != null && !username.isBlank();
        if (!want) {
            // Only tears down when something is open, so an idle client does no work per tick.
            if (socket != null || connected || connecting) disconnect();
            return;
        }
        if (connected) {
            long now = System.currentTimeMillis();
            // A dead link often stops receiving too; abort+redial so we recover.
            if (lastRxMs != 0L && now - lastRxMs > LINK_TIMEOUT_MS) {
                markDead();
                // Zeroing skips the backoff, since now - 0 exceeds 5000, so the next tick dials.
                lastAttemptMs = 0L;
                return;
            }
            // Heartbeat keeps the link alive between chat messages.
            if (now - lastPingSentMs > HEARTBEAT_MS) {
                // Example: last ping at t=10000 and a tick at t=17001 gives 7001 > 7000, so a ping
                // goes out and the stamp becomes 17001; ticks before t=24001 skip it.
                lastPingSentMs = now;
                WebSocket s = socket;
                if (s != null) {
                    try {
                        s.sendPing(ByteBuffer.allocate(0)).whenComplete((r, e) -> {
                            if (e != null) markDead(); // ping send failed = dead
                        });
                    } catch (Exception e) {
                        markDead();
                    }
                }
            }
            // Send the hello once if this link has not sent one yet.
            if (!helloed) {
                helloed = true;
                sendHello(token, username);
            }
            return;
        }
        // A dial in flight blocks new ones; the connect callback or its catch clears the flag.
        if (connecting) return;
        long now = System.currentTimeMillis();
        if (now - lastAttemptMs < 5_000L) return; // backoff
        lastAttemptMs = now;
        connect(c.partyRelayUrl, token, username);
    }

    /** Forward an outgoing game chat line to the bridge channel. */
    public static void sendGameChat(String user, String msg, String chan) {
        // Dropped silently when offline or when user or msg is null; chan is passed through
        // unchecked.
        if (!connected || user == null || msg == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "gamechat");
        o.addProperty("user", user);
        o.addProperty("msg", msg);
        o.addProperty("chan", chan);
        send(o);
    }

    /**
     * Starts an asynchronous dial with a fresh HttpClient and Listener; update() returns at once
     * and sees the outcome through the flags set in the completion callback.
     */
    private static void connect(String url, String token, String username) {
        connecting = true;
        try {
            HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(url), new Listener())
                    .whenComplete((ws, err) -> {
                        connecting = false;
                        if (err != null || ws == null) {
                            // Connect failed; next update() retries after backoff.
                            connected = false;
                            socket = null;
                            return;
                        }
                        socket = ws;
                        connected = true;
                        // helloed is set before the hello so the tick loop's hello branch does not
                        // send a duplicate, and both timers start now so the watchdog does not act
                        // on values from an earlier link.
                        helloed = true;
                        long t = System.currentTimeMillis();
                        lastRxMs = t;
                        lastPingSentMs = t;
                        sendHello(token, username);
                    });
        } catch (Exception e) {
            // A synchronous throw, such as a malformed URL in URI.create, would otherwise leave
            // connecting true forever; lastAttemptMs is already stamped, so the retry waits 5 s.
            connecting = false;
            connected = false;
        }
    }

    /**
     * Clears all link state first, then sends a normal close; close errors are ignored because the
     * state is already reset.
     */
    public static void disconnect() {
        WebSocket s = socket;
        socket = null;
        connected = false;
        connecting = false;
        helloed = false;
        lastRxMs = 0L;
        lastPingSentMs = 0L;
        if (s != null) {
            try {
                s.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
            } catch (Exception ignored) {
            }
        }
    }

    /** Mark dead + abort so the next update() tick immediately redials. */
    private static void markDead() {
        // Aborts rather than closes because the link is presumed dead; connecting and the timers
        // are untouched, and only the timeout path in update() also zeroes lastAttemptMs.
        WebSocket s = socket;
        connected = false;
        socket = null;
        helloed = false;
        if (s != null) {
            try {
                s.abort();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Sent on connect, and again by update() whenever helloed is false on a live link.
     */
    private static void sendHello(String token, String username) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "hello");
        o.addProperty("token", token);
        o.addProperty("username", username);
        o.addProperty("channel", CHANNEL);
        send(o);
    }

    /**
     * Returns nothing, so callers cannot tell whether the frame was queued; a synchronous throw
     * from sendText also marks the link dead.
     */
    private static void send(JsonObject o) {
        WebSocket s = socket;
        if (s == null) return;
        try {
            s.sendText(GSON.toJson(o), true).whenComplete((r, e) -> {
                // A failed/dropped send means the link is dead — abort so the
                // watchdog/redial recovers immediately.
                if (e != null) markDead();
            });
        } catch (Exception e) {
            markDead();
        }
    }

    /**
     * One instance per dial, so its fragment buffer belongs to a single link; callbacks run on the
     * socket's threads.
     */
    @Environment(EnvType.CLIENT)
    private static final class Listener implements WebSocket.Listener {
        private final StringBuilder buf = new StringBuilder();

        @Override
        public void onOpen(WebSocket ws) {
            lastRxMs = System.currentTimeMillis();
            // Demand is requested once without limit, so returning null from onText and onPong
            // never stalls delivery.
            ws.request(Long.MAX_VALUE);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            lastRxMs = System.currentTimeMillis();
            buf.append(data);
            if (last) {
                String m = buf.toString();
                // Cleared before handling, so a message that throws leaves nothing behind for the
                // next one.
                buf.setLength(0);
                try {
                    handle(m);
                } catch (Exception ignored) {
                }
            }
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            // Heartbeat reply — proves the link is alive both ways.
            lastRxMs = System.currentTimeMillis();
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // connecting and the timers are untouched; update() sees connected false and redials
            // once 5 s have passed since the previous dial.
            connected = false;
            socket = null;
            helloed = false;
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            // Same reset as onClose, so a transport error leads to the same backoff redial.
            connected = false;
            socket = null;
            helloed = false;
        }
    }

    /**
     * Only discordchat messages are shown; a missing user displays as ?, a missing msg as empty
     * text, and Gson parse errors propagate to onText, which ignores them.
     */
    private static void handle(String msg) {
        JsonObject o = GSON.fromJson(msg, JsonObject.class);
        if (o == null || !o.has("type")) return;
        if (!"discordchat".equals(o.get("type").getAsString())) return;
        String user = o.has("user") ? o.get("user").getAsString() : "?";
        String text = o.has("msg") ? o.get("msg").getAsString() : "";
        // Output is posted through class_310's execute so it runs there rather than on the socket
        // thread, and only when field_1724 is non-null.
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470("§9[Discord] §b" + user + "§7: §f" + text), false);
            }
        });
    }
}
