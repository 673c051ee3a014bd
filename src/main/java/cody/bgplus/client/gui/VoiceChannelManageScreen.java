/*
 * Lets the channel owner invite a player, remove members and close the channel. Member names come
 * from refresh, which fetches the whole channel list and copies the members of the entry whose id
 * matches channelId. Init calls refresh, and so does every invite or kick callback, whether it
 * succeeded or failed. Each server action sets a pending status first and replaces it in a
 * callback run through mc.execute. Kick buttons are not widgets: render records their rectangles
 * in kickHits, and the click handler tests clicks against them, so a click can only match a button
 * drawn in the last frame.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.voice.VoiceChatFeature;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Channel owner tools: kick members, invite players to this channel,
 * or close the channel.
 */
@Environment(EnvType.CLIENT)
public class VoiceChannelManageScreen extends class_437 {

    /**
     * The width is capped at 400, but init shrinks it to leave 20 px on each side of a narrow
     * window.
     */
    private static final int PANEL_W = 400;
    private static final int PAD = 12;
    private static final int ROW_H = 20;
    private static final int HEADER_H = 30;

    private final class_437 parent;
    private final String channelId;
    private final String channelName;

    /**
     * Init derives all of these from the window size, so they are recomputed whenever init runs
     * again.
     */
    private int panelX, panelY, panelW, panelH;
    private int listTop, listBottom;
    private class_342 inviteBox;
    private String status = "";

    /**
     * Refresh swaps in a new list rather than editing this one. Volatile makes the latest list
     * reference visible to any thread that reads it.
     */
    private volatile List<String> members = new ArrayList<>();

    /**
     * Holds the Kick button rectangles from the most recent frame. Render clears and refills it,
     * and the click handler reads it.
     */
    private final java.util.List<Hit> kickHits = new java.util.ArrayList<>();
    @Environment(EnvType.CLIENT)
    private record Hit(int x0, int y0, int x1, int y1, String user) {}

    public VoiceChannelManageScreen(class_437 parent, String channelId, String channelName) {
        super(class_2561.method_43470("Manage Voice Channel"));
        this.parent = parent;
        this.channelId = channelId;
        this.channelName = channelName;
    }

    @Override
    protected void method_25426() {
        // For example, a 300 px wide window gives panelW = min(400, 260) = 260 and panelX =
        // (300-260)/2 = 20.
        this.panelW = Math.min(PANEL_W, this.field_22789 - 40);
        this.panelX = (this.field_22789 - panelW) / 2;
        this.panelY = 50;
        // The panel fills the window height minus 50 px at the top and bottom. For example, a
        // window height of 400 gives panelH 300, listTop 50+30+48 = 128 and listBottom 50+300-36 =
        // 314.
        this.panelH = this.field_22790 - 100;
        this.listTop = this.panelY + HEADER_H + 48;   // below the invite row
        this.listBottom = this.panelY + this.panelH - 36;

        this.inviteBox = new class_342(this.field_22793,
                panelX + PAD, panelY + HEADER_H + 12, panelW - PAD * 2 - 70, 18, class_2561.method_43470("invite"));
        // Limits the invite name to 16 characters.
        this.inviteBox.method_1880(16);
        this.inviteBox.method_47404(class_2561.method_43470("player name to invite…"));
        this.method_37063(inviteBox);

        this.method_37063(new FlatButton(panelX + panelW - PAD - 64,
                panelY + HEADER_H + 12, 64, 18, class_2561.method_43470("Invite"), b -> doInvite()));

        this.method_37063(new FlatButton(panelX + PAD,
                panelY + panelH - 28, 110, 20, class_2561.method_43470("Close Channel"), b -> doClose()));
        this.method_37063(new FlatButton(panelX + panelW - PAD - 70,
                panelY + panelH - 28, 70, 20, class_2561.method_43470("Back"), b -> this.method_25419()));
        // Loads the members as soon as the widgets exist, and again each time init reruns.
        refresh();
    }

    /**
     * Only the first channel whose id matches updates members, and the loop stops there. If
     * nothing matches, members keeps its previous contents.
     */
    private void refresh() {
        ModConfig c = ModConfig.get();
        class_310 mc = class_310.method_1551();
        CommunityClient.fetchVoiceChannels(c.communityEndpointUrl, c.communityToken, list -> {
            mc.execute(() -> {
                for (CommunityClient.VoiceChannel ch : list) {
                    if (ch.id().equals(channelId)) {
                        this.members = new ArrayList<>(ch.members());
                        break;
                    }
                }
            });
        });
    }

    private void doInvite() {
        String target = inviteBox.method_1882().trim();
        // An empty or all-space name sends nothing and leaves status as it was.
        if (target.isEmpty()) return;
        ModConfig c = ModConfig.get();
        class_310 mc = class_310.method_1551();
        status = "§7Inviting " + target + "…";
        CommunityClient.inviteVoiceChannel(c.communityEndpointUrl, c.communityToken,
                c.communityUsername, channelId, target, r -> mc.execute(() -> {
                    // On failure the server's message is shown if it is non-empty, otherwise a
                    // generic text. The box is cleared only on success, but the member list
                    // reloads either way.
                    status = r.ok() ? "§aInvited " + target
                                    : "§c" + (r.message().isEmpty() ? "Couldn't invite" : r.message());
                    if (r.ok()) inviteBox.method_1852("");
                    refresh();
                }));
    }

