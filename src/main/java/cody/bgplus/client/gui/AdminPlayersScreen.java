/*
 * Shows an admin two lists fetched through CommunityClient: pending sign-ups and the player
 * roster, each row with two buttons that each start one admin action. Fetch callbacks and action
 * results are handed to the client thread with execute before they touch pending, players or
 * status, so those fields are only written there. The button rows are built in method_25426 from
 * the lists as they stand, so each arriving list calls method_41843 to lay them out again.
 * method_25394 draws the matching names and counts at the same y steps.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.community.CommunityClient.PlayerInfo;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Admin "Manage Players" screen: pending sign-ups with Approve / Deny, and the roster with Revoke and
 * Make admin / Make player. Every action refetches both lists; a failed action is shown at the bottom.
 */
@Environment(EnvType.CLIENT)
public class AdminPlayersScreen extends class_437 {

    /**
     * Row pitch in pixels. method_25394 steps its text by the same amount from the same start y of
     * 44, so buttons and names line up only while both sides keep these numbers.
     */
    private static final int ROW_H = 22;
    /**
     * Panel width; x is centred from it, so on a window narrower than 340 the panel starts at a
     * negative x.
     */
    private static final int W = 340;

    private final class_437 parent;
    private List<PlayerInfo> pending = List.of();
    private List<PlayerInfo> players = List.of();
    /**
     * Starts as the loading line. loaded() clears it only while it still begins with this grey
     * prefix, so a list arriving does not wipe an action's message.
     */
    private String status = "§7Loading…";
    /** The first init fetches both lists; later inits only rebuild the rows. */
    private boolean requested;

    public AdminPlayersScreen(class_437 parent) {
        super(class_2561.method_43470("Manage Players"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Each rebuild runs this method again, so without the flag every arriving list would start
        // another pair of fetches.
        if (!requested) {
            requested = true;
            refresh();
        }
        // Buttons hang off the panel's right edge: Deny and Revoke end exactly at x + W. For
        // example, a 400-wide window gives x = 30, so Deny spans 296 to 370.
        int x = (this.field_22789 - W) / 2, y = 44;
        for (PlayerInfo p : pending) {
            // p is captured per row, so each handler acts on that row's username even after the
            // lists are replaced by a later fetch.
            this.method_37063(new FlatButton(x + W - 150, y, 70, 18, class_2561.method_43470("Approve"),
                    b -> act(p.username(), "Approve", (c, cb) -> CommunityClient.adminApprove(
                            c.communityEndpointUrl, c.communityToken, c.communityUsername, p.username(), cb))));
            this.method_37063(new FlatButton(x + W - 74, y, 74, 18, class_2561.method_43470("Deny"),
                    b -> act(p.username(), "Deny", (c, cb) -> CommunityClient.adminDeny(
                            c.communityEndpointUrl, c.communityToken, c.communityUsername, p.username(), cb))));
            y += ROW_H;
        }
        // Leaves room for the Players heading, matching the 16 that method_25394 adds after the
        // pending rows.
        y += 16;
        for (PlayerInfo p : players) {
            // The button offers the opposite role: an admin row sends player, and any other role,
            // null included, sends admin.
            boolean admin = "admin".equalsIgnoreCase(p.role());
            String role = admin ? "player" : "admin";
            this.method_37063(new FlatButton(x + W - 170, y, 90, 18,
                    class_2561.method_43470(admin ? "Make player" : "Make admin"),
                    b -> act(p.username(), "Set role", (c, cb) -> CommunityClient.adminSetRole(
                            c.communityEndpointUrl, c.communityToken, c.communityUsername, p.username(), role, cb))));
            this.method_37063(new FlatButton(x + W - 74, y, 74, 18, class_2561.method_43470("Revoke"),
                    b -> act(p.username(), "Revoke", (c, cb) -> CommunityClient.adminRevoke(
                            c.communityEndpointUrl, c.communityToken, c.communityUsername, p.username(), cb))));
            y += ROW_H;
        }
    }

    /** Runs one admin action; the result comes back on the client thread and both lists are refetched. */
    private void act(String who, String what, BiConsumer<ModConfig, Consumer<Boolean>> call) {
        class_310 mc = class_310.method_1551();
        // Shown until the result arrives, e.g. "Deny p1…" in grey. It does not begin with the
        // loading prefix, so loaded() leaves it alone.
        status = "§7" + what + " " + who + "…";
        // The config is read at click time, so the endpoint, token and username current at that
        // moment are sent.
        call.accept(ModConfig.get(), ok -> mc.execute(() -> {
            // Success clears the line. A failure stays in red until the next action, because the
            // refresh below only clears the loading text.
            status = ok ? "" : "§c" + what + " failed for " + who + ".";
            refresh();
        }));
    }

    /** Refetches the pending list and the roster, then rebuilds the rows. */
    private void refresh() {
        ModConfig c = ModConfig.get();
        class_310 mc = class_310.method_1551();
        // The two fetches are independent and may finish in either order. Each callback replaces
        // only its own list and rebuilds, so one refresh rebuilds the rows once per list that
        // arrives.
        CommunityClient.adminFetchPending(c.communityEndpointUrl, c.communityToken, list -> mc.execute(() -> {
            pending = list;
            loaded();
        }));
        CommunityClient.adminFetchPlayers(c.communityEndpointUrl, c.communityToken, c.communityUsername,
                list -> mc.execute(() -> {
                    players = list;
                    loaded();
                }));
    }

    /** A list arrived: the loading line goes and the rows are rebuilt. */
    private void loaded() {
        if (status.startsWith("§7Loading")) status = "";
        this.method_41843();
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // Drawn first so the text and buttons land on top. The empty method_25420 override stops
        // the base call at the end from painting over them.
        super.method_25420(g, mx, my, delta);
        int x = (this.field_22789 - W) / 2, y = 44;
        g.method_51439(this.field_22793, class_2561.method_43470("Manage Players").method_27692(class_124.field_1065),
                x, 14, 0xFFFFD700, true);
        // Uses the same y sequence as the buttons. For example, with 2 pending rows y reaches 88,
        // the Players heading is drawn at 92, and the roster starts 16 lower at 104, with its
        // first name at 109.
        g.method_51433(this.field_22793, "§ePending (" + pending.size() + ")", x, 32, 0xFFFFFFFF, false);
        for (PlayerInfo p : pending) {
            g.method_51433(this.field_22793, "§f" + p.username(), x, y + 5, 0xFFFFFFFF, false);
            y += ROW_H;
        }
        g.method_51433(this.field_22793, "§ePlayers (" + players.size() + ")", x, y + 4, 0xFFFFFFFF, false);
        y += 16;
        for (PlayerInfo p : players) {
            g.method_51433(this.field_22793, "§f" + p.username() + " §7" + p.role(), x, y + 5, 0xFFFFFFFF, false);
            y += ROW_H;
        }
        // Fixed 20 pixels above the bottom edge, whatever the lists' length.
        if (!status.isEmpty()) g.method_51433(this.field_22793, status, x, this.field_22790 - 20, 0xFFB0B0B0, false);
        // Base render last, so the buttons draw over the list text.
        super.method_25394(g, mx, my, delta);
    }

    @Override public boolean method_25421() { return false; }

    /**
     * Shows parent again. Fetches or actions still in flight are not cancelled, and their
     * callbacks still write this screen's fields.
     */
    @Override public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }
}
