/*
 * Keeps at most one WebSocket to the voice relay in static state shared by the client tick, the
 * capture thread and the socket callbacks. ensure is meant to be called repeatedly: it returns
 * early when already joined to the requested scope or while an attempt is pending, closes a socket
 * bound to another scope, and starts at most one new attempt per 4 s. After the handshake it sends
 * a JSON join naming the scope and user. Binary messages go to the sink set by setFrameSink, and
 * errors or a close clear the state so a later ensure reconnects.
 */
package cody.bgplus.client.voice;

import cody.bgplus.client.config.ModConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * WebSocket client for the backend {@code /voice} relay. Joins one channel scope
 * and exchanges binary voice frames (player identity + coords + PCM) with the
 * other players in it. Reconnect attempts are spaced at least 4 s apart.
 */
@Environment(EnvType.CLIENT)
public final class VoiceClient {
    private VoiceClient() {}

    private static volatile WebSocket socket;
    private static volatile boolean connected = false;
    private static volatile boolean connecting = false;
    private static volatile long lastAttemptMs = 0;
    /**
     * Scope of the live socket; ensure compares it with the requested channel to choose between
     * doing nothing and re-scoping.
     */
    private static volatile String joinedChannel = null;

    /**
     * Starts as a no-op so onBinary can call it before any sink is set; setFrameSink maps null
     * back to the no-op.
     */
    private static volatile Consumer<byte[]> onFrame = b -> {};
    public static void setFrameSink(Consumer<byte[]> sink) { onFrame = (sink != null) ? sink : (b -> {}); }
    public static boolean isConnected() { return connected; }

    /** Connect (or reconnect) to the given voice scope. No-op if already there. */
    public static void ensure(String url, String channel, String username) {
        if (url == null || url.isBlank() || channel == null || channel.isBlank()) { close(); return; }
        if (connected && channel.equals(joinedChannel)) return;       // already there
        if (connecting) return;                                       // attempt in flight
        if (connected && !channel.equals(joinedChannel)) close();     // re-scope (e.g. channel joined/left)
        long now = System.currentTimeMillis();
        // A re-scope close that lands within 4 s of the last attempt leaves voice disconnected
        // until a later call passes this check.
        if (now - lastAttemptMs < 4000) return;                       // backoff
        lastAttemptMs = now;
        connecting = true;
        final String user = username == null ? "" : username;
        try {
            String wsUrl = url.replaceFirst("^http", "ws");
            if (!wsUrl.endsWith("/voice")) wsUrl = wsUrl.replaceAll("/$", "") + "/voice";
            HttpClient.newHttpClient().newWebSocketBuilder()
                .header("User-Agent", "BlockgamePlus")
                .buildAsync(URI.create(wsUrl), new Listener(channel, user))
                .whenComplete((ws, err) -> {
                    // Cleared on success and failure alike, so after a failed attempt the next
                    // ensure can retry once the backoff passes.
                    connecting = false;
                    if (err != null || ws == null) { connected = false; return; }
                    socket = ws; connected = true; joinedChannel = channel;
                    // {"type":"join","channel":"<scope>","username":"<user>"} joins just the scope.
                    ws.sendText("{\"type\":\"join\",\"channel\":\"" + esc(channel) + "\",\"username\":\"" + esc(user) + "\"}", true);
                });
        } catch (Throwable t) { connecting = false; connected = false; }
    }

    /** Send one voice frame to the current scope. */
    public static void sendFrame(byte[] pcm) {
        WebSocket ws = socket;
        if (ws == null || !connected || pcm == null || pcm.length == 0) return;
        // A failed send only clears connected, which stops further sends and lets ensure open a
        // new socket after the backoff.
        try { ws.sendBinary(ByteBuffer.wrap(pcm), true); } catch (Throwable t) { connected = false; }
    }

    public static void close() {
        // State is cleared before the close handshake so concurrent sendFrame calls see no socket;
        // 1000 is the normal-closure code.
        WebSocket ws = socket; socket = null; connected = false; joinedChannel = null;
        if (ws != null) try { ws.sendClose(1000, "bye"); } catch (Throwable ignored) {}
    }

    private static String esc(String s) {
        // Backslashes are escaped first so the ones added for quotes are not doubled again.
        return s == null ? "" : s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    @Environment(EnvType.CLIENT)
    private static final class Listener implements WebSocket.Listener {
        private final String chan, user;
        Listener(String chan, String user) { this.chan = chan; this.user = user; }
        /**
         * One message is requested at a time; every handler requests the next, so without those
         * calls delivery would stop.
         */
        @Override public void onOpen(WebSocket ws) { ws.request(1); }
        @Override public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            try {
                // The payload is copied out because returning null lets the WebSocket reuse the
                // buffer.
                byte[] b = new byte[data.remaining()]; data.get(b);
                if (ModConfig.get().voiceChatEnabled) onFrame.accept(b);
            } catch (Throwable ignored) {}
            ws.request(1); return null;
        }
        // Text frames are ignored, but still consumed so WebSocket flow control
        // keeps requesting further messages.
        @Override public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) { ws.request(1); return null; }
        @Override public void onError(WebSocket ws, Throwable error) {
            connected = false; socket = null; joinedChannel = null;
        }
        @Override public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
            connected = false; socket = null; joinedChannel = null; return null;
        }
    }
}