    /**
     * Called by the click handler with the user name stored in the clicked Hit.
     */
    private void doKick(String user) {
        ModConfig c = ModConfig.get();
        class_310 mc = class_310.method_1551();
        status = "§7Removing " + user + "…";
        CommunityClient.kickVoiceChannel(c.communityEndpointUrl, c.communityToken,
                c.communityUsername, channelId, user, r -> mc.execute(() -> {
                    status = r.ok() ? "§7Removed " + user
                                    : "§c" + (r.message().isEmpty() ? "Couldn't remove" : r.message());
                    refresh();
                }));
    }

    /**
     * On success, this leaves the channel first if it is the active one, then returns to the
     * parent. On failure the screen stays open and shows the error.
     */
    private void doClose() {
        ModConfig c = ModConfig.get();
        class_310 mc = class_310.method_1551();
        status = "§7Closing…";
        CommunityClient.closeVoiceChannel(c.communityEndpointUrl, c.communityToken,
                c.communityUsername, channelId, r -> mc.execute(() -> {
                    if (r.ok()) {
                        // If we're on the closed channel, leave it.
                        if (channelId.equals(VoiceChatFeature.activeChannelId())) {
                            VoiceChatFeature.leaveChannel();
                        }
                        this.method_25419();
                    } else {
                        status = "§c" + (r.message().isEmpty() ? "Couldn't close" : r.message());
                    }
                }));
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25420(g, mx, my, delta);
        // Dropping the previous frame's rectangles first means a row that moved or vanished after
        // a refresh can no longer be clicked.
        kickHits.clear();

        g.method_25294(panelX - 4, panelY - 4, panelX + panelW + 4, panelY + panelH + 4, 0xF00E0E12);
        g.method_25294(panelX - 4, panelY - 4, panelX + panelW + 4, panelY - 3, 0xFF404048);
        g.method_25294(panelX - 4, panelY + panelH + 3, panelX + panelW + 4, panelY + panelH + 4, 0xFF404048);

        g.method_51439(this.field_22793,
                class_2561.method_43470("Manage: " + channelName).method_27692(class_124.field_1065),
                panelX + PAD, panelY + 11, 0xFFFFD700, true);
        g.method_51433(this.field_22793, "§8Members", panelX + PAD,
                listTop - 12, 0xFF8A8A98, false);

        // A row whose name equals the configured username, ignoring case, gets the owner label and
        // no Kick button.
        String self = ModConfig.get().communityUsername;
        // Row drawing is confined to the list area until method_44380 is called below.
        g.method_44379(panelX, listTop, panelX + panelW, listBottom);
        int y = listTop;
        for (String user : members) {
            // Only whole rows are drawn and there is no scrolling, so members beyond the bottom
            // are not listed. With listTop 128 and listBottom 314, rows start at 128, 148, …, 288,
            // which gives nine rows.
            if (y + ROW_H > listBottom) break;
            boolean isOwnerRow = user.equalsIgnoreCase(self);
            g.method_25294(panelX + PAD - 2, y, panelX + panelW - PAD + 2, y + ROW_H - 2, 0xFF15151B);
            g.method_51433(this.field_22793,
                    (isOwnerRow ? "§e" : "§f") + user + (isOwnerRow ? " §8(you, owner)" : ""),
                    panelX + PAD + 2, y + 5, 0xFFFFFFFF, false);
            if (!isOwnerRow) {
                // The Kick button is as wide as its text plus 6 px padding on each side, and it is
                // right-aligned inside the row.
                int w = this.field_22793.method_1727("Kick") + 12;
                int x0 = panelX + panelW - PAD - w;
                int by = y + 2;
                int bh = 16;
                // Hover uses the same half-open bounds as the click test, so a highlighted button
                // is exactly one that a click would hit.
                boolean hov = mx >= x0 && mx < x0 + w && my >= by && my < by + bh;
                g.method_25294(x0, by, x0 + w, by + bh, hov ? 0xFF4A2A2A : 0xFF2A1E1E);
                g.method_51433(this.field_22793, "§cKick", x0 + 6, by + 4, 0xFFFFFFFF, false);
                kickHits.add(new Hit(x0, by, x0 + w, by + bh, user));
            }
            y += ROW_H;
        }
        g.method_44380();

        if (!status.isEmpty()) {
            g.method_51433(this.field_22793, status,
                    panelX + PAD, panelY + panelH - 44, 0xFFB0B0B0, false);
        }
        super.method_25394(g, mx, my, delta);
    }

    @Override
    public boolean method_25402(double mxd, double myd, int button) {
        // Only button 0 is tested against the kick rectangles, and the first match consumes the
        // click. Anything else goes to the base handler, which serves the widgets.
        if (button == 0) {
            int mx = (int) mxd, my = (int) myd;
            for (Hit h : kickHits) {
                if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) {
                    doKick(h.user());
                    return true;
                }
            }
        }
        return super.method_25402(mxd, myd, button);
    }

    @Override public boolean method_25421() { return false; }
    /**
     * The Back button and a successful close both come here.
     */
    @Override public void method_25419() {
        if (parent != null) class_310.method_1551().method_1507(parent);
        else super.method_25419();
    }
}
