/*
 * Static HTTP client for the community endpoint: each public method checks that the endpoint and
 * token are non-blank, starts a background thread with runAsync, sends a JSON POST through
 * postJson or a query-string GET through getJson, and turns the Gson-parsed reply into records
 * handed to a callback. Writes put their fields either in a nested data object or, for bulk
 * uploads, in a records array, while reads carry the token and filters as URL parameters. Most
 * fetches fall back to empty lists or default records when the server or network fails, and many
 * submits only log their outcome. The class keeps no mutable state beyond the shared Gson
 * instance. Each call gets its own thread, so two calls can finish in either order, and callbacks
 * run on those threads except where the not-connected check answers straight away on the caller's
 * thread.
 */
package cody.bgplus.client.community;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.NetGuard;
import cody.bgplus.client.dialogue.DialogueAnimation;
import cody.bgplus.client.emote.Emote;
import cody.bgplus.client.emote.EmoteLibrary;
import cody.bgplus.client.emote.EmoteOptions;
import cody.bgplus.client.emote.RemoteEmote;
import cody.bgplus.client.features.BootyStateManager;
import cody.bgplus.client.stats.LootRecord;
import cody.bgplus.client.stats.SupplyDropTracker;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Shared HTTP client for everything that talks to the community endpoint.
 * Requests run on a background thread, so callbacks usually fire there and GUI callers
 * must marshal results back to the render thread themselves.
 */
@Environment(EnvType.CLIENT)
public final class CommunityClient {

    /**
     * The private constructor blocks instances; every member is static and is reached through the
     * class name.
     */
    private CommunityClient() {}

    /**
     * A single Gson instance is shared by all request threads; Gson instances are thread-safe, so
     * concurrent calls can parse with it at the same time.
     */
    private static final Gson GSON = new Gson();

    /** How many records to send per bulk_submit HTTP request. */
    private static final int BULK_BATCH = 10;

    /** Bulk requests may take much longer than a normal call. */
    private static final int BULK_READ_TIMEOUT = 90_000;

