// Replaces the mod's community backend (communityEndpointUrl): one URL, GET query / POST JSON, all state in memory.
package servers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Every request of ../shared/SERVERS.md §1, answered from what earlier requests stored (§1.5). */
public final class Community {
    static final Gson GSON = new Gson();
    final HttpServer server;
    /** The name that registers as admin; null makes the first account admin. */
    private final String admin;
    /** The one value no request writes (§1.5 "Cycle start"); 0 prunes nothing. */
    public volatile long cycleStartMs;

    static final class User { String name, role = "player", state = "pending", token; }
    static final class Voice { String id, name, owner, visibility; Set<String> members = ci(), invites = ci(); }

    private final Map<String, User> users = new LinkedHashMap<>(), tokens = new HashMap<>();
    private final List<String[]> links = new ArrayList<>();          // {from, to, "request"|"friend"}
    private final List<JsonObject> dms = new ArrayList<>(), boards = new ArrayList<>(), threads = new ArrayList<>(),
            posts = new ArrayList<>(), bulletins = new ArrayList<>(), imageEmotes = new ArrayList<>(), emotes = new ArrayList<>(),
            orders = new ArrayList<>(), drops = new ArrayList<>(), loot = new ArrayList<>(), fish = new ArrayList<>(),
            structures = new ArrayList<>(), waypoints = new ArrayList<>(), feedback = new ArrayList<>();
    private final Map<String, Map<Integer, Long>> follows = new HashMap<>();  // user -> thread -> lastSeenMs
    private final List<Voice> voice = new ArrayList<>();
    private final Map<String, JsonObject> shops = new LinkedHashMap<>(), itemStats = new LinkedHashMap<>(), playerStats = new LinkedHashMap<>();
    private final Map<String, Set<String>> shopBlocked = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> partyPings = new HashMap<>();
    private final Map<String, String[]> linkCodes = new HashMap<>(), discordLinks = new LinkedHashMap<>(); // {id, name[, user]}
    private final Set<String> discordBlocked = new LinkedHashSet<>();
    private int seq;

    Community(int port, String admin) throws IOException {
        this.admin = admin;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/community", this::exchange);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/community"; }

    /** The feedback stored so far (no request reads it back). */
    public synchronized List<JsonObject> feedback() { return List.copyOf(feedback); }

    /** The approved account holding this token, or null; the relay checks hellos with it. */
    public synchronized User user(String token) { return token == null ? null : tokens.get(token); }

    /** Issues a link code for an external chat account, as that platform's bot would (§1.5 "External chat links"). */
    public synchronized String linkCode(String externalId, String displayName) {
        String code = UUID.randomUUID().toString().substring(0, 6);
        linkCodes.put(code, new String[]{externalId, displayName});
        return code;
    }

