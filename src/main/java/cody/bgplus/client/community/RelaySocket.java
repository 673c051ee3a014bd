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
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One relay channel socket, shared by the party, presence and gif clients. The connection
 * handling is the one of {@link EmoteRelayClient}: hello on open, 5 s dial backoff, 7 s heartbeat
 * ping, 35 s dead-link watchdog, and a {@code denied} reply keeps the link down.
 */
@Environment(EnvType.CLIENT)
final class RelaySocket {
    private static final Gson GSON = new Gson();
    private static final long HEARTBEAT_MS = 7_000L;
    /**
     * That is five heartbeat periods (35 s / 7 s) of silence before the link counts as dead.
     */
    private static final long LINK_TIMEOUT_MS = 35_000L;

    private final Consumer<JsonObject> onMessage;
    /** Runs once a new link is open and helloed. */
    private final Runnable onOpen;

    private volatile WebSocket socket;
    private volatile boolean connected = false;
    private volatile boolean connecting = false;
    /** Set by a "denied" reply and never cleared, like AdminChatClient's. */
    private volatile boolean denied = false;
    private volatile long lastAttemptMs = 0;
    private volatile long lastRxMs = 0L;
    private volatile long lastPingSentMs = 0L;
    /** Channel of the open (or dialling) link; a different one means redial. */
    private volatile String channel;

    RelaySocket(Consumer<JsonObject> onMessage, Runnable onOpen) {
        this.onMessage = onMessage;
        this.onOpen = onOpen;
    }

    boolean isConnected() {
        return connected;
    }

    /**
     * Idempotent reconcile, called every tick. The link is wanted when the caller's own gate
     * {@code enabled} holds and so do the ones every relay channel shares (allowed server, online,
     * relay URL, token and username set); returns whether it is.
     */
    boolean update(boolean enabled, String token, String username, String chan) {
        // Every relay channel dials the party relay URL.
        String url = ModConfig.get().partyRelayUrl;
        boolean want = enabled
                && ServerGuard.isAllowed()
                && NetGuard.online()
                && url != null && !url.isBlank()
                && token != null && !token.isBlank()
                && username != null && !username.isBlank();
        // Reconciled even when not wanted, so turning any gate off tears the link down.
        reconcile(want, url, token, username, chan);
        return want;
    }

    private void reconcile(boolean want, String url, String token, String username, String chan) {
        if (!want) {
            if (socket != null || connected || connecting) disconnect();
            return;
        }
        // Once denied, this socket never dials again, even after the gates change.
        if (denied) return;
        // A new channel (another party) drops the old link and dials at once.
        if (channel != null && !channel.equals(chan)) {
            disconnect();
            lastAttemptMs = 0L;
        }
        if (connected) {
            long now = System.currentTimeMillis();
            // A lastRxMs of 0 means nothing has been recorded yet, and the watchdog waits.
            if (lastRxMs != 0L && now - lastRxMs > LINK_TIMEOUT_MS) {
                markDead();
                // Zeroed so the redial is not held back by the backoff.
                lastAttemptMs = 0L;
                return;
            }
            if (now - lastPingSentMs > HEARTBEAT_MS) {
                // Stamped before sending so a slow ping is not repeated every tick.
                lastPingSentMs = now;
                WebSocket s = socket;
                if (s != null) {
                    try {
                        // Empty payload. The pong refreshes lastRxMs in the listener.
                        s.sendPing(ByteBuffer.allocate(0)).whenComplete((r, e) -> {
                            if (e != null) markDead();
                        });
                    } catch (Exception e) {
                        markDead();
                    }
                }
            }
            return;
        }
        // Only one dial at a time. The completion clears connecting.
        if (connecting) return;
        long now = System.currentTimeMillis();
        // For example, a dial at t=0 allows the next one at t≥5000 ms.
        if (now - lastAttemptMs < 5_000L) return; // backoff
        lastAttemptMs = now;
        connect(url, token, username, chan);
    }