    // ── Register ──────────────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    public record RegisterResult(String token, String role, String error) {
        /**
         * Success depends on the token alone: a reply with a role but no token, or with an empty
         * token string, counts as a failure.
         */
        public boolean isSuccess() { return token != null && !token.isEmpty(); }
        /**
         * register stores the marker string "pending" in the error field when the server reports
         * pending:true, so a pending result always has a null token and is never also a success.
         */
        public boolean isPending()  { return "pending".equals(error); }
    }

    /**
     * POST {@code {action:"register", username}}. A reply carrying a token is a success,
     * {@code pending:true} means awaiting approval, anything else is reported as an error.
     *
     * @param endpointUrl base endpoint URL
     * @param username    player's IGN
     * @param callback    called on background thread (directly when the endpoint is unset)
     */
    public static void register(String endpointUrl, String username,
                                Consumer<RegisterResult> callback) {
        // With no endpoint, the callback runs at once on the caller's thread and no thread is
        // started, so callers must handle both threads.
        if (endpointUrl.isBlank()) {
            callback.accept(new RegisterResult(null, null, "Endpoint URL not set"));
            return;
        }
        // Everything below runs on the new daemon thread, and every outcome, including exceptions,
        // reaches the callback exactly once.
        runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("action",   "register");
                body.addProperty("username", username);

                // postJson throws on offline mode, on a non-2xx status and on network errors, and
                // all of these land in the catch below.
                String raw  = postJson(endpointUrl, body.toString());
                // Gson returns null for an empty reply body, which is why the null check comes
                // next instead of a field access.
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);

                if (resp == null) {
                    callback.accept(new RegisterResult(null, null, "Empty response"));
                    return;
                }

                // The token check comes first, so a reply that carries both a token and
                // pending:true counts as a success. A missing role defaults to "player".
                if (resp.has("token")) {
                    String tok  = resp.get("token").getAsString();
                    String role = resp.has("role") ? resp.get("role").getAsString() : "player";
                    callback.accept(new RegisterResult(tok, role, null));
                } else if (resp.has("pending") && resp.get("pending").getAsBoolean()) {
                    callback.accept(new RegisterResult(null, null, "pending"));
                } else {
                    // A server "message" takes priority over "error", and a reply with neither
                    // becomes the generic "Unexpected response".
                    String err = resp.has("message") ? resp.get("message").getAsString()
                               : resp.has("error")   ? resp.get("error").getAsString()
                               : "Unexpected response";
                    callback.accept(new RegisterResult(null, null, err));
                }
            } catch (Exception ex) {
                // The exception message is both logged and passed to the UI; a message-less
                // exception produces the text "Network error: null".
                BlockgamePlus.LOGGER.warn("[Blockgame+] Community register error: {}", ex.getMessage());
                callback.accept(new RegisterResult(null, null, "Network error: " + ex.getMessage()));
            }
        });
    }

    // ── Push ──────────────────────────────────────────────────────────────────

    public static void submitSupplyDrop(String endpointUrl, String token, String username,
                                        SupplyDropTracker.SupplyDrop drop) {
        // With no endpoint or token, the method returns without any request or log, and it has no
        // callback to report this.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                JsonObject data = new JsonObject();
                // The lambda keeps a reference to drop, so its fields are read when the background
                // thread runs, not when this method is called.
                data.addProperty("landedMs", drop.landedMs);
                data.addProperty("landX",    drop.landX);
                data.addProperty("landY",    drop.landY);
                data.addProperty("landZ",    drop.landZ);

                JsonObject body = new JsonObject();
                body.addProperty("action",   "submit");
                body.addProperty("token",    token);
                body.addProperty("username", username);
                // The type value separates a new landing from the supply_collected report that
                // submitSupplyCollection sends for the same drop.
                body.addProperty("type",     "supply_drop");
                body.add("data", data);

                // The reply only goes to the debug log; callers cannot learn whether the server
                // accepted the drop.
                String resp = postJson(endpointUrl, body.toString());
                BlockgamePlus.LOGGER.debug("[Blockgame+] submitSupplyDrop response: {}", resp);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitSupplyDrop error: {}", ex.getMessage());
            }
        });
    }

    /**
     * Sends no landedMs; the drop is matched only by its three landing coordinates, so these must
     * equal the ones submitSupplyDrop sent.
     */
    public static void submitSupplyCollection(String endpointUrl, String token, String username,
                                               SupplyDropTracker.SupplyDrop drop) {
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                // Identify drop by landing position, include collection data
                JsonObject data = new JsonObject();
                data.addProperty("landX",      drop.landX);
                data.addProperty("landY",      drop.landY);
                data.addProperty("landZ",      drop.landZ);
                // A null collector is sent as an empty string, so the collectedBy key is present
                // in every report.
                data.addProperty("collectedBy", drop.collectedBy != null ? drop.collectedBy : "");
                data.addProperty("collectedMs", drop.collectedMs);

                JsonObject body = new JsonObject();
                body.addProperty("action",   "submit");
                body.addProperty("token",    token);
                body.addProperty("username", username);
                body.addProperty("type",     "supply_collected");
                body.add("data", data);

                String resp = postJson(endpointUrl, body.toString());
                BlockgamePlus.LOGGER.debug("[Blockgame+] submitSupplyCollection response: {}", resp);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitSupplyCollection error: {}", ex.getMessage());
            }
        });
    }

    // ── Pull ──────────────────────────────────────────────────────────────────

    public static void fetchCommunityDrops(String endpointUrl, String token, long sinceMs,
                                           Consumer<List<SupplyDropTracker.SupplyDrop>> callback) {
        // The immutable empty list goes to the callback synchronously on the caller's thread.
        if (endpointUrl.isBlank() || token.isBlank()) {
            callback.accept(List.of());
            return;
        }
        runAsync(() -> {
            try {
                // The endpoint is taken to have no query string of its own, because "?" is
                // appended directly. sinceMs goes in as a plain number, while the token is
                // URL-encoded.
                String url = endpointUrl
                        + "?action=community&type=supply_drops"
                        + "&sinceMs=" + sinceMs
                        + "&token=" + urlEncode(token);

                // getJson follows redirects and throws on any non-2xx status, which sends control
                // to the catch and an empty list.
                String raw  = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<SupplyDropTracker.SupplyDrop> drops = new ArrayList<>();

                // A missing supplyDrops key with a message logs a warning; a reply with neither
                // key yields an empty list with no log.
                if (resp != null && resp.has("supplyDrops")) {
                    for (JsonElement el : resp.getAsJsonArray("supplyDrops")) {
                        JsonObject obj = el.getAsJsonObject();
                        SupplyDropTracker.SupplyDrop d = new SupplyDropTracker.SupplyDrop();
                        // Each missing field falls back on its own: numbers to 0, submittedBy to
                        // null, so partial entries still produce a drop.
                        d.landedMs     = obj.has("landedMs")  ? obj.get("landedMs").getAsLong()  : 0;
                        d.landX        = obj.has("landX")     ? obj.get("landX").getAsInt()      : 0;
                        d.landY        = obj.has("landY")     ? obj.get("landY").getAsInt()      : 0;
                        d.landZ        = obj.has("landZ")     ? obj.get("landZ").getAsInt()      : 0;
                        d.submittedBy  = obj.has("submittedBy") ? obj.get("submittedBy").getAsString() : null;
                        // Every parsed drop is marked COMMUNITY, so code downstream can tell these
                        // apart from drops seen locally.
                        d.source       = SupplyDropTracker.Source.COMMUNITY;
                        // Collection info (present when a player has collected the drop)
                        d.collected    = obj.has("collected")   && obj.get("collected").getAsBoolean();
                        d.collectedBy  = obj.has("collectedBy") ? obj.get("collectedBy").getAsString() : null;
                        d.collectedMs  = obj.has("collectedMs") ? obj.get("collectedMs").getAsLong()   : 0;
                        drops.add(d);
                    }
                } else if (resp != null && resp.has("message")) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] Community fetch error: {}",
                            resp.get("message").getAsString());
                }
                // Success hands over a mutable ArrayList, while the early-return and error paths
                // hand over the immutable List.of().
                callback.accept(drops);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchCommunityDrops error: {}", ex.getMessage());
                // If any array element is not an object, getAsJsonObject throws, the drops parsed
                // so far are thrown away, and the callback receives an empty list.
                callback.accept(List.of());
            }
        });
    }

    /** Fetch all community-submitted booty chest waypoints. */
    public static void fetchBootyWaypoints(String endpointUrl, String token,
                                            Consumer<List<BootyStateManager.CommunityWaypoint>> callback) {
        // Not connected: an empty list is delivered synchronously and no request is made.
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(List.of()); return; }
        runAsync(() -> {
            try {
                // The request carries only the token; no time filter is sent, unlike the
                // supply-drop fetch.
                String url = endpointUrl + "?action=community&type=booty&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<BootyStateManager.CommunityWaypoint> out = new ArrayList<>();
                if (resp != null && resp.has("bootyWaypoints")) {
                    for (JsonElement el : resp.getAsJsonArray("bootyWaypoints")) {
                        JsonObject o = el.getAsJsonObject();
                        BootyStateManager.CommunityWaypoint w = new BootyStateManager.CommunityWaypoint();
                        // Missing coordinates default to 0 and missing strings to "", never to
                        // null as the supply-drop parser does for submittedBy.
                        w.x             = o.has("x") ? o.get("x").getAsInt() : 0;
                        w.y             = o.has("y") ? o.get("y").getAsInt() : 0;
                        w.z             = o.has("z") ? o.get("z").getAsInt() : 0;
                        w.structureName = o.has("structureName") ? o.get("structureName").getAsString() : "";
                        w.submittedBy   = o.has("submittedBy")   ? o.get("submittedBy").getAsString()   : "";
                        out.add(w);
                    }
                } else if (resp != null && resp.has("message")) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] Booty waypoint fetch error: {}",
                            resp.get("message").getAsString());
                }
                callback.accept(out);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchBootyWaypoints error: {}", ex.getMessage());
                // Any parse or network failure delivers the immutable empty list instead of a
                // partial one.
                callback.accept(List.of());
            }
        });
    }

    // ── Party ping sharing ────────────────────────────────────────────────────

    /**
     * Represents a single party ping fetched from the server.
     */
    @Environment(EnvType.CLIENT)
    public record PartyPingData(String username, int x, int y, int z, String dim, long ts) {}

    /**
     * Push a ping to {@code channel}, with its {@code active} flag.
     */
    public static void submitPartyPing(String endpointUrl, String token, String username,
                                        String channel, int x, int y, int z, String dim, boolean active) {
        // A null channel skips the push silently. A blank channel is still sent, because only null
        // is checked.
        if (endpointUrl.isBlank() || token.isBlank() || channel == null) return;
        runAsync(() -> {
            try {
                JsonObject data = new JsonObject();
                data.addProperty("channel", channel);
                data.addProperty("x",      x);
                data.addProperty("y",      y);
                data.addProperty("z",      z);
                data.addProperty("dim",    dim);
                // The active flag is sent exactly as given, next to the position, in the same data
                // object.
                data.addProperty("active", active);
                // The timestamp is taken when the background thread runs, from this client's
                // clock, not when the caller invoked the method.
                data.addProperty("ts",     System.currentTimeMillis());

                JsonObject body = new JsonObject();
                body.addProperty("action",   "party_push");
                body.addProperty("token",    token);
                body.addProperty("username", username);
                body.add("data", data);

                // The reply is discarded; only exceptions are visible, and only in the log.
                postJson(endpointUrl, body.toString());
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitPartyPing error: {}", ex.getMessage());
            }
        });
    }

    /**
     * Poll for pings on {@code channel}.
     * Returns an empty list on error.
     */
    public static void fetchPartyPings(String endpointUrl, String token, String channel,
                                        Consumer<List<PartyPingData>> callback) {
        // A null channel, like a missing endpoint or token, answers with an empty list on the
        // caller's thread.
        if (endpointUrl.isBlank() || token.isBlank() || channel == null) {
            callback.accept(List.of());
            return;
        }
        runAsync(() -> {
            try {
                // Both the channel and the token are URL-encoded, so channel names with spaces or
                // '&' stay in their own parameter.
                String url = endpointUrl
                        + "?action=party_poll"
                        + "&channel=" + urlEncode(channel)
                        + "&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<PartyPingData> out = new ArrayList<>();
                // Unlike the other pull methods, a server message is not logged here; an error
                // reply just yields an empty list.
                if (resp != null && resp.has("pings")) {
                    for (JsonElement el : resp.getAsJsonArray("pings")) {
                        JsonObject o = el.getAsJsonObject();
                        // Defaults for missing fields: username "?", coordinates and ts 0, dim "".
                        // An entry with no data still becomes a ping at the origin.
                        out.add(new PartyPingData(
                                o.has("username") ? o.get("username").getAsString() : "?",
                                o.has("x")        ? o.get("x").getAsInt()          : 0,
                                o.has("y")        ? o.get("y").getAsInt()          : 0,
                                o.has("z")        ? o.get("z").getAsInt()          : 0,
                                o.has("dim")      ? o.get("dim").getAsString()     : "",
                                o.has("ts")       ? o.get("ts").getAsLong()        : 0
                        ));
                    }
                }
                callback.accept(out);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchPartyPings error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    // ── Admin panel ───────────────────────────────────────────────────────────

    /** Represents a registered player returned by {@link #adminFetchPlayers}. */
    @Environment(EnvType.CLIENT)
    public record PlayerInfo(String username, String role) {}

    /**
     * Fetch the player roster.
     * @param callback called on the HTTP background thread
     */
    public static void adminFetchPlayers(String endpointUrl, String token, String username,
                                          Consumer<List<PlayerInfo>> callback) {
        // Not connected: an empty roster is delivered synchronously.
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(List.of()); return; }
        runAsync(() -> {
            try {
                // The caller's username goes in the query along with the token, and both are
                // URL-encoded.
                String url = endpointUrl
                        + "?action=admin_players"
                        + "&token="    + urlEncode(token)
                        + "&username=" + urlEncode(username);
                String raw  = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<PlayerInfo> players = new ArrayList<>();
                if (resp != null && resp.has("players")) {
                    for (JsonElement el : resp.getAsJsonArray("players")) {
                        JsonObject obj = el.getAsJsonObject();
                        String pName = obj.has("username") ? obj.get("username").getAsString() : "?";
                        // A roster entry without a role is shown as "player", the same default
                        // that register uses.
                        String pRole = obj.has("role")     ? obj.get("role").getAsString()     : "player";
                        players.add(new PlayerInfo(pName, pRole));
                    }
                }
                callback.accept(players);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] adminFetchPlayers error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    /** Approve a pending player. Callback receives true on success. */
    public static void adminApprove(String endpointUrl, String token, String username,
                                     String targetUsername, Consumer<Boolean> callback) {
        // Delegates to adminAction, which builds the POST; this method only chooses the action
        // string.
        adminAction(endpointUrl, "admin_approve", token, username, targetUsername, callback);
    }

    /** Revoke an approved player. */
    public static void adminRevoke(String endpointUrl, String token, String username,
                                    String targetUsername, Consumer<Boolean> callback) {
        // Same shape as adminApprove; only the action string differs.
        adminAction(endpointUrl, "admin_revoke", token, username, targetUsername, callback);
    }

    /** Deny a pending player. */
    public static void adminDeny(String endpointUrl, String token, String username,
                                  String targetUsername, Consumer<Boolean> callback) {
        // Same shape as adminApprove; only the action string differs.
        adminAction(endpointUrl, "admin_deny", token, username, targetUsername, callback);
    }

    /**
     * Set a player's role explicitly, sent as an approve action carrying the role.
     */
    public static void adminSetRole(String endpointUrl, String token, String username,
                                     String targetUsername, String role, Consumer<Boolean> callback) {
        // Reports false synchronously when not connected, as the other admin writes do.
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(false); return; }
        runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                // Reuses the approve action; the extra role field is the only thing that separates
                // a role change from a plain approval in this body.
                body.addProperty("action",   "admin_approve");
                body.addProperty("token",    token);
                // The target player travels under the username key, as in adminAction.
                body.addProperty("username", targetUsername);
                body.addProperty("role",     role);
                String raw  = postJson(endpointUrl, body.toString());
                JsonObject obj = GSON.fromJson(raw, JsonObject.class);
                // Success needs a status field equal to "ok"; a missing status gives null, which
                // fails the equals check.
                boolean ok = obj != null && "ok".equals(obj.has("status") ? obj.get("status").getAsString() : null);
                callback.accept(ok);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] adminSetRole error: {}", ex.getMessage());
                callback.accept(false);
            }
        });
    }

    /**
     * Fetch the list of pending (not-yet-approved) registrations.
     * Usernames are returned as {@code PlayerInfo(username, "pending")}.
     */
    public static void adminFetchPending(String endpointUrl, String token,
                                          Consumer<List<PlayerInfo>> callback) {
        // Not connected: an empty list is delivered synchronously.
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(List.of()); return; }
        runAsync(() -> {
            try {
                // Only the token is sent; the pending list takes no username parameter.
                String url = endpointUrl + "?action=admin_pending&token=" + urlEncode(token);
                String raw  = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<PlayerInfo> pending = new ArrayList<>();
                if (resp != null && resp.has("pending")) {
                    for (JsonElement el : resp.getAsJsonArray("pending")) {
                        JsonObject obj  = el.getAsJsonObject();
                        String     name = obj.has("username") ? obj.get("username").getAsString() : "?";
                        // The role is fixed to "pending" whatever the server sends, so callers can
                        // tell these rows from roster rows by role.
                        pending.add(new PlayerInfo(name, "pending"));
                    }
                }
                callback.accept(pending);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] adminFetchPending error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** Shared body for the three admin action POST calls. */
    private static void adminAction(String endpointUrl, String action, String token,
                                     String username, String targetUsername,
                                     Consumer<Boolean> callback) {
        // Not connected: false is delivered synchronously to the callback.
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(false); return; }
        runAsync(() -> {
            try {
                JsonObject body = new JsonObject();
                body.addProperty("action",   action);
                body.addProperty("token",    token);
                body.addProperty("username", targetUsername); // server calls this "username"
                String raw  = postJson(endpointUrl, body.toString());
                JsonObject obj = GSON.fromJson(raw, JsonObject.class);
                // Same rule as adminSetRole: only a status string of exactly "ok" counts, so a
                // reply without status reports false.
                boolean ok = obj != null && "ok".equals(obj.has("status") ? obj.get("status").getAsString() : null);
                callback.accept(ok);
            } catch (Exception ex) {
                // The log line names the action, so failures of approve, revoke and deny can be
                // told apart.
                BlockgamePlus.LOGGER.warn("[Blockgame+] {} error: {}", action, ex.getMessage());
                callback.accept(false);
            }
        });
    }

    /** A community bulletin post. */
    @Environment(EnvType.CLIENT)
    public record Bulletin(int id, String author, String message, long createdMs) {}

    /**
     * Post a bulletin. The callback receives {@code true} when the server reports it as posted.
     */
    public static void submitBulletin(String endpointUrl, String token, String username,
                                      String message, Consumer<Boolean> onDone) {
        // onDone may be null; both here and after the request, the callback is invoked only when
        // it is non-null.
        if (endpointUrl.isBlank() || token.isBlank()) { if (onDone != null) onDone.accept(false); return; }
        runAsync(() -> {
            // ok starts false, so an exception, a null reply or a missing marker all report
            // failure.
            boolean ok = false;
            try {
                JsonObject data = new JsonObject();
                data.addProperty("message", message);
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("username", username);
                body.addProperty("type", "bulletin");
                body.add("data", data);
                String resp = postJson(endpointUrl, body.toString());
                // Success is a plain substring test on the raw reply, not a JSON parse: any reply
                // containing the quoted word "posted", such as {"status":"posted"}, counts.
                ok = resp != null && resp.contains("\"posted\"");
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitBulletin error: {}", ex.getMessage());
            }
            // Placed after the try/catch, so the callback fires exactly once even when the request
            // threw.
            if (onDone != null) onDone.accept(ok);
        });
    }

    /** Delete a bulletin by id. The callback receives {@code true} when the server reports it
     *  as deleted. */
    public static void deleteBulletin(String endpointUrl, String token, int id, Consumer<Boolean> onDone) {
        // onDone may be null; a missing endpoint or token reports false synchronously.
        if (endpointUrl.isBlank() || token.isBlank()) { if (onDone != null) onDone.accept(false); return; }
        runAsync(() -> {
            boolean ok = false;
            try {
                JsonObject data = new JsonObject();
                data.addProperty("id", id);
                JsonObject body = new JsonObject();
                // No username is added to this body; only the token and the bulletin id go with
                // it.
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("type", "bulletin_delete");
                body.add("data", data);
                String resp = postJson(endpointUrl, body.toString());
                // As with posting, success means the raw reply contains the quoted word "deleted"
                // anywhere in it.
                ok = resp != null && resp.contains("\"deleted\"");
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] deleteBulletin error: {}", ex.getMessage());
            }
            if (onDone != null) onDone.accept(ok);
        });
    }

    /** Fetch recent bulletins. */
    public static void fetchBulletins(String endpointUrl, String token,
                                      Consumer<List<Bulletin>> callback) {
        // Not connected: an empty list is delivered synchronously.
        if (endpointUrl.isBlank() || token.isBlank()) { callback.accept(List.of()); return; }
        runAsync(() -> {
            try {
                String url = endpointUrl + "?action=community&type=bulletins&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<Bulletin> out = new ArrayList<>();
                // The isJsonArray check means a bulletins value that is not an array gives an
                // empty list instead of throwing.
                if (resp != null && resp.has("bulletins") && resp.get("bulletins").isJsonArray()) {
                    for (JsonElement el : resp.getAsJsonArray("bulletins")) {
                        JsonObject o = el.getAsJsonObject();
                        // Defaults: id 0, author "?", empty message, createdMs 0.
                        out.add(new Bulletin(
                                o.has("id")       ? o.get("id").getAsInt()       : 0,
                                o.has("author")   ? o.get("author").getAsString() : "?",
                                o.has("message")  ? o.get("message").getAsString() : "",
                                o.has("createdMs") ? o.get("createdMs").getAsLong() : 0L));
                    }
                }
                callback.accept(out);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchBulletins error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    // ── Social: friends, DMs, forums ──────────────────────────────────────────
    // Writes use the plain "submit" action and parse the typed reply.

    /** Result of a social write — toast the message and refresh on {@code ok}. */
    @Environment(EnvType.CLIENT)
    public record ActionResult(boolean ok, String message) {}

    /** A custom image-emote library entry. {@code path} is the uploaded image's key. */
    @Environment(EnvType.CLIENT)
    public record ImageEmote(String name, String path, String author) {}

    /** An image emote awaiting admin moderation. */
    @Environment(EnvType.CLIENT)
    public record PendingImageEmote(int id, String name, String path, String author) {}

    /** Friend list plus pending requests split by direction. */
    @Environment(EnvType.CLIENT)
    public record Friends(List<String> friends, List<String> incoming, List<String> outgoing) {}

    /** One DM in a conversation thread. */
    @Environment(EnvType.CLIENT)
    public record DmMessage(int id, String from, String to, String body, long createdMs, boolean read, String image) {}

    /** A DM inbox row, for the inbox view. */
    @Environment(EnvType.CLIENT)
    public record DmConversation(String user, String lastBody, long lastMs, boolean lastFromMe, int unread) {}

    /** DM inbox summary + total unread. */
    @Environment(EnvType.CLIENT)
    public record DmSummary(List<DmConversation> conversations, int unread) {}

    /** A forum board (category). */
    @Environment(EnvType.CLIENT)
    public record ForumBoard(String id, String label) {}

    /** A forum thread summary, for the thread list. */
    @Environment(EnvType.CLIENT)
    public record ForumThreadInfo(int id, String board, String title, String author,
                                  long createdMs, long lastPostMs, boolean pinned, boolean locked, int posts) {}

    /** One post in a forum thread, with its reaction tallies and who you've reacted with. */
    @Environment(EnvType.CLIENT)
    public record ForumPost(int id, String author, String body, long createdMs, String image,
                            int replyTo, Map<String, Integer> reactions, List<String> myReactions) {}

    /** A full forum thread (its posts inline). */
    @Environment(EnvType.CLIENT)
    public record ForumThread(int id, String board, String title, String author, long createdMs,
                              long lastPostMs, boolean pinned, boolean locked, boolean featured,
                              boolean following, List<ForumPost> posts) {}

    /** Forum landing data: the boards plus the featured threads. */
    @Environment(EnvType.CLIENT)
    public record ForumHome(List<ForumBoard> boards, List<ForumThreadInfo> featured) {}

    /** A followed thread with its new-reply state, for the Following view. */
    @Environment(EnvType.CLIENT)
    public record ForumFollow(int threadId, String title, String board,
                              long lastPostMs, long lastSeenMs, boolean hasNew) {}

    // Lenient JSON readers — missing or null fields come back as "" / 0 / false rather than throwing.
    private static String jStr(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
    /**
     * jInt and the readers beside it only guard against absent or JSON-null values; a present
     * value of the wrong kind, such as "abc" for a number, still throws, and the caller's
     * try/catch handles it.
     */
    private static int jInt(JsonObject o, String k)    { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0; }
    /**
     * Same rule as jInt, widened to long for millisecond timestamps.
     */
    private static long jLong(JsonObject o, String k)  { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0L; }
    /**
     * Short-circuits to false for an absent or JSON-null key before getAsBoolean is reached.
     */
    private static boolean jBool(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }
    /**
     * Returns a new mutable list, empty when the key is missing or not an array. Each element goes
     * through getAsString, so a nested object inside the array throws.
     */
    private static List<String> jStrList(JsonObject o, String k) {
        List<String> out = new ArrayList<>();
        if (o.has(k) && o.get(k).isJsonArray()) for (JsonElement e : o.getAsJsonArray(k)) out.add(e.getAsString());
        return out;
    }

    /** Parse a {@code {status, message}} reply into an {@link ActionResult}. */
    private static ActionResult parseAction(String resp) {
        // Never throws: malformed JSON or a non-string status is caught and turned into (false,
        // "").
        try {
            JsonObject o = GSON.fromJson(resp, JsonObject.class);
            // ok needs a status field exactly equal to "ok"; any other status, or none, means
            // failure.
            boolean ok = o != null && o.has("status") && "ok".equals(o.get("status").getAsString());
            // The message is returned on success as well, so callers can show the server's text
            // either way; it is "" when absent.
            return new ActionResult(ok, o != null && o.has("message") ? o.get("message").getAsString() : "");
        } catch (Exception e) { return new ActionResult(false, ""); }
    }

    /**
     * Generic authed social write: POST {@code {action:"submit", token, username, type, data}} and
     * parse the {@code {status, message}} reply — the caller builds {@code data}.
     */
    private static void socialSubmit(String endpointUrl, String token, String username, String type,
                                     JsonObject data, Consumer<ActionResult> onDone) {
        // Not connected gives a failed result with a user-facing message straight away, when
        // onDone is non-null.
        if (endpointUrl.isBlank() || token.isBlank()) {
            if (onDone != null) onDone.accept(new ActionResult(false, "Not connected to the community"));
            return;
        }
        runAsync(() -> {
            // Default result kept when the request throws: failed, with an empty message.
            ActionResult r = new ActionResult(false, "");
            try {
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                // A null or blank username leaves the key out; several wrappers pass null
                // deliberately, so only the token identifies them.
                if (username != null && !username.isBlank()) body.addProperty("username", username);
                body.addProperty("type", type);
                body.add("data", data);
                // If postJson throws, parseAction never runs and r keeps the default failed
                // result.
                r = parseAction(postJson(endpointUrl, body.toString()));
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] {} error: {}", type, ex.getMessage());
            }
            // Runs after the catch, so a non-null onDone receives exactly one result per call.
            if (onDone != null) onDone.accept(r);
        });
    }

    // ── One-line wrappers over socialSubmit ───────────────────────────────────

    public static void sendFriendRequest(String e, String t, String u, String target, Consumer<ActionResult> cb) {
        // The one-letter parameters pass straight through as socialSubmit's endpointUrl, token and
        // username; only the data keys and the type string differ between these wrappers.
        JsonObject d = new JsonObject(); d.addProperty("to", target); socialSubmit(e, t, u, "friend_request", d, cb);
    }
    public static void acceptFriend(String e, String t, String u, String from, Consumer<ActionResult> cb) {
        // The requester's name goes under "from", the same key dm_send-style bodies use for
        // senders.
        JsonObject d = new JsonObject(); d.addProperty("from", from); socialSubmit(e, t, u, "friend_accept", d, cb);
    }
    public static void removeFriend(String e, String t, String u, String other, Consumer<ActionResult> cb) {
        // The other party goes under "user"; the same key is used by the voice-channel and shop
        // moderation wrappers.
        JsonObject d = new JsonObject(); d.addProperty("user", other); socialSubmit(e, t, u, "friend_remove", d, cb);
    }
    public static void sendDm(String e, String t, String u, String to, String body, String image, Consumer<ActionResult> cb) {
        // body here is the message text and goes into data, not into the outer request that
        // socialSubmit builds.
        JsonObject d = new JsonObject(); d.addProperty("to", to); d.addProperty("body", body);
        // A null or blank image leaves the key out, so text-only messages carry no image field.
        if (image != null && !image.isBlank()) d.addProperty("image", image);
        socialSubmit(e, t, u, "dm_send", d, cb);
    }
    public static void markDmRead(String e, String t, String u, String withUser, Consumer<ActionResult> cb) {
        // Marks the conversation with withUser as read; the server reply comes back through cb as
        // an ActionResult.
        JsonObject d = new JsonObject(); d.addProperty("with", withUser); socialSubmit(e, t, u, "dm_read", d, cb);
    }
    public static void replyForumThread(String e, String t, String u, int threadId, String body, String image,
                                        int replyTo, Consumer<ActionResult> cb) {
        // threadId and body are always sent; image and replyTo are added only when set.
        JsonObject d = new JsonObject(); d.addProperty("threadId", threadId); d.addProperty("body", body);
        if (image != null && !image.isBlank()) d.addProperty("image", image);
        // A replyTo of 0 or less leaves the key out, so no reply link is sent.
        if (replyTo > 0) d.addProperty("replyTo", replyTo);
        socialSubmit(e, t, u, "forum_post", d, cb);
    }
    /** React to a forum post with an emoji. */
    public static void reactForumPost(String e, String t, String u, int postId, String emoji, Consumer<ActionResult> cb) {
        // The emoji string is sent exactly as given; socialSubmit attaches the token and username.
        JsonObject d = new JsonObject(); d.addProperty("postId", postId); d.addProperty("emoji", emoji);
        socialSubmit(e, t, u, "forum_react", d, cb);
    }
    /** Delete a whole thread (pass threadId>0) or a single post (pass postId>0). */
    public static void deleteForum(String e, String t, int postId, int threadId, Consumer<ActionResult> cb) {
        // Each id is added only when positive, so passing both adds both keys and passing neither
        // sends an empty data object.
        JsonObject d = new JsonObject();
        if (postId > 0) d.addProperty("postId", postId);
        if (threadId > 0) d.addProperty("threadId", threadId);
        // username is null, so socialSubmit leaves it out and the request carries only the token.
        socialSubmit(e, t, null, "forum_delete", d, cb);
    }
    /** Create a forum board with the given label. */
    public static void createForumBoard(String e, String t, String label, Consumer<ActionResult> cb) {
        JsonObject d = new JsonObject(); d.addProperty("label", label);
        // Only the label is sent; no username is attached.
        socialSubmit(e, t, null, "forum_board_create", d, cb);
    }
    /** Delete a forum board by id. */
    public static void deleteForumBoard(String e, String t, String id, Consumer<ActionResult> cb) {
        JsonObject d = new JsonObject(); d.addProperty("id", id);
        // The board id is a string, matching ForumBoard.id.
        socialSubmit(e, t, null, "forum_board_delete", d, cb);
    }
    /** Create a forum thread; {@code onThreadId} gets the new thread id (0 on failure). */
    public static void newForumThread(String e, String t, String u, String board, String title, String body,
                                      String image, Consumer<Integer> onThreadId) {
        // Uses the same not-connected rule as the other writes, but reports 0 instead of an
        // ActionResult.
        if (e.isBlank() || t.isBlank()) { if (onThreadId != null) onThreadId.accept(0); return; }
        runAsync(() -> {
            // 0 is the failure value, kept unless the reply holds a threadId.
            int id = 0;
            try {
                JsonObject d = new JsonObject();
                d.addProperty("board", board); d.addProperty("title", title); d.addProperty("body", body);
                if (image != null && !image.isBlank()) d.addProperty("image", image);
                // Named body2 because a lambda local may not reuse the name of the enclosing
                // parameter body, which holds the post text.
                JsonObject body2 = new JsonObject();
                body2.addProperty("action", "submit"); body2.addProperty("token", t);
                body2.addProperty("username", u); body2.addProperty("type", "forum_thread");
                body2.add("data", d);
                JsonObject resp = GSON.fromJson(postJson(e, body2.toString()), JsonObject.class);
                // The thread id is taken whenever the key is present; the status field is not
                // checked here.
                if (resp != null && resp.has("threadId")) id = resp.get("threadId").getAsInt();
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] newForumThread error: {}", ex.getMessage());
            }
            // A non-null onThreadId receives exactly one id, 0 on any failure.
            if (onThreadId != null) onThreadId.accept(id);
        });
    }

    // ── Image emotes ──────────────────────────────────────────────────────────

    /** Fetch the full image-emote library. */
    public static void fetchImageEmotes(String e, String t, Consumer<List<ImageEmote>> cb) {
        // Not connected: an empty list is delivered synchronously.
        if (e.isBlank() || t.isBlank()) { cb.accept(List.of()); return; }
        runAsync(() -> {
            List<ImageEmote> out = new ArrayList<>();
            try {
                // The library is fetched with the token only; the reply is parsed in one step from
                // the getJson string.
                JsonObject resp = GSON.fromJson(getJson(e + "?action=community&type=image_emotes&token=" + urlEncode(t)), JsonObject.class);
                if (resp != null && resp.has("imageEmotes") && resp.get("imageEmotes").isJsonArray())
                    for (JsonElement el : resp.getAsJsonArray("imageEmotes")) {
                        JsonObject o = el.getAsJsonObject();
                        // jStr turns missing fields into "", so an entry with no name still
                        // appears with an empty name.
                        out.add(new ImageEmote(jStr(o, "name"), jStr(o, "path"), jStr(o, "author")));
                    }
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchImageEmotes error: {}", ex.getMessage());
            }
            // out is declared outside the try, so a failure partway through delivers the entries
            // parsed so far instead of an empty list.
            cb.accept(out);
        });
    }

    /** Submit an uploaded image as an emote under {@code name}. */
    public static void submitImageEmote(String e, String t, String u, String name, String path, Consumer<ActionResult> cb) {
        // name and path are sent as given; path is whatever key the caller already holds for the
        // uploaded image.
        JsonObject d = new JsonObject(); d.addProperty("name", name); d.addProperty("path", path);
        socialSubmit(e, t, u, "image_emote", d, cb);
    }

    /** Remove one of your own image emotes by name. */
    public static void deleteImageEmote(String e, String t, String u, String name, Consumer<ActionResult> cb) {
        // Only the name is sent; the server decides from the token whose emote it is.
        JsonObject d = new JsonObject(); d.addProperty("name", name); socialSubmit(e, t, u, "image_emote_delete", d, cb);
    }

    // ── Discord linking & moderation ──────────────────────────────────────────

    public static void linkDiscord(String e, String t, String code, Consumer<ActionResult> cb) {
        // The link code goes in data, and no username is attached.
        JsonObject d = new JsonObject(); d.addProperty("code", code); socialSubmit(e, t, null, "discord_link", d, cb);
    }
    public static void unlinkDiscord(String e, String t, Consumer<ActionResult> cb) {
        // An empty data object is still sent, because socialSubmit always adds the data key.
        socialSubmit(e, t, null, "discord_unlink", new JsonObject(), cb);
    }
    public static void blockDiscord(String e, String t, String target, Consumer<ActionResult> cb) {
        // The target is sent under "target", unlike the friend and shop wrappers that use "user".
        JsonObject d = new JsonObject(); d.addProperty("target", target); socialSubmit(e, t, null, "discord_block", d, cb);
    }
    public static void unblockDiscord(String e, String t, String target, Consumer<ActionResult> cb) {
        // Mirrors blockDiscord with the unblock type.
        JsonObject d = new JsonObject(); d.addProperty("target", target); socialSubmit(e, t, null, "discord_unblock", d, cb);
    }

    /** Fetch the admin Discord-link overview as formatted lines. */
    public static void fetchDiscordAdmin(String e, String t, Consumer<List<String>> cb) {
        // Not connected returns a single explanatory line instead of an empty list, so the UI
        // always has something to show.
        if (e.isBlank() || t.isBlank()) { cb.accept(List.of("Not connected to the community")); return; }
        runAsync(() -> {
            List<String> lines = new ArrayList<>();
            try {
                JsonObject resp = GSON.fromJson(getJson(e + "?action=admin_discord&token=" + urlEncode(t)), JsonObject.class);
                // A non-ok status returns one line holding the server message ("" when absent), or
                // "No response" for a null reply; the return leaves the lambda, so the callback at
                // the end does not run a second time.
                if (resp == null || !"ok".equals(jStr(resp, "status"))) {
                    cb.accept(List.of(resp != null ? jStr(resp, "message") : "No response")); return;
                }
                if (resp.has("links") && resp.get("links").isJsonArray())
                    for (JsonElement el : resp.getAsJsonArray("links")) {
                        JsonObject o = el.getAsJsonObject();
                        // Each line joins the username and the linked name, with the formatting
                        // prefixes written into the text.
                        lines.add("§a" + jStr(o, "username") + " §7= §f" + jStr(o, "discordName"));
                    }
                if (resp.has("blocked") && resp.get("blocked").isJsonArray())
                    for (JsonElement el : resp.getAsJsonArray("blocked")) {
                        JsonObject o = el.getAsJsonObject();
                        String u = jStr(o, "username");
                        // If a blocked entry has no username, its discordId is shown instead.
                        lines.add("§c[blocked] §f" + (u.isBlank() ? jStr(o, "discordId") : u));
                    }
                // Only the array size is used; the bridge entries themselves are not read.
                int bridges = resp.has("bridges") && resp.get("bridges").isJsonArray() ? resp.getAsJsonArray("bridges").size() : 0;
                lines.add("§7Bridged Discord channels: §f" + bridges);
                // A size of 1 means only the bridge-count line was added, so there were no links
                // and no blocked entries; the placeholder is inserted in front of that count line.
                if (lines.size() == 1) lines.add(0, "§7No linked accounts yet.");
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchDiscordAdmin error: {}", ex.getMessage());
                // The error line is appended after any lines already built, so a partial list can
                // end with it.
                lines.add("Error fetching list");
            }
            cb.accept(lines);
        });
    }

    // ── Image emote moderation ────────────────────────────────────────────────

    public static void fetchPendingImageEmotes(String e, String t, Consumer<List<PendingImageEmote>> cb) {
        // Not connected: an empty list is delivered synchronously.
        if (e.isBlank() || t.isBlank()) { cb.accept(List.of()); return; }
        runAsync(() -> {
            List<PendingImageEmote> out = new ArrayList<>();
            try {
                // Admin queue fetch with a dedicated action; the reply uses the same imageEmotes
                // key as the public library.
                JsonObject resp = GSON.fromJson(getJson(e + "?action=admin_image_emotes&token=" + urlEncode(t)), JsonObject.class);
                if (resp != null && resp.has("imageEmotes") && resp.get("imageEmotes").isJsonArray())
                    for (JsonElement el : resp.getAsJsonArray("imageEmotes")) {
                        JsonObject o = el.getAsJsonObject();
                        // The id defaults to 0 when absent; it is the value moderateImageEmote
                        // needs.
                        out.add(new PendingImageEmote(jInt(o, "id"), jStr(o, "name"), jStr(o, "path"), jStr(o, "author")));
                    }
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchPendingImageEmotes error: {}", ex.getMessage());
            }
            cb.accept(out);
        });
    }

    /** Apply the moderation {@code op} to a pending image emote by id. */
    public static void moderateImageEmote(String e, String t, int id, String op, Consumer<ActionResult> cb) {
        // Reports "Not connected" synchronously when cb is non-null.
        if (e.isBlank() || t.isBlank()) { if (cb != null) cb.accept(new ActionResult(false, "Not connected")); return; }
        runAsync(() -> {
            ActionResult r = new ActionResult(false, "");
            try {
                JsonObject body = new JsonObject();
                // Uses its own action instead of "submit", with id and op at the top level of the
                // body and no data object.
                body.addProperty("action", "admin_image_emote_moderate"); body.addProperty("token", t);
                body.addProperty("id", id); body.addProperty("op", op);
                // parseAction turns the reply into an ActionResult; an exception leaves the
                // default failed result.
                r = parseAction(postJson(e, body.toString()));
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] moderateImageEmote error: {}", ex.getMessage());
            }
            if (cb != null) cb.accept(r);
        });
    }

    // ── Voice channels ────────────────────────────────────────────────────────

    /** A voice channel, with the caller's own ownership / membership / invite state. */
    @Environment(EnvType.CLIENT)
    public record VoiceChannel(String id, String name, String owner, String visibility, int memberCount,
                               List<String> members, boolean mine, boolean joined, boolean invited) {}

    /**
     * Reports the new channel id through the callback, or "" on failure or when not connected.
     */
    public static void createVoiceChannel(String e, String t, String u, String name, String visibility,
                                          Consumer<String> onChannelId) {
        if (e.isBlank() || t.isBlank()) { if (onChannelId != null) onChannelId.accept(""); return; }
        runAsync(() -> {
            String id = "";
            try {
                JsonObject d = new JsonObject(); d.addProperty("name", name); d.addProperty("visibility", visibility);
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit"); body.addProperty("token", t);
                body.addProperty("username", u); body.addProperty("type", "voice_channel_create"); body.add("data", d);
                JsonObject resp = GSON.fromJson(postJson(e, body.toString()), JsonObject.class);
                // The id is taken when present, whatever the status field says.
                if (resp != null && resp.has("channelId")) id = resp.get("channelId").getAsString();
            } catch (Exception ex) { BlockgamePlus.LOGGER.warn("[Blockgame+] createVoiceChannel error: {}", ex.getMessage()); }
            if (onChannelId != null) onChannelId.accept(id);
        });
    }

    /**
     * Not connected: an empty list is delivered synchronously.
     */
    public static void fetchVoiceChannels(String e, String t, Consumer<List<VoiceChannel>> cb) {
        if (e.isBlank() || t.isBlank()) { cb.accept(List.of()); return; }
        runAsync(() -> {
            List<VoiceChannel> out = new ArrayList<>();
            try {
                JsonObject resp = GSON.fromJson(getJson(e + "?action=community&type=voice_channels&token=" + urlEncode(t)), JsonObject.class);
                if (resp != null && resp.has("voiceChannels") && resp.get("voiceChannels").isJsonArray())
                    for (JsonElement el : resp.getAsJsonArray("voiceChannels")) {
                        JsonObject o = el.getAsJsonObject();
                        // Missing fields become "", 0, an empty member list or false through the
                        // lenient readers.
                        out.add(new VoiceChannel(jStr(o, "id"), jStr(o, "name"), jStr(o, "owner"), jStr(o, "visibility"),
                                jInt(o, "memberCount"), jStrList(o, "members"),
                                jBool(o, "mine"), jBool(o, "joined"), jBool(o, "invited")));
                    }
            } catch (Exception ex) { BlockgamePlus.LOGGER.warn("[Blockgame+] fetchVoiceChannels error: {}", ex.getMessage()); }
            cb.accept(out);
        });
    }

    /**
     * Joins by channel id; the result comes back through socialSubmit.
     */
    public static void joinVoiceChannel(String e, String t, String u, String channelId, Consumer<ActionResult> cb) {
        JsonObject d = new JsonObject(); d.addProperty("channelId", channelId); socialSubmit(e, t, u, "voice_channel_join", d, cb);
    }
    /**
     * Same body as joinVoiceChannel, with the leave type.
     */
    public static void leaveVoiceChannel(String e, String t, String u, String channelId, Consumer<ActionResult> cb) {
        JsonObject d = new JsonObject(); d.addProperty("channelId", channelId); socialSubmit(e, t, u, "voice_channel_leave", d, cb);
    }
    public static void inviteVoiceChannel(String e, String t, String u, String channelId, String target, Consumer<ActionResult> cb) {
        // The invited player goes under "user", next to the channel id.
        JsonObject d = new JsonObject(); d.addProperty("channelId", channelId); d.addProperty("user", target);
        socialSubmit(e, t, u, "voice_channel_invite", d, cb);
    }
    public static void kickVoiceChannel(String e, String t, String u, String channelId, String target, Consumer<ActionResult> cb) {
        // Same body shape as inviteVoiceChannel, with the kick type.
        JsonObject d = new JsonObject(); d.addProperty("channelId", channelId); d.addProperty("user", target);
        socialSubmit(e, t, u, "voice_channel_kick", d, cb);
    }
    public static void closeVoiceChannel(String e, String t, String u, String channelId, Consumer<ActionResult> cb) {
        // Only the channel id is sent; the server applies the close to that channel.
        JsonObject d = new JsonObject(); d.addProperty("channelId", channelId);
        socialSubmit(e, t, u, "voice_channel_close", d, cb);
    }

    /** Fetch your friends + pending requests. */
    public static void fetchFriends(String e, String t, Consumer<Friends> cb) {
        // Not connected: three empty lists are delivered synchronously.
        if (e.isBlank() || t.isBlank()) { cb.accept(new Friends(List.of(), List.of(), List.of())); return; }
        runAsync(() -> {
            // Default used when the reply lacks a friends object or the request fails.
            Friends f = new Friends(List.of(), List.of(), List.of());
            try {
                JsonObject resp = GSON.fromJson(getJson(e + "?action=community&type=friends&token=" + urlEncode(t)), JsonObject.class);
                // The three lists sit inside a nested friends object; when it is missing or not an
                // object, the empty default is delivered.
                if (resp != null && resp.has("friends") && resp.get("friends").isJsonObject()) {
                    JsonObject o = resp.getAsJsonObject("friends");
                    f = new Friends(jStrList(o, "friends"), jStrList(o, "incoming"), jStrList(o, "outgoing"));
                }
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchFriends error: {}", ex.getMessage());
            }
            cb.accept(f);
        });
    }

    /** Fetch the DM inbox summary (conversations + total unread). */
    public static void fetchDmSummary(String e, String t, Consumer<DmSummary> cb) {
        // Not connected: an empty summary with zero unread is delivered synchronously.
        if (e.isBlank() || t.isBlank()) { cb.accept(new DmSummary(List.of(), 0)); return; }
        runAsync(() -> {
            DmSummary s = new DmSummary(List.of(), 0);
            try {
                JsonObject resp = GSON.fromJson(getJson(e + "?action=community&type=dms&token=" + urlEncode(t)), JsonObject.class);
                // Conversations and the total sit inside a nested dms object.
                if (resp != null && resp.has("dms") && resp.get("dms").isJsonObject()) {
                    JsonObject o = resp.getAsJsonObject("dms");
                    List<DmConversation> convos = new ArrayList<>();
                    if (o.has("conversations") && o.get("conversations").isJsonArray())
                        for (JsonElement el : o.getAsJsonArray("conversations")) {
                            JsonObject c = el.getAsJsonObject();
                            convos.add(new DmConversation(jStr(c, "user"), jStr(c, "lastBody"), jLong(c, "lastMs"), jBool(c, "lastFromMe"), jInt(c, "unread")));
                        }
                    // The total unread is read from the dms object itself, not summed from the
                    // conversations.
                    s = new DmSummary(convos, jInt(o, "unread"));
                }
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchDmSummary error: {}", ex.getMessage());
            }
            cb.accept(s);
        });
    }

    /** Fetch the full DM thread with one user. */
    public static void fetchDmThread(String e, String t, String withUser, Consumer<List<DmMessage>> cb) {
        // Not connected: an empty thread is delivered synchronously.
        if (e.isBlank() || t.isBlank()) { cb.accept(List.of()); return; }
        runAsync(() -> {
            List<DmMessage> out = new ArrayList<>();
            try {
                // Same type as fetchDmSummary, with the extra "with" parameter; the reply is read
                // from its messages array instead of conversations.
                JsonObject resp = GSON.fromJson(getJson(e + "?action=community&type=dms&with=" + urlEncode(withUser) + "&token=" + urlEncode(t)), JsonObject.class);
                if (resp != null && resp.has("dms") && resp.get("dms").isJsonObject()) {
                    JsonObject o = resp.getAsJsonObject("dms");
                    if (o.has("messages") && o.get("messages").isJsonArray())
                        for (JsonElement el : o.getAsJsonArray("messages")) {
                            JsonObject m = el.getAsJsonObject();
                            out.add(new DmMessage(jInt(m, "id"), jStr(m, "from"), jStr(m, "to"), jStr(m, "body"), jLong(m, "createdMs"), jBool(m, "read"), jStr(m, "image")));
                        }
                }
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchDmThread error: {}", ex.getMessage());
            }
            cb.accept(out);
        });
    }

    /** Fetch the forum board list. */
    public static void fetchForumBoards(String e, String t, Consumer<List<ForumBoard>> cb) {
        // Not connected: an empty list is delivered synchronously.
        if (e.isBlank() || t.isBlank()) { cb.accept(List.of()); return; }
        runAsync(() -> {
            List<ForumBoard> out = new ArrayList<>();
            try {
                // fetchForumHome reads this same type's reply, where it also picks up the featured
                // threads.
                JsonObject resp = GSON.fromJson(getJson(e + "?action=community&type=forum_boards&token=" + urlEncode(t)), JsonObject.class);
                if (resp != null && resp.has("forumBoards") && resp.get("forumBoards").isJsonArray())
                    for (JsonElement el : resp.getAsJsonArray("forumBoards")) {
                        JsonObject o = el.getAsJsonObject();
                        out.add(new ForumBoard(jStr(o, "id"), jStr(o, "label")));
                    }
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchForumBoards error: {}", ex.getMessage());
            }
            cb.accept(out);
        });
    }

    /** Fetch the threads on one board. */
    public static void fetchForumThreads(String e, String t, String board, Consumer<List<ForumThreadInfo>> cb) {
        // Not connected: an empty list is delivered synchronously.
        if (e.isBlank() || t.isBlank()) { cb.accept(List.of()); return; }
        runAsync(() -> {
            List<ForumThreadInfo> out = new ArrayList<>();
            try {
                // The board id is URL-encoded, so ids with special characters keep their own
                // parameter.
                JsonObject resp = GSON.fromJson(getJson(e + "?action=community&type=forum_threads&board=" + urlEncode(board) + "&token=" + urlEncode(t)), JsonObject.class);
                if (resp != null && resp.has("forumThreads") && resp.get("forumThreads").isJsonArray())
                    for (JsonElement el : resp.getAsJsonArray("forumThreads")) {
                        JsonObject o = el.getAsJsonObject();
                        out.add(new ForumThreadInfo(jInt(o, "id"), jStr(o, "board"), jStr(o, "title"), jStr(o, "author"),
                                jLong(o, "createdMs"), jLong(o, "lastPostMs"), jBool(o, "pinned"), jBool(o, "locked"), jInt(o, "posts")));
                    }
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchForumThreads error: {}", ex.getMessage());
            }
            cb.accept(out);
        });
    }

    /** Fetch one forum thread with its posts. Returns null on failure. */
    public static void fetchForumThread(String e, String t, int id, Consumer<ForumThread> cb) {
        // Not connected delivers null, so every caller has to handle a null thread.
        if (e.isBlank() || t.isBlank()) { cb.accept(null); return; }
        runAsync(() -> {
            // Stays null unless the reply holds a forumThread object.
            ForumThread out = null;
            try {
                // The thread id goes in as a plain integer, so no encoding is needed.
                JsonObject resp = GSON.fromJson(getJson(e + "?action=community&type=forum_thread&id=" + id + "&token=" + urlEncode(t)), JsonObject.class);
                if (resp != null && resp.has("forumThread") && resp.get("forumThread").isJsonObject()) {
                    JsonObject o = resp.getAsJsonObject("forumThread");
                    List<ForumPost> posts = new ArrayList<>();
                    if (o.has("posts") && o.get("posts").isJsonArray())
                        for (JsonElement el : o.getAsJsonArray("posts")) {
                            JsonObject p = el.getAsJsonObject();
                            // A LinkedHashMap keeps the reactions in the server's key order, so
                            // the UI shows them in that order.
                            Map<String, Integer> reacts = new LinkedHashMap<>();
                            // Each tally is parsed in its own try, so a non-integer count drops
                            // only that emoji and keeps the post.
                            if (p.has("reactions") && p.get("reactions").isJsonObject())
                                for (Map.Entry<String, JsonElement> re : p.getAsJsonObject("reactions").entrySet())
                                    try { reacts.put(re.getKey(), re.getValue().getAsInt()); } catch (Exception ignored) {}
                            // replyTo defaults to 0 when absent, the same value replyForumThread
                            // treats as no reply link.
                            posts.add(new ForumPost(jInt(p, "id"), jStr(p, "author"), jStr(p, "body"), jLong(p, "createdMs"),
                                    jStr(p, "image"), jInt(p, "replyTo"), reacts, jStrList(p, "myReactions")));
                        }
                    // The thread header is built after its posts, so a failure in any post leaves
                    // out at null.
                    out = new ForumThread(jInt(o, "id"), jStr(o, "board"), jStr(o, "title"), jStr(o, "author"),
                            jLong(o, "createdMs"), jLong(o, "lastPostMs"), jBool(o, "pinned"), jBool(o, "locked"),
                            jBool(o, "featured"), jBool(o, "following"), posts);
                }
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchForumThread error: {}", ex.getMessage());
            }
            // Delivers null when the object was missing or parsing failed at any point.
            cb.accept(out);
        });
    }

    /** Feature (or unfeature) a thread. */
    public static void featureThread(String e, String t, int threadId, boolean featured, Consumer<ActionResult> cb) {
        // Sends the flag as given, so the same call both features and unfeatures a thread.
        JsonObject d = new JsonObject(); d.addProperty("threadId", threadId); d.addProperty("featured", featured);
        socialSubmit(e, t, null, "forum_feature", d, cb);
    }

    /** Follow or unfollow a thread. */
    public static void followThread(String e, String t, int threadId, boolean follow, Consumer<ActionResult> cb) {
        // Sends the follow flag as given; no username is attached.
        JsonObject d = new JsonObject(); d.addProperty("threadId", threadId); d.addProperty("follow", follow);
        socialSubmit(e, t, null, "forum_follow", d, cb);
    }

    /** Mark a followed thread as seen. */
    public static void markForumSeen(String e, String t, int threadId, Consumer<ActionResult> cb) {
        // Only the thread id is sent, with no username.
        JsonObject d = new JsonObject(); d.addProperty("threadId", threadId);
        socialSubmit(e, t, null, "forum_seen", d, cb);
    }

    /** Fetch the forum landing data: boards + the featured threads. */
    public static void fetchForumHome(String e, String t, Consumer<ForumHome> cb) {
        // Not connected: an empty home is delivered synchronously.
        if (e.isBlank() || t.isBlank()) { cb.accept(new ForumHome(List.of(), List.of())); return; }
        runAsync(() -> {
            List<ForumBoard> boards = new ArrayList<>();
            List<ForumThreadInfo> featured = new ArrayList<>();
            try {
                // One request fills both lists; the featured threads come in the same reply as the
                // boards.
                JsonObject resp = GSON.fromJson(getJson(e + "?action=community&type=forum_boards&token=" + urlEncode(t)), JsonObject.class);
                if (resp != null) {
                    if (resp.has("forumBoards") && resp.get("forumBoards").isJsonArray())
                        for (JsonElement el : resp.getAsJsonArray("forumBoards")) {
                            JsonObject o = el.getAsJsonObject(); boards.add(new ForumBoard(jStr(o, "id"), jStr(o, "label")));
                        }
                    // Featured entries are read with the same fields as fetchForumThreads' rows.
                    if (resp.has("forumFeatured") && resp.get("forumFeatured").isJsonArray())
                        for (JsonElement el : resp.getAsJsonArray("forumFeatured")) {
                            JsonObject o = el.getAsJsonObject();
                            featured.add(new ForumThreadInfo(jInt(o, "id"), jStr(o, "board"), jStr(o, "title"), jStr(o, "author"),
                                    jLong(o, "createdMs"), jLong(o, "lastPostMs"), jBool(o, "pinned"), jBool(o, "locked"), jInt(o, "posts")));
                        }
                }
            } catch (Exception ex) { BlockgamePlus.LOGGER.warn("[Blockgame+] fetchForumHome error: {}", ex.getMessage()); }
            // Always delivers a ForumHome, holding whatever was parsed before any failure.
            cb.accept(new ForumHome(boards, featured));
        });
    }

    /** Fetch your followed threads. */
    public static void fetchForumFollows(String e, String t, Consumer<List<ForumFollow>> cb) {
        // Not connected: an empty list is delivered synchronously.
        if (e.isBlank() || t.isBlank()) { cb.accept(List.of()); return; }
        runAsync(() -> {
            List<ForumFollow> out = new ArrayList<>();
            try {
                JsonObject resp = GSON.fromJson(getJson(e + "?action=community&type=forum_follows&token=" + urlEncode(t)), JsonObject.class);
                if (resp != null && resp.has("forumFollows") && resp.get("forumFollows").isJsonArray())
                    for (JsonElement el : resp.getAsJsonArray("forumFollows")) {
                        JsonObject o = el.getAsJsonObject();
                        // hasNew is read from the server as given, not worked out from lastPostMs
                        // and lastSeenMs.
                        out.add(new ForumFollow(jInt(o, "threadId"), jStr(o, "title"), jStr(o, "board"),
                                jLong(o, "lastPostMs"), jLong(o, "lastSeenMs"), jBool(o, "hasNew")));
                    }
            } catch (Exception ex) { BlockgamePlus.LOGGER.warn("[Blockgame+] fetchForumFollows error: {}", ex.getMessage()); }
            cb.accept(out);
        });
    }

    // ── Rune shop repository ───────────────────────────────────────────────────

    /** One displayed stat on a shop rune. */
    @Environment(EnvType.CLIENT)
    public record ShopStat(String label, String value) {}

    /** One rune in a published shop, with its stats and reservation state. */
    @Environment(EnvType.CLIENT)
    public record ShopRune(String rid, String name, int rank, String rarity, String baseItemId,
                           List<ShopStat> stats, boolean reservedByYou, String reservedBy) {}

    /** A published shop. {@code ok=false} carries the server's {@code message} instead. */
    @Environment(EnvType.CLIENT)
    public record Shop(boolean ok, String message, String code, String owner, String title,
                       int revision, boolean isOwner, List<ShopRune> runes) {}

    /** One order on the caller's shop. */
    @Environment(EnvType.CLIENT)
    public record ShopOrder(String rid, String buyer, String status, long ts, String name, int rank) {}

    /** Owner-side order management view. */
    @Environment(EnvType.CLIENT)
    public record ShopOrders(boolean hasShop, String code, String title, int runeCount,
                             List<ShopOrder> orders, List<String> blocked) {}

    /** Result of a publish — carries the server's shop code on success, {@code message} or a
     *  generic network note on failure. */
    @Environment(EnvType.CLIENT)
    public record PublishResult(String code, String error) { public boolean ok() { return code != null && !code.isEmpty(); } }

    /** Publish a shop. {@code runes} is a JSON array of the rune definitions. Callback fires off
     *  the HTTP thread; marshal to the render thread before touching widgets. */
    public static void publishShop(String e, String t, String u, String title, JsonArray runes,
                                   Consumer<PublishResult> cb) {
        // Not connected returns a failed result with a readable message straight away.
        if (e.isBlank() || t.isBlank()) { cb.accept(new PublishResult(null, "Not connected to the community")); return; }
        runAsync(() -> {
            PublishResult r = new PublishResult(null, "Network error");
            try {
                JsonObject d = new JsonObject();
                // A null title is sent as "", so the title key is always present.
                d.addProperty("title", title == null ? "" : title);
                // The caller's array goes into the body tree as given.
                d.add("runes", runes);
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit"); body.addProperty("token", t);
                if (u != null && !u.isBlank()) body.addProperty("username", u);
                body.addProperty("type", "shop_publish"); body.add("data", d);
                JsonObject resp = GSON.fromJson(postJson(e, body.toString()), JsonObject.class);
                // Success needs both status "ok" and a code; otherwise the server message is kept
                // ("" when absent), or "No response" for a null reply.
                if (resp != null && "ok".equals(jStr(resp, "status")) && resp.has("code"))
                    r = new PublishResult(resp.get("code").getAsString(), null);
                else r = new PublishResult(null, resp != null ? jStr(resp, "message") : "No response");
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] publishShop error: {}", ex.getMessage());
                // A network failure includes the exception text, as register does.
                r = new PublishResult(null, "Network error: " + ex.getMessage());
            }
            cb.accept(r);
        });
    }

    /** Fetch a shop by share code for the buyer catalogue. */
    public static void fetchShop(String e, String t, String code, Consumer<Shop> cb) {
        // A null or blank share code is reported as "Not connected" without a request.
        if (e.isBlank() || t.isBlank() || code == null || code.isBlank()) {
            cb.accept(new Shop(false, "Not connected", "", "", "", 0, false, List.of())); return;
        }
        runAsync(() -> {
            // Kept when the reply is null or the request throws, so the UI shows "No response".
            Shop out = new Shop(false, "No response", "", "", "", 0, false, List.of());
            try {
                JsonObject resp = GSON.fromJson(getJson(e + "?action=community&type=shop&code=" + urlEncode(code)
                        + "&token=" + urlEncode(t)), JsonObject.class);
                // The shop's own status sits inside the nested shop object; a reply without that
                // object but non-null gives a failed shop carrying the top-level message.
                if (resp != null && resp.has("shop") && resp.get("shop").isJsonObject()) {
                    JsonObject s = resp.getAsJsonObject("shop");
                    // Any shop status other than "ok" gives a failed shop with that status's
                    // message and no runes.
                    if (!"ok".equals(jStr(s, "status"))) {
                        out = new Shop(false, jStr(s, "message"), "", "", "", 0, false, List.of());
                    } else {
                        List<ShopRune> runes = new ArrayList<>();
                        if (s.has("runes") && s.get("runes").isJsonArray())
                            for (JsonElement el : s.getAsJsonArray("runes")) {
                                JsonObject o = el.getAsJsonObject();
                                List<ShopStat> st = new ArrayList<>();
                                // Stats are optional; a rune without a stats array gets an empty
                                // list.
                                if (o.has("stats") && o.get("stats").isJsonArray())
                                    for (JsonElement se : o.getAsJsonArray("stats")) {
                                        JsonObject so = se.getAsJsonObject();
                                        st.add(new ShopStat(jStr(so, "label"), jStr(so, "value")));
                                    }
                                runes.add(new ShopRune(jStr(o, "rid"), jStr(o, "name"), jInt(o, "rank"), jStr(o, "rarity"),
                                        jStr(o, "baseItemId"), st, jBool(o, "reservedByYou"), jStr(o, "reservedBy")));
                            }
                        // ok is true only on this branch, and its message is empty.
                        out = new Shop(true, "", jStr(s, "code"), jStr(s, "owner"), jStr(s, "title"),
                                jInt(s, "revision"), jBool(s, "isOwner"), runes);
                    }
                } else if (resp != null) out = new Shop(false, jStr(resp, "message"), "", "", "", 0, false, List.of());
            } catch (Exception ex) { BlockgamePlus.LOGGER.warn("[Blockgame+] fetchShop error: {}", ex.getMessage()); }
            cb.accept(out);
        });
    }

    // ── Rune shop: buyer + owner actions ─────────────────────────────────────

    public static void reserveRune(String e, String t, String u, String code, String rid, Consumer<ActionResult> cb) {
        // Reservations name the shop by code and the rune by rid.
        JsonObject d = new JsonObject(); d.addProperty("code", code); d.addProperty("rid", rid);
        socialSubmit(e, t, u, "shop_reserve", d, cb);
    }
    public static void unreserveRune(String e, String t, String u, String code, String rid, Consumer<ActionResult> cb) {
        // Same body as reserveRune, with the unreserve type.
        JsonObject d = new JsonObject(); d.addProperty("code", code); d.addProperty("rid", rid);
        socialSubmit(e, t, u, "shop_unreserve", d, cb);
    }
    public static void fulfillRune(String e, String t, String u, String code, String rid, Consumer<ActionResult> cb) {
        // Same body shape, sent by the owner to mark a rune order fulfilled.
        JsonObject d = new JsonObject(); d.addProperty("code", code); d.addProperty("rid", rid);
        socialSubmit(e, t, u, "shop_fulfill", d, cb);
    }
    public static void blockShopUser(String e, String t, String u, String code, String user, Consumer<ActionResult> cb) {
        // The blocked user goes under "user" with the shop code.
        JsonObject d = new JsonObject(); d.addProperty("code", code); d.addProperty("user", user);
        socialSubmit(e, t, u, "shop_block", d, cb);
    }
    public static void unblockShopUser(String e, String t, String u, String code, String user, Consumer<ActionResult> cb) {
        // Mirrors blockShopUser with the unblock type.
        JsonObject d = new JsonObject(); d.addProperty("code", code); d.addProperty("user", user);
        socialSubmit(e, t, u, "shop_unblock", d, cb);
    }
    public static void deleteShop(String e, String t, String u, Consumer<ActionResult> cb) {
        // Sends an empty data object; the server identifies the shop from the token and username.
        socialSubmit(e, t, u, "shop_delete", new JsonObject(), cb);
    }

    /** Fetch the caller's own shop order-management view. */
    public static void fetchShopOrders(String e, String t, Consumer<ShopOrders> cb) {
        // Not connected: a no-shop view is delivered synchronously.
        if (e.isBlank() || t.isBlank()) { cb.accept(new ShopOrders(false, "", "", 0, List.of(), List.of())); return; }
        runAsync(() -> {
            // Default no-shop view, kept when the reply lacks shopOrders or the request fails.
            ShopOrders out = new ShopOrders(false, "", "", 0, List.of(), List.of());
            try {
                JsonObject resp = GSON.fromJson(getJson(e + "?action=community&type=shop_orders&token=" + urlEncode(t)), JsonObject.class);
                // The view sits inside a nested shopOrders object.
                if (resp != null && resp.has("shopOrders") && resp.get("shopOrders").isJsonObject()) {
                    JsonObject s = resp.getAsJsonObject("shopOrders");
                    List<ShopOrder> orders = new ArrayList<>();
                    if (s.has("orders") && s.get("orders").isJsonArray())
                        for (JsonElement el : s.getAsJsonArray("orders")) {
                            JsonObject o = el.getAsJsonObject();
                            orders.add(new ShopOrder(jStr(o, "rid"), jStr(o, "buyer"), jStr(o, "status"),
                                    jLong(o, "ts"), jStr(o, "name"), jInt(o, "rank")));
                        }
                    // The blocked user list is read from the same nested object as the orders.
                    out = new ShopOrders(jBool(s, "hasShop"), jStr(s, "code"), jStr(s, "title"),
                            jInt(s, "runeCount"), orders, jStrList(s, "blocked"));
                }
            } catch (Exception ex) { BlockgamePlus.LOGGER.warn("[Blockgame+] fetchShopOrders error: {}", ex.getMessage()); }
            cb.accept(out);
        });
    }

    // ── Community stats (fishing leaderboard + loot frequency) ───────────────

    @Environment(EnvType.CLIENT)
    public record FishLeaderboardEntry(String username, int totalCatches, double biggestCm, int discoveries) {}
    /**
     * Built from the entries in lootSummary.items; a missing id or displayName becomes "?", and
     * missing counts become 0.
     */
    @Environment(EnvType.CLIENT)
    public record CommunityLootItem(String id, String displayName, int total, int chests) {}
    /**
     * chestCount comes from the lootSummary object itself, not from the number of items.
     */
    @Environment(EnvType.CLIENT)
    public record CommunityLootSummary(int chestCount, List<CommunityLootItem> items) {}
    /**
     * Both parts come from the single type=all request made by fetchCommunityData.
     */
    @Environment(EnvType.CLIENT)
    public record CommunityData(List<FishLeaderboardEntry> fishingLeaderboard, CommunityLootSummary lootSummary) {}

    /**
     * Not connected: an empty leaderboard and a zero-chest summary are delivered synchronously.
     */
    public static void fetchCommunityData(String endpointUrl, String token,
                                          Consumer<CommunityData> callback) {
        if (endpointUrl.isBlank() || token.isBlank()) {
            callback.accept(new CommunityData(List.of(), new CommunityLootSummary(0, List.of())));
            return;
        }
        runAsync(() -> {
            try {
                // type=all returns the leaderboard and the loot summary in one reply.
                String url = endpointUrl + "?action=community&type=all&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);

                // Fishing leaderboard
                List<FishLeaderboardEntry> fish = new ArrayList<>();
                // There is no isJsonArray check here, so a non-array value throws and the whole
                // result falls back to the empty data in the catch.
                if (resp != null && resp.has("fishingLeaderboard")) {
                    for (JsonElement el : resp.getAsJsonArray("fishingLeaderboard")) {
                        JsonObject o = el.getAsJsonObject();
                        fish.add(new FishLeaderboardEntry(
                                o.has("username")    ? o.get("username").getAsString()    : "?",
                                o.has("totalCatches") ? o.get("totalCatches").getAsInt()  : 0,
                                o.has("biggestCm")   ? o.get("biggestCm").getAsDouble()  : 0.0,
                                o.has("discoveries") ? o.get("discoveries").getAsInt()   : 0
                        ));
                    }
                }

                // Loot summary
                CommunityLootSummary loot = new CommunityLootSummary(0, List.of());
                // getAsJsonObject throws if lootSummary is not an object, which also sends control
                // to the empty fallback.
                if (resp != null && resp.has("lootSummary")) {
                    JsonObject ls = resp.getAsJsonObject("lootSummary");
                    int chests = ls.has("chestCount") ? ls.get("chestCount").getAsInt() : 0;
                    List<CommunityLootItem> items = new ArrayList<>();
                    if (ls.has("items")) {
                        for (JsonElement el : ls.getAsJsonArray("items")) {
                            JsonObject o = el.getAsJsonObject();
                            items.add(new CommunityLootItem(
                                    o.has("id")          ? o.get("id").getAsString()          : "?",
                                    o.has("displayName") ? o.get("displayName").getAsString() : "?",
                                    o.has("total")       ? o.get("total").getAsInt()          : 0,
                                    o.has("chests")      ? o.get("chests").getAsInt()         : 0
                            ));
                        }
                    }
                    loot = new CommunityLootSummary(chests, items);
                }

                // A server message is logged even when data was parsed; the parsed data is still
                // delivered below.
                if (resp != null && resp.has("message")) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] Community data error: {}",
                            resp.get("message").getAsString());
                }
                // Both parts are delivered together, each empty if its key was missing.
                callback.accept(new CommunityData(fish, loot));
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchCommunityData error: {}", ex.getMessage());
                // One failure in either section discards both parts.
                callback.accept(new CommunityData(List.of(), new CommunityLootSummary(0, List.of())));
            }
        });
    }

    // ── Structure map labels ──────────────────────────────────────────────────

    /** One labelled structure location. */
    @Environment(EnvType.CLIENT)
    public record StructureLabel(String name, int x, int z) {}

    /** Push labelled structure locations to the community pool. */
    public static void submitStructures(String endpointUrl, String token, String username,
                                        List<StructureLabel> structs) {
        // An empty list sends nothing; the list is read later on the background thread.
        if (endpointUrl.isBlank() || token.isBlank() || structs.isEmpty()) return;
        runAsync(() -> {
            try {
                // Each label becomes a name/x/z object; no y coordinate is sent.
                JsonArray arr = new JsonArray();
                for (StructureLabel s : structs) {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", s.name());
                    o.addProperty("x",    s.x());
                    o.addProperty("z",    s.z());
                    arr.add(o);
                }
                JsonObject data = new JsonObject();
                data.add("structures", arr);
                JsonObject body = new JsonObject();
                body.addProperty("action",   "submit");
                body.addProperty("token",    token);
                body.addProperty("username", username);
                body.addProperty("type",     "structure");
                body.add("data", data);
                String resp = postJson(endpointUrl, body.toString());
                BlockgamePlus.LOGGER.debug("[Blockgame+] submitStructures response: {}", resp);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitStructures error: {}", ex.getMessage());
            }
        });
    }

    // ── Item stat ranges (public community data) ──────────────────────────────

    /**
     * A single item stat observation: item ID, revision ID, stat name, and range.
     */
    @Environment(EnvType.CLIENT)
    public record ItemStatRange(String itemId, int revisionId, String stat, double min, double max) {}

    /**
     * Submit a batch of item stat observations to the community pool.
     */
    public static void submitItemStats(String endpointUrl, String token, String username,
                                        List<ItemStatRange> entries) {
        // An empty batch sends nothing and logs nothing.
        if (endpointUrl.isBlank() || token.isBlank() || entries.isEmpty()) return;
        runAsync(() -> {
            try {
                JsonArray arr = new JsonArray();
                // Each range keeps both min and max as doubles, next to the item id, revision id
                // and stat name.
                for (ItemStatRange r : entries) {
                    JsonObject o = new JsonObject();
                    o.addProperty("itemId",  r.itemId());
                    o.addProperty("revisionId",   r.revisionId());
                    o.addProperty("stat",    r.stat());
                    o.addProperty("min",     r.min());
                    o.addProperty("max",     r.max());
                    arr.add(o);
                }
                JsonObject data = new JsonObject();
                data.add("entries", arr);
                data.addProperty("v", 2);
                JsonObject body = new JsonObject();
                body.addProperty("action",   "submit");
                body.addProperty("token",    token);
                body.addProperty("username", username);
                body.addProperty("type",     "item_stats");
                body.add("data", data);
                String resp = postJson(endpointUrl, body.toString());
                // The debug log records how many ranges went out with the reply.
                BlockgamePlus.LOGGER.debug("[Blockgame+] submitItemStats ({} ranges): {}", entries.size(), resp);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitItemStats error: {}", ex.getMessage());
            }
        });
    }

    /** Fetch the current cycle start time (ms) from the server. */
    public static void fetchCycleStart(String endpointUrl, String token,
                                       LongConsumer callback) {
        // There is no callback when not connected, nor on failure or when the key is missing, so
        // callers keep their previous value.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                String url = endpointUrl + "?action=community&type=cycle&token=" + urlEncode(token);
                JsonObject resp = GSON.fromJson(getJson(url), JsonObject.class);
                // The callback runs only when cycleStartMs is present.
                if (resp != null && resp.has("cycleStartMs")) {
                    callback.accept(resp.get("cycleStartMs").getAsLong());
                }
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchCycleStart error: {}", ex.getMessage());
            }
        });
    }

    // ── Waypoint loading ──────────────────────────────────────────────────────

    @Environment(EnvType.CLIENT)
    public record SharedWaypoint(String name, String dim, int x, int y, int z, String by) {}

    /**
     * Submit user feedback of the given {@code kind} to the endpoint.
     *
     * @param onDone invoked on the background thread with true on success, false on error
     */
    public static void submitFeedback(String endpointUrl, String token, String username,
                                      String kind, String message, String modVersion,
                                      Consumer<Boolean> onDone) {
        // onDone may be null; a missing endpoint or token reports false at once.
        if (endpointUrl.isBlank() || token.isBlank()) {
            if (onDone != null) onDone.accept(false);
            return;
        }
        runAsync(() -> {
            boolean ok = false;
            try {
                JsonObject data = new JsonObject();
                data.addProperty("kind", kind);
                data.addProperty("message", message);
                // The version string is sent as given next to the kind and message.
                data.addProperty("modVersion", modVersion);
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("username", username);
                body.addProperty("type", "feedback");
                body.add("data", data);
                String resp = postJson(endpointUrl, body.toString());
                // Success is judged by the raw reply containing the quoted word "received".
                ok = resp != null && resp.contains("\"received\"");
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitFeedback error: {}", ex.getMessage());
            }
            if (onDone != null) onDone.accept(ok);
        });
    }

    // ── Animation emote community ────────────────────────────────────────────

    /** POST a shared emote's clip + options. */
    public static void shareEmote(String endpointUrl, String token, String username,
                                  Emote e, Consumer<Boolean> onDone) {
        // A null emote is reported as failure before any thread starts.
        if (endpointUrl.isBlank() || token.isBlank() || e == null) {
            if (onDone != null) onDone.accept(false);
            return;
        }
        runAsync(() -> {
            boolean ok = false;
            try {
                JsonObject data = new JsonObject();
                data.addProperty("name", e.name);
                data.addProperty("emoteId", e.id);
                // Gson serialises the clip and options objects by reflection into JSON trees
                // nested in data.
                data.add("clip", GSON.toJsonTree(e.clip));
                data.add("opts", GSON.toJsonTree(e.options()));
                JsonObject body = new JsonObject();
                body.addProperty("action", "submit");
                body.addProperty("token", token);
                body.addProperty("username", username);
                body.addProperty("type", "emote");
                body.add("data", data);
                String resp = postJson(endpointUrl, body.toString());
                // Uses the same "received" substring rule as submitFeedback.
                ok = resp != null && resp.contains("\"received\"");
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] shareEmote error: {}", ex.getMessage());
            }
            if (onDone != null) onDone.accept(ok);
        });
    }

    /** Fetch community emotes as clips. */
    public static void fetchEmotes(String endpointUrl, String token,
                                   Consumer<List<RemoteEmote>> callback) {
        // Not connected: an empty list is delivered synchronously.
        if (endpointUrl.isBlank() || token.isBlank()) {
            callback.accept(List.of());
            return;
        }
        runAsync(() -> {
            try {
                String url = endpointUrl + "?action=community&type=emotes&token=" + urlEncode(token);
                JsonObject resp = GSON.fromJson(getJson(url), JsonObject.class);
                // parseEmotes tolerates a null reply and returns an empty list for it.
                callback.accept(parseEmotes(resp, "emotes"));
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchEmotes error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    /** Admin: fetch the emotes for moderation. Callback runs on the HTTP thread. */
    public static void adminFetchEmotes(String endpointUrl, String token,
                                        Consumer<List<RemoteEmote>> callback) {
        // Not connected: an empty list is delivered synchronously.
        if (endpointUrl.isBlank() || token.isBlank()) {
            callback.accept(List.of());
            return;
        }
        runAsync(() -> {
            try {
                // The admin action returns the same emotes key, so parseEmotes handles both lists.
                String url = endpointUrl + "?action=admin_emotes&token=" + urlEncode(token);
                JsonObject resp = GSON.fromJson(getJson(url), JsonObject.class);
                // The lane field in each entry is passed through to RemoteEmote.
                callback.accept(parseEmotes(resp, "emotes"));
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] adminFetchEmotes error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    /** Admin: apply the moderation {@code op} to a submission by server id. */
    public static void adminModerateEmote(String endpointUrl, String token, int serverId, String op,
                                          Consumer<Boolean> onDone) {
        // Not connected reports false at once when onDone is non-null.
        if (endpointUrl.isBlank() || token.isBlank()) {
            if (onDone != null) onDone.accept(false);
            return;
        }
        runAsync(() -> {
            boolean ok = false;
            try {
                JsonObject body = new JsonObject();
                body.addProperty("action", "admin_emote_moderate");
                body.addProperty("token", token);
                // The server id is the value parseEmotes stores in RemoteEmote, -1 when the
                // listing lacked it.
                body.addProperty("id", serverId);
                body.addProperty("op", op);
                String resp = postJson(endpointUrl, body.toString());
                // Any quoted "ok" in the reply counts as success, for example {"status":"ok"}.
                ok = resp != null && resp.contains("\"ok\"");
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] adminModerateEmote error: {}", ex.getMessage());
            }
            if (onDone != null) onDone.accept(ok);
        });
    }

    /**
     * Each entry is parsed in its own try, so one malformed emote is skipped without losing the
     * others.
     */
    private static List<RemoteEmote> parseEmotes(JsonObject resp, String key) {
        List<RemoteEmote> out = new ArrayList<>();
        // A null reply, a missing key or a non-array value gives an empty mutable list.
        if (resp == null || !resp.has(key) || !resp.get(key).isJsonArray()) return out;
        for (JsonElement el : resp.getAsJsonArray(key)) {
            try {
                JsonObject o = el.getAsJsonObject();
                // Entries without a clip, or with a JSON-null clip, are skipped without a log.
                if (o.has("clip") && !o.get("clip").isJsonNull()) {
                    DialogueAnimation clip =
                            GSON.fromJson(o.get("clip"), DialogueAnimation.class);
                    // A clip that Gson turns into null is also skipped.
                    if (clip == null) continue;
                    // Missing options fall back to a new EmoteOptions with its own defaults.
                    EmoteOptions opts = o.has("opts") && !o.get("opts").isJsonNull()
                            ? GSON.fromJson(o.get("opts"), EmoteOptions.class)
                            : new EmoteOptions();
                    String name = o.has("name") ? o.get("name").getAsString() : "";
                    // If the server gives no emoteId, or a blank one, the id is taken from the
                    // name through EmoteLibrary.sanitizeId.
                    String emoteId = o.has("emoteId") && !o.get("emoteId").getAsString().isBlank()
                            ? o.get("emoteId").getAsString()
                            : EmoteLibrary.sanitizeId(name);
                    // The author is set after construction, and it is "" when the server sends
                    // none.
                    Emote e = new Emote(emoteId, name, clip, opts);
                    e.author = o.has("author") ? o.get("author").getAsString() : "";
                    // A missing server id becomes -1, and a missing lane defaults to "community".
                    out.add(new RemoteEmote(
                            o.has("id") ? o.get("id").getAsInt() : -1,
                            o.has("lane") ? o.get("lane").getAsString() : "community",
                            e));
                }
            } catch (Exception ignored) {}
        }
        return out;
    }

    // ── Shared Custom Waypoints ───────────────────────────────────────────────

    /**
     * Submit a custom waypoint to the server.
     * Fire-and-forget; failures are logged.
     */
    public static void submitCustomWaypoint(String endpointUrl, String token, String username,
                                             String name, String dim, int x, int y, int z) {
        // Returns without a request or log when not connected.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                // The waypoint is sent with the name, dimension and all three coordinates.
                JsonObject data = new JsonObject();
                data.addProperty("name", name);
                data.addProperty("dim",  dim);
                data.addProperty("x",    x);
                data.addProperty("y",    y);
                data.addProperty("z",    z);
                JsonObject body = new JsonObject();
                body.addProperty("action",   "submit");
                body.addProperty("token",    token);
                body.addProperty("username", username);
                body.addProperty("type",     "custom_waypoint");
                body.add("data", data);
                // The reply is discarded; failures appear only in the warning log.
                postJson(endpointUrl, body.toString());
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitCustomWaypoint error: {}", ex.getMessage());
            }
        });
    }

    /**
     * Delete a custom waypoint from the server, identified by its (dim, x, z) coordinates.
     * Fire-and-forget.
     */
    public static void deleteCustomWaypoint(String endpointUrl, String token, String username,
                                             String dim, int x, int z) {
        // Returns without a request or log when not connected.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                JsonObject data = new JsonObject();
                data.addProperty("dim", dim);
                data.addProperty("x",   x);
                data.addProperty("z",   z);
                JsonObject body = new JsonObject();
                body.addProperty("action",   "submit");
                body.addProperty("token",    token);
                body.addProperty("username", username);
                body.addProperty("type",     "custom_waypoint_delete");
                body.add("data", data);
                // As with the submit, the reply is ignored.
                postJson(endpointUrl, body.toString());
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] deleteCustomWaypoint error: {}", ex.getMessage());
            }
        });
    }

    /** Fetch all community-shared custom waypoints from the server. */
    public static void fetchCustomWaypoints(String endpointUrl, String token,
                                             Consumer<List<SharedWaypoint>> callback) {
        // Not connected: an empty list is delivered synchronously.
        if (endpointUrl.isBlank() || token.isBlank()) {
            callback.accept(List.of());
            return;
        }
        runAsync(() -> {
            try {
                String url = endpointUrl
                        + "?action=community&type=custom_waypoints&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<SharedWaypoint> out = new ArrayList<>();
                // There is no message logging here; a reply without the key just yields an empty
                // list.
                if (resp != null && resp.has("customWaypoints")) {
                    for (JsonElement el : resp.getAsJsonArray("customWaypoints")) {
                        JsonObject o = el.getAsJsonObject();
                        // A nameless waypoint is labelled "Waypoint", and a missing author becomes
                        // "".
                        out.add(new SharedWaypoint(
                                o.has("name") ? o.get("name").getAsString() : "Waypoint",
                                o.has("dim")  ? o.get("dim").getAsString()  : "",
                                o.has("x")    ? o.get("x").getAsInt()       : 0,
                                o.has("y")    ? o.get("y").getAsInt()       : 0,
                                o.has("z")    ? o.get("z").getAsInt()       : 0,
                                o.has("by")   ? o.get("by").getAsString()   : ""
                        ));
                    }
                }
                callback.accept(out);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchCustomWaypoints error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    // ── Community item stat ranges ────────────────────────────────────────────

    /** Fetch all community-submitted item stat observation ranges from the server. */
    public static void fetchItemStats(String endpointUrl, String token,
                                       Consumer<List<ItemStatRange>> callback) {
        // Not connected: an empty list is delivered synchronously.
        if (endpointUrl.isBlank() || token.isBlank()) {
            callback.accept(List.of());
            return;
        }
        runAsync(() -> {
            try {
                String url = endpointUrl + "?action=community&type=item_stats&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<ItemStatRange> out = new ArrayList<>();
                if (resp != null && resp.has("itemStats")) {
                    for (JsonElement el : resp.getAsJsonArray("itemStats")) {
                        JsonObject o = el.getAsJsonObject();
                        // A missing revisionId becomes -1 instead of 0, while missing min and max
                        // become 0.0.
                        out.add(new ItemStatRange(
                                o.has("itemId") ? o.get("itemId").getAsString() : "?",
                                o.has("revisionId")  ? o.get("revisionId").getAsInt() : -1,
                                o.has("stat")   ? o.get("stat").getAsString()  : "?",
                                o.has("min")    ? o.get("min").getAsDouble()   : 0.0,
                                o.has("max")    ? o.get("max").getAsDouble()   : 0.0
                        ));
                    }
                } else if (resp != null && resp.has("message")) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] Item stats fetch error: {}",
                            resp.get("message").getAsString());
                }
                callback.accept(out);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchItemStats error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    // ── Community player stats leaderboard ──────────────────────────────────

    /** A single skill entry within a player's stats. */
    @Environment(EnvType.CLIENT)
    public record SkillLevel(String name, int level, String kind) {}

    /** Full stats for one player as returned by the server. */
    @Environment(EnvType.CLIENT)
    public record PlayerStats(String username, int classLevel, long coins, List<SkillLevel> skills) {}

    /**
     * Submit the local player's stats to the community pool.
     * Fire-and-forget.
     */
    public static void submitPlayerStats(String endpointUrl, String token, String username,
                                          int classLevel, long coins, long totalCoinsEver,
                                          List<SkillLevel> skills) {
        // Returns without a request or log when not connected.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                JsonObject data = new JsonObject();
                data.addProperty("classLevel",     classLevel);
                data.addProperty("coins",           coins);
                // totalCoinsEver is uploaded, but the PlayerStats record that fetchPlayerStats
                // builds has no field for it.
                data.addProperty("totalCoinsEver",  totalCoinsEver);
                JsonArray arr = new JsonArray();
                // Each skill is sent as a name/level/kind object in the order the list holds them.
                for (SkillLevel s : skills) {
                    JsonObject o = new JsonObject();
                    o.addProperty("name",  s.name());
                    o.addProperty("level", s.level());
                    o.addProperty("kind",  s.kind());
                    arr.add(o);
                }
                data.add("skills", arr);
                JsonObject body = new JsonObject();
                body.addProperty("action",   "submit");
                body.addProperty("token",    token);
                body.addProperty("username", username);
                body.addProperty("type",     "player_stats");
                body.add("data", data);
                String resp = postJson(endpointUrl, body.toString());
                BlockgamePlus.LOGGER.debug("[Blockgame+] submitPlayerStats response: {}", resp);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitPlayerStats error: {}", ex.getMessage());
            }
        });
    }

    /**
     * Fetch all community players' stats from the server for the leaderboard.
     * Callback is invoked on the background thread.
     */
    public static void fetchPlayerStats(String endpointUrl, String token,
                                         Consumer<List<PlayerStats>> callback) {
        // Not connected: an empty list is delivered synchronously.
        if (endpointUrl.isBlank() || token.isBlank()) {
            callback.accept(List.of());
            return;
        }
        runAsync(() -> {
            try {
                String url = endpointUrl + "?action=community&type=player_stats&token=" + urlEncode(token);
                String raw = getJson(url);
                JsonObject resp = GSON.fromJson(raw, JsonObject.class);
                List<PlayerStats> out = new ArrayList<>();
                if (resp != null && resp.has("playerStats")) {
                    for (JsonElement el : resp.getAsJsonArray("playerStats")) {
                        JsonObject o = el.getAsJsonObject();
                        List<SkillLevel> skills = new ArrayList<>();
                        // A player without a skills key gets an empty skill list; a present
                        // non-array value throws and empties the whole result.
                        if (o.has("skills")) {
                            for (JsonElement se : o.getAsJsonArray("skills")) {
                                JsonObject so = se.getAsJsonObject();
                                skills.add(new SkillLevel(
                                        so.has("name")  ? so.get("name").getAsString()  : "?",
                                        so.has("level") ? so.get("level").getAsInt()    : 0,
                                        so.has("kind")  ? so.get("kind").getAsString()  : ""
                                ));
                            }
                        }
                        // coins is read as a long, matching the upload.
                        out.add(new PlayerStats(
                                o.has("username")    ? o.get("username").getAsString()                     : "?",
                                o.has("classLevel")  ? o.get("classLevel").getAsInt()                      : 0,
                                o.has("coins")       ? o.get("coins").getAsLong()                          : 0L,
                                skills
                        ));
                    }
                } else if (resp != null && resp.has("message")) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] Player stats fetch error: {}",
                            resp.get("message").getAsString());
                }
                callback.accept(out);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] fetchPlayerStats error: {}", ex.getMessage());
                callback.accept(List.of());
            }
        });
    }

    // ── Per-chest loot drops ──────────────────────────────────────────────────

    /**
     * Upload a single chest's loot drops to the community pool.
     */
    public static void submitLootRecord(String endpointUrl, String token, String username,
                                        LootRecord record) {
        // Returns without a request or log when not connected.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                JsonObject data = new JsonObject();
                // The record's timestamp is sent under the name timestampMs, the same key the bulk
                // uploader uses.
                data.addProperty("timestampMs",   record.timestamp);
                data.addProperty("dimensionId",   record.dimensionId);
                data.addProperty("structureType", record.structureType);
                data.addProperty("chestX", record.chestX);
                data.addProperty("chestY", record.chestY);
                data.addProperty("chestZ", record.chestZ);

                JsonArray items = new JsonArray();
                // Every item entry is copied with its id, display name and count.
                for (LootRecord.ItemEntry ie : record.items) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id",          ie.id);
                    item.addProperty("displayName", ie.displayName);
                    item.addProperty("count",       ie.count);
                    items.add(item);
                }
                data.add("items", items);

                JsonObject body = new JsonObject();
                body.addProperty("action",   "submit");
                body.addProperty("token",    token);
                body.addProperty("username", username);
                body.addProperty("type",     "loot_record");
                body.add("data", data);

                String resp = postJson(endpointUrl, body.toString());
                BlockgamePlus.LOGGER.debug("[Blockgame+] submitLootRecord response: {}", resp);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitLootRecord error: {}", ex.getMessage());
            }
        });
    }

    // ── Per-fish landing records ──────────────────────────────────────────────

    /**
     * Upload a single fish catch to the community pool.
     * Null {@code itemName} / {@code qualifier} are sent as "".
     */
    public static void submitFishingCatch(String endpointUrl, String token, String username,
                                          long timestampMs, String itemName, double sizeCm,
                                          String qualifier, boolean isDiscovery) {
        // Returns without a request or log when not connected.
        if (endpointUrl.isBlank() || token.isBlank()) return;
        runAsync(() -> {
            try {
                JsonObject data = new JsonObject();
                data.addProperty("timestampMs",  timestampMs);
                // Null strings become "" here, so both keys are always present in the upload.
                data.addProperty("itemName",     itemName != null ? itemName : "");
                data.addProperty("sizeCm",       sizeCm);
                data.addProperty("qualifier",    qualifier != null ? qualifier : "");
                data.addProperty("isDiscovery",  isDiscovery);

                JsonObject body = new JsonObject();
                body.addProperty("action",   "submit");
                body.addProperty("token",    token);
                body.addProperty("username", username);
                body.addProperty("type",     "fishing_catch");
                body.add("data", data);

                String resp = postJson(endpointUrl, body.toString());
                BlockgamePlus.LOGGER.debug("[Blockgame+] submitFishingCatch response: {}", resp);
            } catch (Exception ex) {
                BlockgamePlus.LOGGER.warn("[Blockgame+] submitFishingCatch error: {}", ex.getMessage());
            }
        });
    }

    // ── Bulk upload helpers ───────────────────────────────────────────────────

    /**
     * Bulk upload loot records to the community pool.
     * Splits {@code records} into batches of {@link #BULK_BATCH} and POSTs each.
     * Fires {@code callback} on the background thread when all batches are done.
     *
     * @param callback receives (total inserted, total sent) on completion
     */
    public static void bulkSubmitLootRecords(String endpointUrl, String token, String username,
                                              List<LootRecord> records,
                                              BiConsumer<Integer, Integer> callback) {
        // An empty list, or no connection, reports (0, 0) synchronously without a request.
        if (endpointUrl.isBlank() || token.isBlank() || records.isEmpty()) {
            callback.accept(0, 0);
            return;
        }
        runAsync(() -> {
            // added sums the server-reported inserts; total counts every record handed in,
            // whatever happens to its batch.
            int added = 0;
            int total = records.size();
            // With 23 records, start takes the values 0, 10 and 20, and the last batch ends at
            // min(30, 23) = 23, so it holds 3 records.
            for (int start = 0; start < total; start += BULK_BATCH) {
                // subList is a view of the caller's list, so that list is read here on the
                // background thread while the upload runs.
                List<LootRecord> batch = records.subList(start, Math.min(start + BULK_BATCH, total));
                // Each batch has its own try, so a failed batch adds nothing to added and the loop
                // moves on to the next one.
                try {
                    JsonArray arr = new JsonArray();
                    for (LootRecord r : batch) {
                        JsonObject d = new JsonObject();
                        d.addProperty("timestampMs",   r.timestamp);
                        d.addProperty("dimensionId",   r.dimensionId);
                        d.addProperty("structureType", r.structureType);
                        d.addProperty("chestX", r.chestX);
                        d.addProperty("chestY", r.chestY);
                        d.addProperty("chestZ", r.chestZ);
                        JsonArray items = new JsonArray();
                        for (LootRecord.ItemEntry ie : r.items) {
                            JsonObject item = new JsonObject();
                            item.addProperty("id",          ie.id);
                            item.addProperty("displayName", ie.displayName);
                            item.addProperty("count",       ie.count);
                            items.add(item);
                        }
                        d.add("items", items);
                        arr.add(d);
                    }
                    JsonObject body = new JsonObject();
                    // Bulk uploads put the entries in a top-level records array instead of a data
                    // object.
                    body.addProperty("action",   "bulk_submit");
                    body.addProperty("token",    token);
                    body.addProperty("username", username);
                    body.addProperty("type",     "loot_record");
                    body.add("records", arr);
                    // Batches use the longer read timeout, because a bulk request can take far
                    // longer than a single submit.
                    String resp = postJson(endpointUrl, body.toString(), BULK_READ_TIMEOUT);
                    JsonObject obj = GSON.fromJson(resp, JsonObject.class);
                    // A reply without added, or with none, leaves the running sum unchanged.
                    if (obj != null && obj.has("added")) added += obj.get("added").getAsInt();
                } catch (Exception ex) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] bulkSubmitLoot batch error: {}", ex.getMessage());
                }
            }
            // For 23 records where the first batch fails and the others report 10 and 3, the
            // callback receives (13, 23).
            callback.accept(added, total);
        });
    }

    /**
     * Bulk upload supply drops to the community pool.
     *
     * @param callback receives (total inserted, total sent) on completion
     */
    public static void bulkSubmitSupplyDrops(String endpointUrl, String token, String username,
                                              List<SupplyDropTracker.SupplyDrop> drops,
                                              BiConsumer<Integer, Integer> callback) {
        // An empty list, or no connection, reports (0, 0) synchronously.
        if (endpointUrl.isBlank() || token.isBlank() || drops.isEmpty()) {
            callback.accept(0, 0);
            return;
        }
        runAsync(() -> {
            int added = 0;
            int total = drops.size();
            for (int start = 0; start < total; start += BULK_BATCH) {
                // Same batching as the loot uploader: slices of at most BULK_BATCH, read from the
                // caller's list.
                List<SupplyDropTracker.SupplyDrop> batch = drops.subList(start, Math.min(start + BULK_BATCH, total));
                try {
                    JsonArray arr = new JsonArray();
                    for (SupplyDropTracker.SupplyDrop d : batch) {
                        JsonObject entry = new JsonObject();
                        // Only landing time and position are sent; the collection fields are not
                        // part of a bulk drop.
                        entry.addProperty("landedMs", d.landedMs);
                        entry.addProperty("landX", d.landX);
                        entry.addProperty("landY", d.landY);
                        entry.addProperty("landZ", d.landZ);
                        arr.add(entry);
                    }
                    JsonObject body = new JsonObject();
                    body.addProperty("action",   "bulk_submit");
                    body.addProperty("token",    token);
                    body.addProperty("username", username);
                    body.addProperty("type",     "supply_drop");
                    body.add("records", arr);
                    String resp = postJson(endpointUrl, body.toString(), BULK_READ_TIMEOUT);
                    JsonObject obj = GSON.fromJson(resp, JsonObject.class);
                    // Each batch's added count is summed; a failed batch contributes nothing.
                    if (obj != null && obj.has("added")) added += obj.get("added").getAsInt();
                } catch (Exception ex) {
                    BlockgamePlus.LOGGER.warn("[Blockgame+] bulkSubmitDrops batch error: {}", ex.getMessage());
                }
            }
            // Fires once, after all batches, with the sum of inserts and the number of drops
            // handed in.
            callback.accept(added, total);
        });
    }

    // ── HTTP helpers ──────────────────────────────────────────────────────────

    /** POST with the default 15 s read timeout. */
    static String postJson(String url, String json) throws Exception {
        // Every caller except the bulk uploaders goes through this overload with 15 000 ms.
        return postJson(url, json, 15_000);
    }

    /**
     * POST JSON to the endpoint.
     *
     * <p>Redirects are not followed automatically; a single 3xx is followed by hand with a
     * GET to its {@code Location}.
     *
     * <p>{@code readTimeoutMs} is the socket timeout while waiting for the server to
     * <em>respond</em>.
     */
    static String postJson(String url, String json, int readTimeoutMs) throws Exception {
        // Offline mode throws before any connection opens, so each caller's catch turns it into
        // its usual failure value.
        if (!NetGuard.online()) throw new Exception("offline mode");
        // The body is encoded as UTF-8, matching the charset in the Content-Type header.
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setRequestProperty("User-Agent", "BlockgamePlus");
            // setDoOutput must be on before getOutputStream, or the body cannot be written.
            conn.setDoOutput(true);
            // The connect timeout is fixed at 10 s; only the read timeout varies between callers.
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(readTimeoutMs);
            // Automatic redirects are off, so a 3xx status reaches the branch below, which handles
            // it by hand.
            conn.setInstanceFollowRedirects(false);
            // try-with-resources closes the output stream, completing the request body before the
            // status is read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(jsonBytes);
            }

            // getResponseCode returns 4xx and 5xx statuses without throwing, so the range checks
            // below decide the outcome.
            int status = conn.getResponseCode();
            // Any 2xx status returns the full body decoded as UTF-8.
            if (status >= 200 && status < 300) {
                try (InputStream in = conn.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }

            // For example, a 302 with a Location header leads to a GET on that URL, and that
            // second response's body is returned.
            if (status >= 300 && status < 400) {
                String location = conn.getHeaderField("Location");
                // A redirect with no target cannot be followed, so it fails with the status in the
                // message.
                if (location == null) throw new Exception("Redirect (HTTP " + status + ") with no Location header");
                // Follow the redirect as a GET, without the body
                HttpURLConnection conn2 = (HttpURLConnection) new URL(location).openConnection();
                try {
                    // The JSON body is not sent again; the second request is a plain GET.
                    conn2.setRequestMethod("GET");
                    conn2.setRequestProperty("User-Agent", "BlockgamePlus");
                    conn2.setConnectTimeout(10_000);
                    // The second request keeps the caller's read timeout, so bulk uploads keep
                    // their 90 s limit after a redirect.
                    conn2.setReadTimeout(readTimeoutMs);
                    // Further redirects on the second hop are followed by HttpURLConnection
                    // itself.
                    conn2.setInstanceFollowRedirects(true);
                    int status2 = conn2.getResponseCode();
                    if (status2 >= 200 && status2 < 300) {
                        try (InputStream in = conn2.getInputStream()) {
                            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                        }
                    }
                    // A non-2xx status on the second hop, such as 404, throws with that status.
                    throw new Exception("HTTP " + status2 + " fetching redirect response");
                } finally {
                    // The second connection is closed before the outer finally closes the first.
                    conn2.disconnect();
                }
            }

            // Reached for statuses outside 200–399, such as 500; the error body is not read.
            throw new Exception("HTTP " + status);
        } finally {
            // Runs on every path, including the returns above, so the connection is always
            // released.
            conn.disconnect();
        }
    }

    /**
     * All fetches use this; it has a fixed 15 s read timeout and no overload that changes it.
     */
    static String getJson(String url) throws Exception {
        if (!NetGuard.online()) throw new Exception("offline mode");
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "BlockgamePlus");
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            // GET is safe to follow redirects normally
            conn.setInstanceFollowRedirects(true);

            // The request is sent here; a 4xx or 5xx status comes back as a number and does not
            // throw.
            int status = conn.getResponseCode();
            // Any non-2xx status, such as 401, throws "HTTP 401", and the caller's catch turns
            // that into its empty fallback.
            if (status < 200 || status >= 300) throw new Exception("HTTP " + status);
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // The connection is closed on both the success and the exception paths.
            conn.disconnect();
        }
    }

    /**
     * Form encoding turns spaces into '+' and reserved characters into escapes, so "a b&c" becomes
     * "a+b%26c". Any exception, including one from a null argument, returns the input unchanged.
     */
    private static String urlEncode(String s) {
        try { return URLEncoder.encode(s, StandardCharsets.UTF_8); }
        catch (Exception e) { return s; }
    }

    /**
     * Each request gets a fresh thread with no pool and no limit, so calls made together run in
     * parallel and finish in any order.
     */
    private static void runAsync(Runnable r) {
        Thread t = new Thread(r, "bgplus-community-http");
        // Daemon threads do not keep the JVM running, so a request still in progress does not hold
        // up game exit.
        t.setDaemon(true);
        // start returns at once; the runnable's callback later fires on this new thread.
        t.start();
    }
}
