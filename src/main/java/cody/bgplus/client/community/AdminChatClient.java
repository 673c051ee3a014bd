/*
 * Keeps one WebSocket open to the relay's admin channel, but only while a gate checked on every
 * tick still holds. It sends outgoing chat text to that channel and shows incoming chat lines in
 * local chat. Each tick, update() checks eligible(), then either watchdogs a live link with pings
 * and a receive timeout or dials through connect() at most once every five seconds. All link state
 * sits in static volatile fields that both the tick thread and the WebSocket callback threads
 * write, and connect, markDead, disconnect and the Listener callbacks each reset parts of it. A
 * reply of type denied sets a flag that nothing in this class clears, so the client then stays
 * offline.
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
 * Persistent WebSocket to the private "bgplus-admin" channel of the relay.
 * Mirrors {@link BridgeRelayClient} (heartbeat ping + dead-link timeout) but
 * gates on BOTH the community role being "admin" AND the live server
 * allowlist, so it tears itself down if we leave an allowed server.
 */
@Environment(EnvType.CLIENT)
public final class AdminChatClient {

    /**
     * Static-only holder; never instantiated.
     */
    private AdminChatClient() {}

    /**
     * Channel name carried in each hello frame built by sendHello.
     */
    private static final String CHANNEL = "bgplus-admin";
    private static final Gson GSON = new Gson();

    /**
     * Current link, or null when down; methods copy it into a local before use because another
     * thread may null the field in between.
     */
    private static volatile WebSocket socket;
    private static volatile boolean connected = false;
    /**
     * True from the start of connect() until its future completes or it throws; while set,
     * update() will not dial again.
     */
    private static volatile boolean connecting = false;
    /**
     * Marks that a hello has gone out on the current link; every teardown path clears it.
     */
    private static volatile boolean helloed = false;
    /**
     * Latched by a denied reply; nothing in this class resets it.
     */
    private static volatile boolean denied = false;
    /**
     * Time of the last dial; 0 lets the next update() dial at once, since now - 0 is far above the
     * 5000 ms backoff.
     */
    private static volatile long lastAttemptMs = 0;
    /**
     * Last time a frame or pong arrived; 0 means unset, which skips the timeout check.
     */
    private static volatile long lastRxMs = 0L;
    private static volatile long lastPingSentMs = 0L;
    /**
     * A ping goes out once more than 7 s have passed since the last one; 35 s with nothing
     * received, five ping intervals, counts as a dead link.
     */
    private static final long HEARTBEAT_MS = 7_000L;
    private static final long LINK_TIMEOUT_MS = 35_000L;

    public static boolean isConnected() {
        return connected;
    }

    /** True if the relay rejected the session with "denied". */
    public static boolean wasDenied() {
        return denied;
    }

    /**
     * Single gate used by {@link #update} and the GUI. Returns false if any
     * condition fails (disabled, not admin, not on an allowed server,
     * offline, no relay URL, or no community token).
     */
    public static boolean eligible() {
        // The && chain is checked left to right, so the config flags and role are tested before
        // ServerGuard and NetGuard are called.
        ModConfig c = ModConfig.get();
        return c.adminChatEnabled
                && "admin".equalsIgnoreCase(c.communityRole)
                && ServerGuard.onLiveServer()
                && NetGuard.online()
                && c.partyRelayUrl != null && !c.partyRelayUrl.isBlank()
                && c.communityToken != null && !c.communityToken.isBlank();
    }

    /** Idempotent reconcile, called every tick (toggle / server / online / role). */
    public static void update() {
        ModConfig c = ModConfig.get();

        if (!eligible()) {
            // Tearing down only when something is open keeps this per-tick call cheap while
            // already idle.
            if (socket != null || connected || connecting) disconnect();
            return;
        }

        if (denied) return; // rejected by the relay; stay down.

        if (connected) {
            long now = System.currentTimeMillis();
            // Example: last frame at t=100000 and now=136000 gives 36000 > 35000, so the link is
            // aborted and lastAttemptMs is zeroed so the next tick dials without waiting out the
            // backoff.
            if (lastRxMs != 0L && now - lastRxMs > LINK_TIMEOUT_MS) {
                markDead();
                lastAttemptMs = 0L;
                return;
            }
            if (now - lastPingSentMs > HEARTBEAT_MS) {
                // The send time is stamped before pinging so a failing ping is not retried every
                // tick; a failed future and a thrown exception both abort the link.
                lastPingSentMs = now;
                WebSocket s = socket;
                if (s != null) {
                    try {
                        s.sendPing(ByteBuffer.allocate(0)).whenComplete((r, e) -> {
                            if (e != null) markDead();
                        });
                    } catch (Exception e) {
                        markDead();
                    }
                }
            }
            // connect() sets helloed after its own hello, so this only sends when the flag was
            // cleared while connected stayed true.
            if (!helloed) {
                helloed = true;
                sendHello(c.communityToken, c.communityUsername);
            }
            return;
        }
        if (connecting) return;
        long now = System.currentTimeMillis();
        // Backoff: a dial at t=0 blocks further dials until t=5000.
        if (now - lastAttemptMs < 5_000L) return;
        lastAttemptMs = now;
        connect(c.partyRelayUrl, c.communityToken, c.communityUsername);
    }

