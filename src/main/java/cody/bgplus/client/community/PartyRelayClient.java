package cody.bgplus.client.community;

import cody.bgplus.client.config.ModConfig;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Live party link: one relay socket on the party's own channel
 * ({@code PartyFeature.partyChannelKey()}). Members send their pings and their
 * health + buffs; the relay hands both to every socket of the channel, the
 * sender included, so the own ping shows up in {@link #pings()} too.
 *
 * <p>Gated on {@code partyRelayEnabled}, the server allowlist, being online,
 * the relay URL, the community credentials and being in a party.
 */
@Environment(EnvType.CLIENT)
public final class PartyRelayClient {

    private PartyRelayClient() {}

    @Environment(EnvType.CLIENT)
    public static final class PingMsg {
        public String username, dim, block;
        public int x, y, z;
        /** When this ping arrived; pings() drops it after the ping duration. */
        long receivedMs;
    }

    /** A member's self-reported health and buff names. */
    @Environment(EnvType.CLIENT)
    public record Status(float hp, float max, List<String> buffs, long receivedMs) {}

    /** Keyed by lower-cased username. */
    private static final Map<String, PingMsg> PINGS = new ConcurrentHashMap<>();
    private static final Map<String, Status> STATUS = new ConcurrentHashMap<>();
    private static final RelaySocket LINK = new RelaySocket(PartyRelayClient::onMessage, PartyRelayClient::onOpen);

    private static volatile String channel;
    /** Last status sent on this link, and when; a change goes out at most once a second. */
    private static volatile String lastStatus;
    private static volatile long lastStatusMs = 0L;

    public static boolean isConnected() {
        return LINK.isConnected();
    }

    /** Idempotent reconcile, called every tick; a null channel (no party) drops the link. */
    public static void update(String token, String username, String channel) {
        // channel != null is part of want, so whenever want holds the channel is non-null.
        boolean want = LINK.update(ModConfig.get().partyRelayEnabled && channel != null, token, username, channel);
        // Another party (or none): the old party's pings and health no longer apply.
        if (!want || !channel.equals(PartyRelayClient.channel)) clearParty();
        // Stored as null when unwanted, so joining any party later counts as a change and clears
        // again.
        PartyRelayClient.channel = want ? channel : null;
    }

    public static void disconnect() {
        LINK.disconnect();
        clearParty();
    }

    private static void clearParty() {
        PINGS.clear();
        STATUS.clear();
    }

    private static void onOpen() {
        // A fresh link has not had our status yet.
        lastStatus = null;
    }

    /** Current pings of the party, own included; entries older than the ping duration are dropped. */
    public static Map<String, PingMsg> pings() {
        // Durations under 5 s are raised to 5 s. For example, 3 gives 5000 ms and 30 gives 30000
        // ms.
        long ttl = Math.max(5, ModConfig.get().partyPingDurationSeconds) * 1000L;
        long now = System.currentTimeMillis();
        // Pruned only when read. The returned view is live and can change after it is returned.
        PINGS.values().removeIf(p -> now - p.receivedMs > ttl);
        return Collections.unmodifiableMap(PINGS);
    }

    /** Self-reported health of the party members, by lower-cased username. */
    public static Map<String, Status> status() {
        // A live read-only view. Status entries never expire; they are only cleared with the
        // party.
        return Collections.unmodifiableMap(STATUS);
    }

    public static void sendPing(int x, int y, int z, String dim, String block, boolean active) {
        // While the link is down the ping is dropped, not queued.
        if (!LINK.isConnected()) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "ping");
        o.addProperty("x", x);
        o.addProperty("y", y);
        o.addProperty("z", z);
        o.addProperty("dim", dim);
        o.addProperty("block", block);
        o.addProperty("active", active);
        LINK.send(o);
    }

    /** Sends own health and buff names when they changed, at most once a second. */
    public static void sendStatus(float hp, float max, List<String> buffs) {
        if (!LINK.isConnected()) return;
        long now = System.currentTimeMillis();
        // The throttle is checked before the change test, so a change within a second of the last
        // send waits for a later call.
        if (now - lastStatusMs < 1000L) return;
        // Values are rounded, so 19.6/20 and 20.4/20 with the same buffs both give "20/20[Haste]"
        // and are not resent.
        String key = Math.round(hp) + "/" + Math.round(max) + buffs;
        if (key.equals(lastStatus)) return;
        JsonObject o = new JsonObject();
        o.addProperty("type", "status");
        o.addProperty("hp", hp);
        o.addProperty("max", max);
        JsonArray arr = new JsonArray();
        for (String b : buffs) arr.add(b);
        o.add("buffs", arr);
        // Key and time are recorded only when the frame was handed off, so a failed send retries
        // on the next call.
        if (LINK.send(o)) {
            lastStatus = key;
            lastStatusMs = now;
        }
    }

    /** One whole text message from the relay, as the socket's listener hands it on. */
    static void handle(String msg) {
        LINK.handle(msg);
    }

    private static void onMessage(JsonObject o) {
        // Frames without a username cannot be keyed and are dropped.
        if (!o.has("username")) return;
        String user = o.get("username").getAsString();
        // Lower-cased so one member under different casings keeps one entry.
        String key = user.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        // A ping without x, y or z, or a status without hp or max, throws and is dropped by
        // RelaySocket.handle.
        switch (o.get("type").getAsString()) {
            case "ping" -> {
                // active:false clears that member's ping.
                if (o.has("active") && !o.get("active").getAsBoolean()) {
                    PINGS.remove(key);
                    return;
                }
                PingMsg p = new PingMsg();
                p.username = user;
                p.x = o.get("x").getAsInt();
                p.y = o.get("y").getAsInt();
                p.z = o.get("z").getAsInt();
                p.dim = o.has("dim") ? o.get("dim").getAsString() : "";
                p.block = o.has("block") ? o.get("block").getAsString() : "";
                p.receivedMs = now;
                PINGS.put(key, p);
            }
            case "status" -> {
                List<String> buffs = new ArrayList<>();
                if (o.has("buffs") && o.get("buffs").isJsonArray()) {
                    for (JsonElement b : o.getAsJsonArray("buffs")) buffs.add(b.getAsString());
                }
                STATUS.put(key, new Status(o.get("hp").getAsFloat(), o.get("max").getAsFloat(), buffs, now));
            }
            default -> {
                // Other message types are ignored.
            }
        }
    }
}
