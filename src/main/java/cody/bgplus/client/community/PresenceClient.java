package cody.bgplus.client.community;

import cody.bgplus.client.config.ModConfig;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Who else runs Blockgame+ here: a relay socket on the "bgplus-presence"
 * channel. The relay answers the hello with the list of online users, then
 * sends a line for each join and leave.
 *
 * <p>Opt-in ({@code presenceEnabled}, off by default for privacy); also gated
 * on the server allowlist, being online and the community credentials.
 */
@Environment(EnvType.CLIENT)
public final class PresenceClient {

    private PresenceClient() {}

    private static final String CHANNEL = "bgplus-presence";
    private static final List<String> ONLINE = new CopyOnWriteArrayList<>();
    private static final RelaySocket LINK = new RelaySocket(PresenceClient::onMessage, () -> {});
    /**
     * Own name, so the relay's notices about this user are not echoed into chat.
     */
    private static volatile String selfUser = "";

    public static boolean isConnected() {
        return LINK.isConnected();
    }

    /** Idempotent reconcile, called every tick. */
    public static void update(String token, String username) {
        // When the link is not wanted the list is stale and emptied. selfUser keeps its last
        // value.
        if (!LINK.update(ModConfig.get().presenceEnabled, token, username, CHANNEL)) ONLINE.clear();
        else selfUser = username;
    }

    /** Names of the Blockgame+ players online now, as the relay reported them. */
    public static List<String> onlineNames() {
        // Returns a copy for the caller.
        return new ArrayList<>(ONLINE);
    }

    private static void onMessage(JsonObject o) {
        switch (o.get("type").getAsString()) {
            case "online" -> {
                List<String> names = new ArrayList<>();
                for (JsonElement e : o.getAsJsonArray("users")) names.add(e.getAsString());
                // The hello reply replaces the whole list rather than merging into it.
                ONLINE.clear();
                ONLINE.addAll(names);
            }
            case "join" -> {
                String user = o.get("username").getAsString();
                // Duplicates are checked case-insensitively, so a repeated join adds no second
                // name, though the notice still shows.
                if (ONLINE.stream().noneMatch(user::equalsIgnoreCase)) ONLINE.add(user);
                notice(user, "§a[Blockgame+] §f" + user + "§a is online.");
            }
            case "leave" -> {
                String user = o.get("username").getAsString();
                // Removes the name in every casing.
                ONLINE.removeIf(user::equalsIgnoreCase);
                notice(user, "§7[Blockgame+] §f" + user + "§7 went offline.");
            }
            default -> {
                // Other message types are ignored.
            }
        }
    }

    /** Chat line for someone else's join or leave, on the client thread. */
    private static void notice(String user, String text) {
        // Compared ignoring case, matching the list's own checks.
        if (user.equalsIgnoreCase(selfUser)) return;
        class_310 mc = class_310.method_1551();
        // The player may be gone by the time this runs, hence the check inside.
        mc.execute(() -> {
            if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), false);
        });
    }
}
