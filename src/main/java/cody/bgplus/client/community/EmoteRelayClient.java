package cody.bgplus.client.community;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.dialogue.DialogueAnimation;
import cody.bgplus.client.emote.Emote;
import cody.bgplus.client.emote.EmoteOptions;
import cody.bgplus.client.emote.EmotePlayerManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

/**
 * Persistent WebSocket to the "bgplus-emotes" channel of the relay, so other
 * bgplus users see your emotes (and you see theirs).
 *
 * <p>Deliberately a SEPARATE socket from {@code BridgeRelayClient} (its own
 * channel), NOT a sub-channel on the chat bridge. Mirrors the bridge's
 * heartbeat/dead-link/backoff pattern so a dropped link is detected and
 * recovers.
 *
 * <p>Gated on {@code emotesEnabled}, the server allowlist, being online and
 * the community credentials; {@link #update} disconnects as soon as any of
 * these stops holding. {@link #broadcast} is simply a no-op while the socket
 * isn't open.
 */
@Environment(EnvType.CLIENT)
public final class EmoteRelayClient {

    private EmoteRelayClient() {}

    /**
     * Its own channel and socket, kept apart from the chat bridge.
     */
    private static final String CHANNEL = "bgplus-emotes";
    private static final Gson GSON = new Gson();

    private static volatile WebSocket socket;
    private static volatile boolean connected = false;
    private static volatile boolean connecting = false;
    private static volatile long lastAttemptMs = 0;
    /**
     * Updated each eligible tick, but nothing in this class reads it.
     */
    private static volatile String selfUser = "";
    /** lastRx/lastPing drive the heartbeat + dead-link watchdog (abort+redial). */
    private static volatile long lastRxMs = 0L;
    private static volatile long lastPingSentMs = 0L;
    private static final long HEARTBEAT_MS = 7_000L;   // ping interval
    /**
     * 35 s is five 7 s heartbeats with no frame or pong.
     */
    private static final long LINK_TIMEOUT_MS = 35_000L; // nothing received this long = dead link -> abort+redial

    public static boolean isConnected() {
        return connected;
    }