    private void exchange(HttpExchange ex) throws IOException {
        JsonObject reply;
        try {
            reply = "POST".equals(ex.getRequestMethod())
                    ? post(JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), UTF_8)).getAsJsonObject())
                    : get(query(ex.getRequestURI().getRawQuery()));
        } catch (RuntimeException e) { reply = err("Bad request: " + e.getMessage()); }
        MapTileStore.send(ex, 200, reply.toString(), "application/json; charset=UTF-8");
    }

    // ── GET ───────────────────────────────────────────────────────────────────

    private synchronized JsonObject get(Map<String, String> q) {
        User me = tokens.get(q.getOrDefault("token", ""));
        if (me == null) return err("Not registered or not approved");
        String action = q.getOrDefault("action", "");
        if (action.startsWith("admin_") && !admin(me)) return err("Admins only");
        switch (action) {
            case "party_poll" -> { return obj("pings", new ArrayList<>(partyPings.getOrDefault(q.get("channel"), Map.of()).values())); }
            case "admin_players" -> { return obj("players", users.values().stream().filter(u -> u.state.equals("approved")).map(u -> obj("username", u.name, "role", u.role)).toList()); }
            case "admin_pending" -> { return obj("pending", users.values().stream().filter(u -> u.state.equals("pending")).map(u -> obj("username", u.name)).toList()); }
            case "admin_image_emotes" -> { return obj("imageEmotes", imageEmotes.stream().filter(e -> b(e, "pending")).toList()); }
            case "admin_emotes" -> { return obj("emotes", emotes.stream().filter(e -> s(e, "lane").equals("pending")).toList()); }
            case "admin_discord" -> {
                return obj("status", "ok", "links", discordLinks.values().stream().map(l -> obj("username", l[2], "discordName", l[1])).toList(),
                        "blocked", discordBlocked.stream().map(t -> users.containsKey(lc(t)) ? obj("username", users.get(lc(t)).name) : obj("discordId", t)).toList(),
                        "bridges", List.of());
            }
            case "community" -> { return community(me, q.getOrDefault("type", ""), q); }
            default -> { return err("Unknown action " + action); }
        }
    }

    private JsonObject community(User me, String type, Map<String, String> q) {
        switch (type) {
            case "supply_drops" -> {
                long since = Long.parseLong(q.getOrDefault("sinceMs", "0"));
                return obj("supplyDrops", drops.stream().filter(d -> l(d, "landedMs") >= since).toList());
            }
            case "booty" -> {
                return obj("bootyWaypoints", loot.stream().filter(r -> s(r, "dimensionId").equals("resource") && l(r, "timestampMs") >= cycleStartMs)
                        .map(r -> obj("x", r.get("chestX"), "y", r.get("chestY"), "z", r.get("chestZ"),
                                "structureName", s(r, "structureType"), "submittedBy", s(r, "submittedBy"))).toList());
            }
            case "bulletins" -> { return obj("bulletins", newestFirst(bulletins)); }
            case "image_emotes" -> { return obj("imageEmotes", imageEmotes.stream().filter(e -> !b(e, "pending")).toList()); }
            case "voice_channels" -> {
                List<JsonObject> out = new ArrayList<>();
                for (Voice v : voice) {
                    boolean mine = eq(v.owner, me.name), joined = v.members.contains(me.name), invited = v.invites.contains(me.name);
                    if (v.visibility.equals("public") || mine || joined || invited)
                        out.add(obj("id", v.id, "name", v.name, "owner", v.owner, "visibility", v.visibility, "memberCount", v.members.size(),
                                "members", v.members, "mine", mine, "joined", joined, "invited", invited));
                }
                return obj("voiceChannels", out);
            }
            case "friends" -> {
                List<String> friends = new ArrayList<>(), incoming = new ArrayList<>(), outgoing = new ArrayList<>();
                for (String[] k : links) {
                    boolean from = eq(k[0], me.name), to = eq(k[1], me.name);
                    if (k[2].equals("friend") && (from || to)) friends.add(from ? k[1] : k[0]);
                    else if (k[2].equals("request") && to) incoming.add(k[0]);
                    else if (k[2].equals("request") && from) outgoing.add(k[1]);
                }
                return obj("friends", obj("friends", friends, "incoming", incoming, "outgoing", outgoing));
            }
            case "dms" -> {
                String with = q.get("with");
                if (with != null)
                    return obj("dms", obj("messages", dms.stream().filter(m -> between(m, me.name, with)).toList()));
                Map<String, JsonObject> convs = new LinkedHashMap<>();
                int unread = 0;
                for (JsonObject m : dms) {
                    boolean fromMe = eq(s(m, "from"), me.name);
                    if (!fromMe && !eq(s(m, "to"), me.name)) continue;
                    String other = fromMe ? s(m, "to") : s(m, "from");
                    JsonObject c = convs.computeIfAbsent(lc(other), k -> obj("user", other, "unread", 0));
                    c.addProperty("lastBody", s(m, "body")); c.addProperty("lastMs", l(m, "createdMs")); c.addProperty("lastFromMe", fromMe);
                    if (!fromMe && !b(m, "read")) { c.addProperty("unread", i(c, "unread") + 1); unread++; }
                }
                List<JsonObject> list = new ArrayList<>(convs.values());
                list.sort(Comparator.comparingLong((JsonObject c) -> l(c, "lastMs")).reversed());
                return obj("dms", obj("conversations", list, "unread", unread));
            }
            case "forum_boards" -> { return obj("forumBoards", boards, "forumFeatured", threads.stream().filter(t -> b(t, "featured")).map(this::info).toList()); }
            case "forum_threads" -> {
                List<JsonObject> list = new ArrayList<>(threads.stream().filter(t -> s(t, "board").equals(q.get("board"))).map(this::info).toList());
                list.sort(Comparator.comparingLong((JsonObject t) -> l(t, "lastPostMs")).reversed());
                return obj("forumThreads", list);
            }
            case "forum_thread" -> {
                JsonObject t = byId(threads, Integer.parseInt(q.getOrDefault("id", "0")));
                if (t == null) return err("No such thread");
                JsonObject out = t.deepCopy();
                out.addProperty("following", follows.getOrDefault(lc(me.name), Map.of()).containsKey(i(t, "id")));
                List<JsonObject> ps = new ArrayList<>();
                for (JsonObject p : posts) {
                    if (i(p, "threadId") != i(t, "id")) continue;
                    JsonObject c = p.deepCopy(), reactions = new JsonObject();
                    List<String> mine = new ArrayList<>();
                    for (Map.Entry<String, JsonElement> r : c.remove("rx").getAsJsonObject().entrySet()) {
                        reactions.addProperty(r.getKey(), r.getValue().getAsJsonArray().size());
                        if (r.getValue().getAsJsonArray().contains(tree(lc(me.name)))) mine.add(r.getKey());
                    }
                    c.add("reactions", reactions); c.add("myReactions", tree(mine));
                    ps.add(c);
                }
                out.add("posts", tree(ps));
                return obj("forumThread", out);
            }
            case "forum_follows" -> {
                List<JsonObject> out = new ArrayList<>();
                follows.getOrDefault(lc(me.name), Map.of()).forEach((id, seen) -> {
                    JsonObject t = byId(threads, id);
                    if (t != null) out.add(obj("threadId", id, "title", s(t, "title"), "board", s(t, "board"),
                            "lastPostMs", l(t, "lastPostMs"), "lastSeenMs", seen, "hasNew", l(t, "lastPostMs") > seen));
                });
                return obj("forumFollows", out);
            }
            case "shop" -> {
                JsonObject shop = shopByCode(q.getOrDefault("code", ""));
                if (shop == null) return obj("shop", obj("status", "error", "message", "No shop with that code"));
                JsonObject out = shop.deepCopy();
                out.addProperty("status", "ok");
                out.addProperty("isOwner", eq(s(shop, "owner"), me.name));
                for (JsonElement e : out.getAsJsonArray("runes")) {
                    JsonObject order = order(s(shop, "code"), s(e.getAsJsonObject(), "rid"));
                    e.getAsJsonObject().addProperty("reservedBy", order == null ? "" : s(order, "buyer"));
                    e.getAsJsonObject().addProperty("reservedByYou", order != null && eq(s(order, "buyer"), me.name));
                }
                return obj("shop", out);
            }
            case "shop_orders" -> {
                JsonObject shop = shops.get(lc(me.name));
                if (shop == null) return obj("shopOrders", obj("hasShop", false));
                List<JsonObject> out = new ArrayList<>();
                for (JsonObject o : orders) if (s(o, "code").equals(s(shop, "code"))) {
                    JsonObject c = o.deepCopy(), rune = rune(shop, s(o, "rid"));
                    c.addProperty("name", rune == null ? "" : s(rune, "name")); c.addProperty("rank", rune == null ? 0 : i(rune, "rank"));
                    out.add(c);
                }
                return obj("shopOrders", obj("hasShop", true, "code", s(shop, "code"), "title", s(shop, "title"),
                        "runeCount", shop.getAsJsonArray("runes").size(), "orders", out, "blocked", shopBlocked.get(s(shop, "code"))));
            }
            case "all" -> {
                Map<String, JsonObject> board = new LinkedHashMap<>(), items = new LinkedHashMap<>();
                for (JsonObject f : fish) {
                    JsonObject e = board.computeIfAbsent(lc(s(f, "username")), k -> obj("username", s(f, "username"), "totalCatches", 0, "biggestCm", 0.0, "discoveries", 0));
                    e.addProperty("totalCatches", i(e, "totalCatches") + 1);
                    e.addProperty("biggestCm", Math.max(d(e, "biggestCm"), d(f, "sizeCm")));
                    if (b(f, "isDiscovery")) e.addProperty("discoveries", i(e, "discoveries") + 1);
                }
                for (JsonObject r : loot) {
                    Set<String> seen = new HashSet<>();
                    for (JsonElement el : r.getAsJsonArray("items")) {
                        JsonObject it = el.getAsJsonObject();
                        JsonObject e = items.computeIfAbsent(s(it, "id"), k -> obj("id", k, "displayName", s(it, "displayName"), "total", 0, "chests", 0));
                        e.addProperty("total", i(e, "total") + i(it, "count"));
                        if (seen.add(s(it, "id"))) e.addProperty("chests", i(e, "chests") + 1);
                    }
                }
                return obj("fishingLeaderboard", board.values(), "lootSummary", obj("chestCount", loot.size(), "items", items.values()));
            }
            case "cycle" -> { return obj("cycleStartMs", cycleStartMs); }
            case "emotes" -> { return obj("emotes", emotes.stream().filter(e -> !s(e, "lane").equals("pending")).toList()); }
            case "custom_waypoints" -> { return obj("customWaypoints", waypoints); }
            case "item_stats" -> { return obj("itemStats", itemStats.values()); }
            case "player_stats" -> {
                return obj("playerStats", playerStats.values().stream().map(p -> { JsonObject c = p.deepCopy(); c.remove("totalCoinsEver"); return c; }).toList());
            }
            default -> { return err("Unknown type " + type); }
        }
    }

    // ── POST ──────────────────────────────────────────────────────────────────

    private synchronized JsonObject post(JsonObject in) {
        String action = s(in, "action");
        if (action.equals("register")) return register(s(in, "username").trim());
        User me = tokens.get(s(in, "token"));
        if (me == null) return err("Not registered or not approved");
        if (action.startsWith("admin_") && !admin(me)) return err("Admins only");
        switch (action) {
            case "submit" -> { return submit(me, s(in, "type"), in.has("data") ? in.getAsJsonObject("data") : new JsonObject()); }
            case "bulk_submit" -> {
                int added = 0;
                for (JsonElement r : in.getAsJsonArray("records"))
                    if (s(in, "type").equals("supply_drop") ? addDrop(me, r.getAsJsonObject()) : addLoot(me, r.getAsJsonObject())) added++;
                return obj("status", "ok", "added", added);
            }
            case "party_push" -> {
                JsonObject d = in.getAsJsonObject("data");
                Map<String, JsonObject> ch = partyPings.computeIfAbsent(s(d, "channel"), k -> new LinkedHashMap<>());
                if (b(d, "active")) ch.put(lc(me.name), obj("username", me.name, "x", i(d, "x"), "y", i(d, "y"), "z", i(d, "z"), "dim", s(d, "dim"), "ts", l(d, "ts")));
                else ch.remove(lc(me.name));
                return ok();
            }
            case "admin_approve", "admin_deny", "admin_revoke" -> {
                User t = users.get(lc(s(in, "username")));
                if (t == null) return err("Unknown player");
                if (action.equals("admin_approve")) approve(t, in.has("role") ? s(in, "role") : "player");
                else if (action.equals("admin_deny") && t.state.equals("pending")) t.state = "denied";
                else if (action.equals("admin_revoke")) { users.remove(lc(t.name)); if (t.token != null) tokens.remove(t.token); }
                return ok();
            }
            case "admin_image_emote_moderate" -> {
                JsonObject e = byId(imageEmotes, i(in, "id"));
                if (e == null) return err("No such emote");
                if (s(in, "op").equals("approve")) e.addProperty("pending", false); else imageEmotes.remove(e);
                return ok();
            }
            case "admin_emote_moderate" -> {
                JsonObject e = byId(emotes, i(in, "id"));
                if (e == null) return err("No such emote");
                switch (s(in, "op")) {
                    case "approve" -> e.addProperty("lane", "community");
                    case "promote" -> e.addProperty("lane", "official");
                    default -> emotes.remove(e);
                }
                return ok();
            }
            default -> { return err("Unknown action " + action); }
        }
    }

    private JsonObject register(String name) {
        if (name.isEmpty()) return err("No username");
        boolean fresh = !users.containsKey(lc(name));
        User u = users.computeIfAbsent(lc(name), k -> new User());
        if (fresh) {
            u.name = name;
            if (admin == null ? users.size() == 1 : name.equalsIgnoreCase(admin)) approve(u, "admin");
        }
        return switch (u.state) {
            case "approved" -> obj("token", u.token, "role", u.role);
            case "denied" -> obj("message", "Registration denied");
            default -> obj("pending", true);
        };
    }

    private void approve(User u, String role) {
        u.state = "approved";
        u.role = role;
        if (u.token == null) tokens.put(u.token = UUID.randomUUID().toString(), u);
    }

    private JsonObject submit(User me, String type, JsonObject d) {
        long now = System.currentTimeMillis();
        switch (type) {
            case "supply_drop" -> addDrop(me, d);
            case "supply_collected" -> drops.stream().filter(x -> same(x, d, "landX", "landY", "landZ"))
                    .max(Comparator.comparingLong(x -> l(x, "landedMs"))).ifPresent(x -> {
                        x.addProperty("collected", true); x.addProperty("collectedBy", s(d, "collectedBy")); x.addProperty("collectedMs", l(d, "collectedMs"));
                    });
            case "structure" -> structures.add(with(d, "submittedBy", me.name));
            case "item_stats" -> {
                for (JsonElement el : d.getAsJsonArray("entries")) {
                    JsonObject e = el.getAsJsonObject();
                    String key = s(e, "itemId") + "|" + i(e, "revisionId") + "|" + s(e, "stat");
                    JsonObject old = itemStats.putIfAbsent(key, obj("itemId", s(e, "itemId"), "revisionId", i(e, "revisionId"), "stat", s(e, "stat"), "min", d(e, "min"), "max", d(e, "max")));
                    if (old != null) { old.addProperty("min", Math.min(d(old, "min"), d(e, "min"))); old.addProperty("max", Math.max(d(old, "max"), d(e, "max"))); }
                }
            }
            case "custom_waypoint", "custom_waypoint_delete" -> {
                waypoints.removeIf(w -> eq(s(w, "by"), me.name) && same(w, d, "dim", "x", "z"));
                if (type.equals("custom_waypoint")) waypoints.add(obj("name", s(d, "name"), "dim", s(d, "dim"), "x", i(d, "x"), "y", i(d, "y"), "z", i(d, "z"), "by", me.name));
            }
            case "player_stats" -> playerStats.put(lc(me.name), obj("username", me.name, "classLevel", i(d, "classLevel"), "coins", l(d, "coins"),
                    "totalCoinsEver", l(d, "totalCoinsEver"), "skills", d.has("skills") ? d.get("skills") : new JsonArray()));
            case "loot_record" -> addLoot(me, d);
            case "fishing_catch" -> fish.add(with(d, "username", me.name));
            case "bulletin" -> {
                if (!admin(me)) return err("Admins only");
                bulletins.add(obj("id", ++seq, "author", me.name, "message", s(d, "message"), "createdMs", now));
                return obj("status", "posted");
            }
            case "bulletin_delete" -> {
                if (!admin(me) || !bulletins.remove(byId(bulletins, i(d, "id")))) return err("Not deleted");
                return obj("status", "deleted");
            }
            case "feedback" -> {
                feedback.add(obj("user", me.name, "kind", s(d, "kind"), "message", s(d, "message"), "modVersion", s(d, "modVersion"), "ts", now));
                return obj("status", "received");
            }
            case "emote" -> {
                emotes.add(obj("id", ++seq, "lane", "pending", "name", s(d, "name"), "emoteId", s(d, "emoteId"), "author", me.name, "clip", d.get("clip"), "opts", d.get("opts")));
                return obj("status", "received");
            }
            case "friend_request" -> {
                User t = users.get(lc(s(d, "to")));
                if (t == null || !t.state.equals("approved")) return err("No such player");
                if (t == me) return err("You can't add yourself");
                if (link(me.name, t.name, "friend") != null || link(t.name, me.name, "friend") != null) return err("Already friends");
                if (link(me.name, t.name, "request") == null) links.add(new String[]{me.name, t.name, "request"});
            }
            case "friend_accept" -> {
                String[] r = link(s(d, "from"), me.name, "request");
                if (r == null) return err("No request from " + s(d, "from"));
                r[2] = "friend";
                links.removeIf(k -> k[2].equals("request") && eq(k[0], me.name) && eq(k[1], r[0]));
            }
            case "friend_remove" -> links.removeIf(k -> eq(k[0], me.name) && eq(k[1], s(d, "user")) || eq(k[1], me.name) && eq(k[0], s(d, "user")));
            case "dm_send" -> {
                User t = users.get(lc(s(d, "to")));
                if (t == null || !t.state.equals("approved")) return err("No such player");
                if (s(d, "body").isBlank() && s(d, "image").isBlank()) return err("Empty message");
                dms.add(obj("id", ++seq, "from", me.name, "to", t.name, "body", s(d, "body"), "createdMs", now, "read", false, "image", s(d, "image")));
            }
            case "dm_read" -> dms.stream().filter(m -> eq(s(m, "from"), s(d, "with")) && eq(s(m, "to"), me.name)).forEach(m -> m.addProperty("read", true));
            case "forum_board_create" -> {
                if (!admin(me)) return err("Admins only");
                if (s(d, "label").isBlank()) return err("No label");
                boards.add(obj("id", String.valueOf(++seq), "label", s(d, "label")));
            }
            case "forum_board_delete" -> {
                if (!admin(me)) return err("Admins only");
                boards.removeIf(x -> s(x, "id").equals(s(d, "id")));
                for (JsonObject t : new ArrayList<>(threads)) if (s(t, "board").equals(s(d, "id"))) deleteThread(t);
            }
            case "forum_thread" -> {
                if (boards.stream().noneMatch(x -> s(x, "id").equals(s(d, "board")))) return err("No such board");
                if (s(d, "title").isBlank()) return err("No title");
                int id = ++seq;
                threads.add(obj("id", id, "board", s(d, "board"), "title", s(d, "title"), "author", me.name, "createdMs", now, "lastPostMs", now,
                        "pinned", false, "locked", false, "featured", false));
                addPost(me, id, d, now);
                return obj("status", "ok", "threadId", id);
            }
            case "forum_post" -> {
                JsonObject t = byId(threads, i(d, "threadId"));
                if (t == null) return err("No such thread");
                addPost(me, i(t, "id"), d, now);
                t.addProperty("lastPostMs", now);
            }
            case "forum_react" -> {
                JsonObject p = byId(posts, i(d, "postId"));
                if (p == null || s(d, "emoji").isEmpty()) return err("No such post");
                JsonObject rx = p.getAsJsonObject("rx");
                if (!rx.has(s(d, "emoji"))) rx.add(s(d, "emoji"), new JsonArray());
                JsonArray who = rx.getAsJsonArray(s(d, "emoji"));
                if (!who.remove(tree(lc(me.name)))) who.add(lc(me.name));
                if (who.isEmpty()) rx.remove(s(d, "emoji"));
            }
            case "forum_delete" -> {
                JsonObject p = byId(posts, i(d, "postId")), t = byId(threads, i(d, "threadId"));
                if (p != null && (admin(me) || eq(s(p, "author"), me.name))) posts.remove(p);
                else if (t != null && (admin(me) || eq(s(t, "author"), me.name))) deleteThread(t);
                else return err("Not allowed");
            }
            case "forum_feature", "forum_follow", "forum_seen" -> {
                JsonObject t = byId(threads, i(d, "threadId"));
                if (t == null) return err("No such thread");
                Map<Integer, Long> mine = follows.computeIfAbsent(lc(me.name), k -> new LinkedHashMap<>());
                if (type.equals("forum_feature")) {
                    if (!admin(me)) return err("Admins only");
                    t.addProperty("featured", b(d, "featured"));
                } else if (type.equals("forum_seen")) mine.computeIfPresent(i(t, "id"), (k, v) -> now);
                else if (b(d, "follow")) mine.putIfAbsent(i(t, "id"), now);
                else mine.remove(i(t, "id"));
            }
            case "image_emote" -> {
                String name = s(d, "name").toLowerCase(Locale.ROOT);
                if (!name.matches("[a-z0-9_]{2,24}")) return err("Names are 2-24 of a-z, 0-9 and _");
                if (imageEmotes.stream().anyMatch(e -> s(e, "name").equals(name))) return err("That name is taken");
                imageEmotes.add(obj("id", ++seq, "name", name, "path", s(d, "path"), "author", me.name, "pending", true));
            }
            case "image_emote_delete" -> {
                if (!imageEmotes.removeIf(e -> s(e, "name").equalsIgnoreCase(s(d, "name")) && (admin(me) || eq(s(e, "author"), me.name))))
                    return err("No emote of yours by that name");
            }
            case "discord_link" -> {
                String[] acct = linkCodes.remove(s(d, "code"));
                if (acct == null) return err("Unknown or used code");
                discordLinks.put(lc(me.name), new String[]{acct[0], acct[1], me.name});
            }
            case "discord_unlink" -> discordLinks.remove(lc(me.name));
            case "discord_block" -> discordBlocked.add(s(d, "target"));
            case "discord_unblock" -> { if (!discordBlocked.remove(s(d, "target"))) return err("Not blocked"); }
            case "voice_channel_create" -> {
                if (s(d, "name").isBlank()) return err("No name");
                Voice v = new Voice();
                v.id = "vc" + ++seq; v.name = s(d, "name"); v.owner = me.name;
                v.visibility = s(d, "visibility").equals("public") ? "public" : "invite";
                v.members.add(me.name);
                voice.add(v);
                return obj("status", "ok", "channelId", v.id);
            }
            case "voice_channel_join", "voice_channel_leave", "voice_channel_invite", "voice_channel_kick", "voice_channel_close" -> {
                Voice v = voice.stream().filter(x -> x.id.equals(s(d, "channelId"))).findFirst().orElse(null);
                if (v == null) return err("No such channel");
                boolean owner = eq(v.owner, me.name);
                switch (type) {
                    case "voice_channel_join" -> {
                        if (!owner && !v.visibility.equals("public") && !v.invites.contains(me.name)) return err("That channel is invite-only");
                        v.members.add(me.name);
                    }
                    case "voice_channel_leave" -> v.members.remove(me.name);
                    default -> {
                        if (!owner) return err("Only the owner can do that");
                        User t = users.get(lc(s(d, "user")));
                        if (type.equals("voice_channel_close")) voice.remove(v);
                        else if (type.equals("voice_channel_invite") && t != null) v.invites.add(t.name);
                        else if (type.equals("voice_channel_kick")) { v.members.remove(s(d, "user")); v.invites.remove(s(d, "user")); }
                        else return err("No such player");
                    }
                }
            }
            case "shop_publish" -> {
                JsonObject shop = shops.get(lc(me.name));
                String code = shop != null ? s(shop, "code") : newCode();
                shops.put(lc(me.name), obj("code", code, "owner", me.name, "title", s(d, "title"),
                        "revision", shop == null ? 1 : i(shop, "revision") + 1, "runes", d.has("runes") ? d.get("runes") : new JsonArray()));
                shopBlocked.putIfAbsent(code, ci());
                return obj("status", "ok", "code", code);
            }
            case "shop_reserve", "shop_unreserve", "shop_fulfill", "shop_block", "shop_unblock" -> {
                JsonObject shop = shopByCode(s(d, "code"));
                if (shop == null) return err("No shop with that code");
                String code = s(shop, "code");
                boolean owner = eq(s(shop, "owner"), me.name);
                JsonObject order = order(code, s(d, "rid"));
                switch (type) {
                    case "shop_reserve" -> {
                        if (shopBlocked.get(code).contains(me.name)) return err("The shop owner has blocked you");
                        if (rune(shop, s(d, "rid")) == null) return err("No such rune");
                        if (order != null) return err("Already reserved");
                        orders.add(obj("code", code, "rid", s(d, "rid"), "buyer", me.name, "status", "reserved", "ts", now));
                    }
                    case "shop_unreserve" -> {
                        if (order == null || !owner && !eq(s(order, "buyer"), me.name)) return err("Not your reservation");
                        orders.remove(order);
                    }
                    default -> {
                        if (!owner) return err("Only the owner can do that");
                        if (type.equals("shop_block")) shopBlocked.get(code).add(s(d, "user"));
                        else if (type.equals("shop_unblock")) shopBlocked.get(code).remove(s(d, "user"));
                        else if (order == null) return err("No order for that rune");
                        else order.addProperty("status", "fulfilled");
                    }
                }
            }
            case "shop_delete" -> {
                JsonObject shop = shops.remove(lc(me.name));
                if (shop == null) return err("You have no shop");
                orders.removeIf(o -> s(o, "code").equals(s(shop, "code")));
                shopBlocked.remove(s(shop, "code"));
            }
            default -> { return err("Unknown type " + type); }
        }
        return ok();
    }

    private boolean addDrop(User me, JsonObject d) {
        if (drops.stream().anyMatch(x -> same(x, d, "landX", "landY", "landZ", "landedMs"))) return false;
        return drops.add(obj("landedMs", l(d, "landedMs"), "landX", i(d, "landX"), "landY", i(d, "landY"), "landZ", i(d, "landZ"),
                "submittedBy", me.name, "collected", false, "collectedBy", "", "collectedMs", 0));
    }

    private boolean addLoot(User me, JsonObject d) {
        if (loot.stream().anyMatch(x -> same(x, d, "chestX", "chestY", "chestZ", "timestampMs"))) return false;
        JsonObject r = with(d, "submittedBy", me.name);
        if (!r.has("items") || !r.get("items").isJsonArray()) r.add("items", new JsonArray());
        return loot.add(r);
    }

    private void addPost(User me, int threadId, JsonObject d, long now) {
        posts.add(obj("id", ++seq, "threadId", threadId, "author", me.name, "body", s(d, "body"), "image", s(d, "image"),
                "replyTo", i(d, "replyTo"), "createdMs", now, "rx", new JsonObject()));
    }

    private void deleteThread(JsonObject t) {
        threads.remove(t);
        posts.removeIf(p -> i(p, "threadId") == i(t, "id"));
    }

    /** A thread row as the lists show it: the stored thread plus its post count. */
    private JsonObject info(JsonObject t) {
        JsonObject c = t.deepCopy();
        c.addProperty("posts", posts.stream().filter(p -> i(p, "threadId") == i(t, "id")).count());
        return c;
    }

    private String[] link(String from, String to, String kind) {
        for (String[] k : links) if (eq(k[0], from) && eq(k[1], to) && k[2].equals(kind)) return k;
        return null;
    }

    private JsonObject shopByCode(String code) {
        return shops.values().stream().filter(x -> s(x, "code").equalsIgnoreCase(code)).findFirst().orElse(null);
    }

    private JsonObject order(String code, String rid) {
        return orders.stream().filter(o -> s(o, "code").equals(code) && s(o, "rid").equals(rid)).findFirst().orElse(null);
    }

    private static JsonObject rune(JsonObject shop, String rid) {
        for (JsonElement e : shop.getAsJsonArray("runes")) if (s(e.getAsJsonObject(), "rid").equals(rid)) return e.getAsJsonObject();
        return null;
    }

    private String newCode() {
        String code;
        do code = Integer.toString(100_000 + new Random().nextInt(36 * 36 * 36 * 36 - 100_000), 36).toUpperCase(Locale.ROOT);
        while (shopByCode(code) != null);
        return code;
    }

    private boolean admin(User u) { return "admin".equals(u.role); }

    private static boolean between(JsonObject m, String a, String b) {
        return eq(s(m, "from"), a) && eq(s(m, "to"), b) || eq(s(m, "from"), b) && eq(s(m, "to"), a);
    }

    private static List<JsonObject> newestFirst(List<JsonObject> rows) { List<JsonObject> c = new ArrayList<>(rows); Collections.reverse(c); return c; }

    // ── JSON and small helpers, shared with the relay ─────────────────────────

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int k = 0; k < kv.length; k += 2) o.add((String) kv[k], tree(kv[k + 1]));
        return o;
    }

    static JsonElement tree(Object v) {
        if (v instanceof JsonElement e) return e.deepCopy();
        if (v instanceof Collection<?> c) { JsonArray a = new JsonArray(); c.forEach(x -> a.add(tree(x))); return a; }
        return GSON.toJsonTree(v);
    }

    static JsonObject ok() { return obj("status", "ok"); }
    static JsonObject err(String message) { return obj("status", "error", "message", message); }
    static JsonObject with(JsonObject d, String k, String v) { JsonObject c = d.deepCopy(); c.addProperty(k, v); return c; }

    static String s(JsonObject o, String k) { return o != null && o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : ""; }
    static int i(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsInt() : 0; }
    static long l(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : 0; }
    static double d(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0; }
    static boolean b(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }

    private static boolean same(JsonObject a, JsonObject b, String... keys) {
        for (String k : keys) if (!s(a, k).equals(s(b, k))) return false;
        return true;
    }

    private static JsonObject byId(List<JsonObject> rows, int id) {
        return rows.stream().filter(r -> i(r, "id") == id).findFirst().orElse(null);
    }

    static String lc(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }
    static boolean eq(String a, String b) { return a != null && a.equalsIgnoreCase(b); }
    static Set<String> ci() { return new TreeSet<>(String.CASE_INSENSITIVE_ORDER); }

    /** A raw query string as decoded name/value pairs. */
    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(p.substring(0, eq), UTF_8), URLDecoder.decode(p.substring(eq + 1), UTF_8));
        }
        return q;
    }
}