    /** Sends a mod-channel message. */
    public static boolean sendChat(String text) {
        // Returns false with nothing sent when offline or the text is blank; otherwise returns
        // whether send() queued the frame, not whether the relay received it.
        if (!connected || text == null || text.isBlank()) return false;
        JsonObject o = new JsonObject();
        o.addProperty("type", "chat");
        o.addProperty("text", text);
        return send(o);
    }

    /**
     * Dials asynchronously with a fresh HttpClient; update() returns at once and learns the
     * outcome only through the flags the completion callback sets.
     */
    private static void connect(String url, String token, String username) {
        connecting = true;
        try {
            HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create(url), new Listener())
                    .whenComplete((ws, err) -> {
                        // Cleared first so both success and failure let update() move on.
                        connecting = false;
                        if (err != null || ws == null) {
                            connected = false;
                            socket = null;
                            return;
                        }
                        socket = ws;
                        connected = true;
                        // helloed is set before the hello so update() does not send a second one,
                        // and both timers start at the connect time so the watchdog never fires on
                        // values left from an earlier link.
                        helloed = true;
                        long t = System.currentTimeMillis();
                        lastRxMs = t;
                        lastPingSentMs = t;
                        sendHello(token, username);
                    });
        } catch (Exception e) {
            // A synchronous throw, for example from URI.create on a malformed URL, would otherwise
            // leave connecting true and block every later dial; lastAttemptMs is already stamped,
            // so the retry waits the usual 5 s.
            connecting = false;
            connected = false;
        }
    }

    public static void disconnect() {
        // State is cleared before the close frame so other threads see the link as down at once;
        // unlike markDead this also zeroes the timers and connecting, closes normally instead of
        // aborting, and leaves denied as is.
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
        // The socket is read before the field is nulled so it can still be aborted; connecting and
        // the timers are left unchanged.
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
     * Token, username and channel go out as one JSON text frame; the result is ignored, and a
     * failed send tears the link down through send().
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
     * Returns true once the frame is queued, false with no socket or on a synchronous error; an
     * asynchronous failure later calls markDead.
     */
    private static boolean send(JsonObject o) {
        WebSocket s = socket;
        if (s == null) return false;
        try {
            s.sendText(GSON.toJson(o), true).whenComplete((r, e) -> {
                if (e != null) markDead();
            });
            return true;
        } catch (Exception e) {
            markDead();
            return false;
        }
    }

    /**
     * Callbacks run on the socket's threads, not the tick thread; each received frame or pong
     * refreshes lastRxMs for the watchdog in update().
     */
    @Environment(EnvType.CLIENT)
    private static final class Listener implements WebSocket.Listener {
        /**
         * Collects fragments of one text message until last is true; each dial gets its own
         * Listener, so fragments from different links never mix.
         */
        private final StringBuilder buf = new StringBuilder();

        @Override
        public void onOpen(WebSocket ws) {
            lastRxMs = System.currentTimeMillis();
            // Unlimited demand is requested once, so no later callback needs to call request
            // again.
            ws.request(Long.MAX_VALUE);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            lastRxMs = System.currentTimeMillis();
            buf.append(data);
            if (last) {
                String msg = buf.toString();
                // The buffer is reset before handling, so a message that throws leaves no stale
                // prefix for the next one.
                buf.setLength(0);
                try {
                    handle(msg);
                } catch (Exception e) {
                    // Malformed frame — ignore.
                }
            }
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            lastRxMs = System.currentTimeMillis();
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            // connecting and the timers are left alone; update() sees connected false and redials
            // once 5 s have passed since the last dial.
            connected = false;
            socket = null;
            helloed = false;
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            connected = false;
            socket = null;
            helloed = false;
        }
    }

    /**
     * A malformed payload makes Gson throw, and onText swallows that; chat frames need both
     * username and text, and every type other than chat and denied is dropped.
     */
    private static void handle(String msg) {
        JsonObject o = GSON.fromJson(msg, JsonObject.class);
        if (o == null || !o.has("type")) return;
        switch (o.get("type").getAsString()) {
            case "chat" -> {
                if (!o.has("username") || !o.has("text")) return;
                String user = o.get("username").getAsString();
                String text = o.get("text").getAsString();
                // Shown in local chat; the red prefix marks mod-channel messages.
                announce("§c[Mod Chat] §f" + user + "§c: §7" + text);
            }
            case "denied" -> {
                // Rejected by the relay. Stay down this session.
                denied = true;
                connected = false;
            }
            default -> {
                // Other message types are ignored.
            }
        }
    }

    /**
     * The line is posted through class_310's execute so it is added there rather than on the
     * socket thread, and only when field_1724 is non-null.
     */
    private static void announce(String text) {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470(text), false);
            }
        });
    }
}