    /** Idempotent reconcile, called every tick (toggle / server / online). */
    public static void update(String token, String username) {
        ModConfig c = ModConfig.get();
        boolean want = c.emotesEnabled
                && ServerGuard.isAllowed()
                && NetGuard.online()
                && c.partyRelayUrl != null && !c.partyRelayUrl.isBlank()
                && token != null && !token.isBlank()
                && username != null && !username.isBlank();
        if (!want) {
            // Only acts if a socket is open or a dial is pending, so idle ticks do nothing.
            if (socket != null || connected || connecting) disconnect();
            return;
        }
        selfUser = username;
        if (connected) {
            long now = System.currentTimeMillis();
            // A dead link often makes the client STOP receiving too, so drive the
            // watchdog here each tick: if nothing has arrived for too long,
            // abort+redial.
            if (lastRxMs != 0L && now - lastRxMs > LINK_TIMEOUT_MS) {
                markDead();
                // Clears the backoff so the redial happens on the next tick instead of up to 5 s
                // later.
                lastAttemptMs = 0L;
                return;
            }
            // Heartbeat keeps the link alive between emotes; a failed ping send
            // aborts the dead link for redial.
            if (now - lastPingSentMs > HEARTBEAT_MS) {
                // Set before sending so a pending ping is not repeated on the next tick.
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
            // There is no hello retry here. The only hello is sent once, by connect(), per link.
            return;
        }
        // Prevents a second buildAsync while one is outstanding.
        if (connecting) return;
        long now = System.currentTimeMillis();
        // At most one dial every 5 s.
        if (now - lastAttemptMs < 5_000L) return; // backoff
        lastAttemptMs = now;
        connect(c.partyRelayUrl, token, username);
    }

    private static void connect(String url, String token, String username) {
        connecting = true;
        try {
            HttpClient.newHttpClient().newWebSocketBuilder()
                    .header("User-Agent", "BlockgamePlus")
                    .buildAsync(URI.create(url), new Listener())
                    .whenComplete((ws, err) -> {
                        connecting = false;
                        if (err != null || ws == null) {
                            connected = false;
                            socket = null;
                            return;
                        }
                        socket = ws;
                        connected = true;
                        long t = System.currentTimeMillis();
                        // Starting both clocks at open gives a full timeout window and delays the
                        // first ping by 7 s.
                        lastRxMs = t;
                        lastPingSentMs = t;
                        sendHello(token, username);
                    });
        } catch (Exception e) {
            // A synchronous failure, such as a malformed URL, resets the flags so backoff can
            // retry.
            connecting = false;
            connected = false;
        }
    }

    public static void disconnect() {
        // Clears the field first so a late send or ping failure finds no socket to abort.
        WebSocket s = socket;
        socket = null;
        connected = false;
        connecting = false;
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
        // Abort, not close: a dead link cannot complete the close handshake.
        WebSocket s = socket;
        connected = false;
        socket = null;
        if (s != null) {
            try {
                s.abort();
            } catch (Exception ignored) {
            }
        }
    }

    private static void sendHello(String token, String username) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "hello");
        o.addProperty("token", token);
        o.addProperty("username", username);
        o.addProperty("channel", CHANNEL);
        send(o);
    }

    /** Broadcast a played emote to other bgplus users. No-op until connected. */
    public static void broadcast(UUID self, Emote emote) {
        // Dropped silently while disconnected or on null input. The clip and options are
        // serialized whole, so the receiver needs no local copy of the emote.
        if (!connected || self == null || emote == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "emote");
        o.addProperty("uuid", self.toString());
        o.addProperty("emoteId", emote.id);
        o.addProperty("name", emote.name);
        o.add("clip", GSON.toJsonTree(emote.clip));
        o.add("opts", GSON.toJsonTree(emote.options()));
        send(o);
    }

    /** Broadcast an emote stop so receivers end it now. */
    public static void broadcastStop(UUID self) {
        // Receivers stop whatever emote is playing for this UUID.
        if (!connected || self == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "emote_stop");
        o.addProperty("uuid", self.toString());
        send(o);
    }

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

    @Environment(EnvType.CLIENT)
    private static final class Listener implements WebSocket.Listener {
        private final StringBuilder buf = new StringBuilder();

        @Override
        public void onOpen(WebSocket ws) {
            lastRxMs = System.currentTimeMillis();
            // Requests all messages at once so the listener never stalls on flow control.
            ws.request(Long.MAX_VALUE);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            // Any frame, even a fragment, proves the link is alive.
            lastRxMs = System.currentTimeMillis();
            buf.append(data);
            // Fragments are joined until the last one; a bad message is discarded without
            // affecting the link.
            if (last) {
                String msg = buf.toString();
                buf.setLength(0);
                try {
                    handle(msg);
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
        public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            // Clears the state so update() redials after backoff while still eligible.
            connected = false;
            socket = null;
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            connected = false;
            socket = null;
        }
    }

    /**
     * Invalid JSON throws, and onText swallows the exception. A JSON null is rejected by the next
     * check.
     */
    private static void handle(String msg) {
        JsonObject o = GSON.fromJson(msg, JsonObject.class);
        if (o == null || !o.has("type")) return;
        switch (o.get("type").getAsString()) {
            case "emote" -> applyEmote(o);
            case "emote_stop" -> {
                UUID id = parseUuid(o);
                if (id != null) {
                    // The stop runs on the client thread, where the emote player state is used.
                    class_310.method_1551().execute(() -> EmotePlayerManager.stop(id));
                }
            }
            default -> {
                // Other message types are ignored.
            }
        }
    }

    private static void applyEmote(JsonObject o) {
        // A missing or malformed UUID drops the message.
        UUID id = parseUuid(o);
        if (id == null) return;
        class_310 mc = class_310.method_1551();
        // Don't replay our own echoed emote (we already play it locally).
        if (mc.field_1724 != null && id.equals(mc.field_1724.method_5667())) return;
        // Without a clip there is nothing to play.
        if (!o.has("clip")) return;
        try {
            DialogueAnimation clip = GSON.fromJson(o.get("clip"), DialogueAnimation.class);
            if (clip == null) return;
            // A payload without options plays with default options.
            EmoteOptions opts = o.has("opts")
                    ? GSON.fromJson(o.get("opts"), EmoteOptions.class)
                    : new EmoteOptions();
            String emoteId = o.has("emoteId") ? o.get("emoteId").getAsString() : "";
            String name = o.has("name") ? o.get("name").getAsString() : "";
            Emote e = new Emote(emoteId, name, clip, opts);
            // Play on the client thread; re-check the toggle there.
            mc.execute(() -> {
                // The toggle can change between receipt and execution, so it is checked again on
                // the client thread.
                if (ModConfig.get().emotesEnabled) {
                    EmotePlayerManager.play(id, e);
                }
            });
        } catch (Exception ignored) {
            // Malformed payload from a peer — never crash on bad input.
        }
    }

    private static UUID parseUuid(JsonObject o) {
        try {
            // Returns null for a missing field or a string UUID.fromString rejects.
            return o.has("uuid") ? UUID.fromString(o.get("uuid").getAsString()) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
