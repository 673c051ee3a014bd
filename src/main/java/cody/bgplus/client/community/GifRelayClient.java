package cody.bgplus.client.community;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.media.ChatGifs;

import com.google.gson.JsonObject;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Shared chat gifs: a relay socket on the "bgplus-gif" channel. A played gif
 * goes out as its hosted map-server path; the relay passes it to the other
 * users only (the sender shows its own copy), each shown as a {@code [gif]}
 * chip in chat.
 *
 * <p>Gated on {@code chatGifEnabled} and {@code chatGifShareEnabled}, the
 * server allowlist, being online and the community credentials.
 */
@Environment(EnvType.CLIENT)
public final class GifRelayClient {

    private GifRelayClient() {}

    private static final String CHANNEL = "bgplus-gif";
    /**
     * There is nothing to reset when this link opens, so the open hook is empty.
     */
    private static final RelaySocket LINK = new RelaySocket(GifRelayClient::onMessage, () -> {});

    /** Idempotent reconcile, called every tick. */
    public static void update(String token, String username) {
        ModConfig c = ModConfig.get();
        // Both switches must be on. Either one off drops the link.
        LINK.update(c.chatGifEnabled && c.chatGifShareEnabled, token, username, CHANNEL);
    }

    /** Sends a resolved gif to the other users; false while the relay is not connected. */
    public static boolean sendGif(String path, int w, int h, String name) {
        if (!LINK.isConnected()) return false;
        JsonObject o = new JsonObject();
        o.addProperty("type", "gif");
        o.addProperty("path", path);
        o.addProperty("w", w);
        o.addProperty("h", h);
        o.addProperty("name", name);
        // True only means the frame was handed to the socket, not that anyone received it.
        return LINK.send(o);
    }

    /** Chat line "from: [name gif]" with a chip for the hosted gif. Client thread. */
    public static void show(String from, String path, int w, int h, String name) {
        class_310 mc = class_310.method_1551();
        // With no player present, nothing is shown and no id is registered.
        if (mc.field_1724 == null) return;
        mc.field_1724.method_7353(class_2561.method_43470("§b" + from + "§7: ")
                .method_10852(ChatGifs.token(GifResolveClient.registerResolved(path, w, h), name)), false);
    }

    private static void onMessage(JsonObject o) {
        // "type" is present here because RelaySocket drops untyped frames before this runs.
        if (!"gif".equals(o.get("type").getAsString()) || !o.has("path")) return;
        String from = o.has("username") ? o.get("username").getAsString() : "?";
        String path = o.get("path").getAsString();
        // A missing size reads as 0.
        int w = o.has("w") ? o.get("w").getAsInt() : 0;
        int h = o.has("h") ? o.get("h").getAsInt() : 0;
        String name = o.has("name") ? o.get("name").getAsString() : null;
        // Relay callbacks arrive off the client thread, so chat is written through execute().
        class_310.method_1551().execute(() -> show(from, path, w, h, name));
    }
}