    private void connect(String url, String token, String username, String chan) {
        connecting = true;
        // Set before dialling so the completion can tell whether a disconnect or channel change
        // happened meanwhile.
        channel = chan;
        try {
            HttpClient.newHttpClient().newWebSocketBuilder()
                    .header("User-Agent", "BlockgamePlus")
                    .buildAsync(URI.create(url), new Listener())
                    .whenComplete((ws, err) -> {
                        // The link was dropped (or moved to another channel) while dialling.
                        if (!chan.equals(channel)) {
                            if (ws != null) ws.abort();
                            return;
                        }
                        connecting = false;
                        // On failure connecting is already false, and the backoff spaces the
                        // retry.
                        if (err != null || ws == null) {
                            connected = false;
                            socket = null;
                            return;
                        }
                        socket = ws;
                        connected = true;
                        long t = System.currentTimeMillis();
                        // Fresh timestamps, so the watchdog counts from the open and the first
                        // ping waits 7 s.
                        lastRxMs = t;
                        lastPingSentMs = t;
                        JsonObject o = new JsonObject();
                        o.addProperty("type", "hello");
                        o.addProperty("token", token);
                        o.addProperty("username", username);
                        o.addProperty("channel", chan);
                        // The hello goes out before the onOpen hook, so it is always the first
                        // frame on a link.
                        send(o);
                        onOpen.run();
                    });
        } catch (Exception e) {
            // Errors thrown synchronously, such as from URI.create, end the attempt. The next one
            // waits for the backoff.
            connecting = false;
            connected = false;
        }
    }

    void disconnect() {
        // Taken and nulled first so later sends see the link down at once.
        WebSocket s = socket;
        socket = null;
        // A null channel makes a dial still in progress abort its socket on completion.
        channel = null;
        connected = false;
        connecting = false;
        lastRxMs = 0L;
        lastPingSentMs = 0L;
        if (s != null) {
            try {
                // A failed close is ignored because the socket is discarded either way.
                s.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
            } catch (Exception ignored) {
            }
        }
    }

    /** Abort, not close: a dead link cannot complete the close handshake. */
    private void markDead() {
        WebSocket s = socket;
        // Channel is kept, so the next reconcile redials the same channel after the backoff.
        connected = false;
        socket = null;
        if (s != null) {
            try {
                s.abort();
            } catch (Exception ignored) {
            }
        }
    }

    /** Sends one frame; false while the link is down. */
    boolean send(JsonObject o) {
        WebSocket s = socket;
        if (s == null) return false;
        try {
            // Sent as one whole message. An asynchronous failure marks the link dead.
            s.sendText(GSON.toJson(o), true).whenComplete((r, e) -> {
                if (e != null) markDead();
            });
            // True only means the frame was queued.
            return true;
        } catch (Exception e) {
            markDead();
            return false;
        }
    }

    /** One whole text message from the relay; invalid JSON and untyped frames are dropped. */
    void handle(String msg) {
        JsonObject o;
        try {
            o = GSON.fromJson(msg, JsonObject.class);
        } catch (Exception e) {
            return;
        }
        if (o == null || !o.has("type")) return;
        if ("denied".equals(o.get("type").getAsString())) {
            // Kept across disconnects. Only a new RelaySocket dials again.
            denied = true;
            // As AdminChatClient: the refused link no longer counts as up.
            connected = false;
            return;
        }
        try {
            onMessage.accept(o);
        } catch (Exception ignored) {
            // Malformed payload from a peer — never crash on bad input.
        }
    }

    @Environment(EnvType.CLIENT)
    private final class Listener implements WebSocket.Listener {
        /**
         * Joins the fragments of one message until the last one arrives.
         */
        private final StringBuilder buf = new StringBuilder();

        @Override
        public void onOpen(WebSocket ws) {
            lastRxMs = System.currentTimeMillis();
            // Unbounded demand, so no further request() calls are needed.
            ws.request(Long.MAX_VALUE);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            lastRxMs = System.currentTimeMillis();
            buf.append(data);
            if (last) {
                String msg = buf.toString();
                // Cleared before handling so the next message starts empty.
                buf.setLength(0);
                handle(msg);
            }
            // Returning null tells the WebSocket the data is done with. It was already copied into
            // buf.
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            lastRxMs = System.currentTimeMillis();
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            // Only the current socket's close counts, so a late close from a replaced socket
            // leaves the new link up.
            if (socket == ws) {
                connected = false;
                socket = null;
            }
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            if (socket == ws) {
                connected = false;
                socket = null;
            }
        }
    }
}
