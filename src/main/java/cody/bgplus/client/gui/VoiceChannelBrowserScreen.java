/*
 * Lists community voice channels in a scrolling panel, with actions on each row and buttons along
 * the bottom. Init sizes the panel to the screen, adds the buttons and starts a fetch, whose
 * callback uses mc.execute before replacing the channel list. Render rebuilds the hits list every
 * frame from the row buttons it actually draws, and the click handler tests only that list, so
 * clicks match the latest layout. Join and leave first call CommunityClient, then update
 * VoiceChatFeature and refresh. With no community token, nothing is fetched and only a connect
 * hint is shown.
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
import net.minecraft.class_437;

/**
 * Player-facing list of community voice channels.
 *
 * Each channel row shows its visibility, member count and owner, with Join / Leave
 * buttons, plus Manage for owners. Joining hands off to
 * {@link VoiceChatFeature#joinChannel}; the active channel is shown at the top with
 * a Leave-current button so you can hop channels.
 */
@Environment(EnvType.CLIENT)
public class VoiceChannelBrowserScreen extends class_437 {

    /**
     * Upper bound only; init shrinks the panel to the screen width minus 40.
     */
    private static final int PANEL_W = 460;
    private static final int HEADER_H = 30;   // panel-local: where the list starts
    /**
     * Each row's background is ROW_H - 2 tall, which leaves a 2 px gap between rows.
     */
    private static final int ROW_H = 26;
    private static final int PAD = 10;

    /**
     * Screen returned to on close; when it is null, the base close runs instead.
     */
    private final class_437 parent;
    // panel geometry (recomputed for the actual GUI resolution in init)
    private int panelX, panelY, panelW, panelH;
    private int listTop, listBottom, controlsY;
    /**
     * Pixel offset into the list, clamped to 0..maxScroll() by the wheel handler.
     */
    private int scroll = 0;
    private String status = "";
    /**
     * Replaced as a whole list and never modified in place; the fetch callback swaps it on the
     * client thread.
     */
    private volatile List<CommunityClient.VoiceChannel> channels = List.of();
    private volatile boolean loading = false;

    @Environment(EnvType.CLIENT)
    private record Hit(int x0, int y0, int x1, int y1, String action, String id, String name) {}

    private final List<Hit> hits = new ArrayList<>();

    public VoiceChannelBrowserScreen(class_437 parent) {
        super(class_2561.method_43470("Voice Channels"));
        this.parent = parent;
    }

    /**
     * A non-blank community token is the only test for being connected.
     */
    private boolean connected() { return !ModConfig.get().communityToken.isBlank(); }

    @Override
    protected void method_25426() {
        // For example, a width of 427 gives panelW 387 and panelX 20. The list runs from 70 down
        // to 8 px above the bottom controls.
        panelW = Math.min(PANEL_W, this.field_22789 - 40);
        panelX = (this.field_22789 - panelW) / 2;
        panelY = 40;                 // absolute offset under the title
        panelH = this.field_22790 - 80;
        listTop = panelY + HEADER_H;
        controlsY = panelY + panelH - 26;
        listBottom = controlsY - 8;

        // bottom controls
        int n = 4, gap = 4;
        // Four buttons share the inner width minus three 4 px gaps; a 460 px panel gives each
        // button 107 px.
        int bw = (panelW - 20 - (n - 1) * gap) / n;
        int x = panelX + PAD;
        this.method_37063(new FlatButton(x, controlsY, bw, 20, class_2561.method_43470("Create"),
                b -> this.field_22787.method_1507(new VoiceChannelCreateScreen(this))));
        this.method_37063(new FlatButton(x += bw + gap, controlsY, bw, 20, class_2561.method_43470("Refresh"),
                b -> refresh()));
        FlatButton leave = new FlatButton(x += bw + gap, controlsY, bw, 20, class_2561.method_43470("Leave current"),
                b -> doLeaveCurrent());
        // Enabled only while in a channel; the state is read only when init runs.
        leave.field_22763 = VoiceChatFeature.inChannel();
        this.method_37063(leave);
        this.method_37063(new FlatButton(x + bw + gap, controlsY, bw, 20, class_2561.method_43470("Back"),
                b -> this.method_25419()));

        refresh();
    }

    private void refresh() {
        // No-op when disconnected, so loading never gets stuck at true without a request.
        if (!connected()) return;
        loading = true;
        status = "";
        var c = ModConfig.get();
        var mc = class_310.method_1551();
        CommunityClient.fetchVoiceChannels(c.communityEndpointUrl, c.communityToken,
                list -> mc.execute(() -> { channels = list; loading = false; }));
    }

    private int maxScroll() {
        // For example, 10 channels fill 260 px; in a 200 px list, this allows 60 px of scroll.
        return Math.max(0, channels.size() * ROW_H - (listBottom - listTop));
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Called directly because this class's own background override is empty, so it is drawn
        // exactly once.
        super.method_25420(g, mouseX, mouseY, delta);
        // Cleared before the rows are drawn, so only buttons drawn this frame can be clicked.
        hits.clear();

        // glass panel
        g.method_25294(panelX - 4, panelY - 4, panelX + panelW + 4, panelY + panelH + 4, 0xF00E0E12);
        g.method_25294(panelX - 4, panelY - 4, panelX + panelW + 4, panelY - 3, 0xFF404048);
        g.method_25294(panelX - 4, panelY + panelH + 3, panelX + panelW + 4, panelY + panelH + 4, 0xFF404048);

        g.method_51439(this.field_22793, class_2561.method_43470("Voice Channels").method_27692(class_124.field_1065), panelX + PAD, panelY + 11, 0xFFFFD700, true);
        if (VoiceChatFeature.inChannel()) {
            String in = "In: " + VoiceChatFeature.activeChannelName();
            int inW = this.field_22793.method_1727(in);
            g.method_51433(this.field_22793, in, panelX + panelW - PAD - inW, panelY + 11, 0xFF7FE07F, true);
        }

        if (!connected()) {
            g.method_25300(this.field_22793,
                    "Connect to the community in Settings to use voice channels.",
                    panelX + panelW / 2, (listTop + listBottom) / 2 - 4, 0xFF8A8A98);
            super.method_25394(g, mouseX, mouseY, delta);
            return;
        }

        // While the list is empty, the loading flag picks between "Loading…" and the empty hint.
        if (channels.isEmpty()) {
            g.method_25300(this.field_22793,
                    loading ? "Loading…" : "No channels yet - hit Create to start one.",
                    panelX + panelW / 2, (listTop + listBottom) / 2 - 4, 0xFF8A8A98);
            if (!status.isEmpty())
                g.method_25300(this.field_22793, status, panelX + panelW / 2, listBottom - 12, 0xFFB0B0B0);
            super.method_25394(g, mouseX, mouseY, delta);
            return;
        }

        String self = ModConfig.get().communityUsername;
        String activeId = VoiceChatFeature.activeChannelId();

        // Clips the rows that overlap the list edges; rows entirely outside are skipped below.
        g.method_44379(panelX, listTop, panelX + panelW, listBottom);
        int y = listTop - scroll;
        for (var ch : channels) {
            if (y + ROW_H > listTop && y < listBottom) {
                renderRow(g, mouseX, mouseY, ch, y, self, activeId);
            }
            y += ROW_H;
        }
        g.method_44380();

        // scrollbar
        int total = channels.size() * ROW_H;
        int view = listBottom - listTop;
        if (total > view) {
            int trackH = view;
            // The thumb is proportional to the visible fraction, with a minimum of 16 px. For view
            // 200 and total 260, it is 153 px and travels 47 px as scroll goes from 0 to 60.
            int thumbH = Math.max(16, (int) (trackH * ((double) view / total)));
            int thumbY = listTop + (int) ((trackH - thumbH) * ((double) scroll / Math.max(1, maxScroll())));
            g.method_25294(panelX + panelW - 3, thumbY, panelX + panelW - 1, thumbY + thumbH, 0xFF707070);
        }

        if (!status.isEmpty()) {
            g.method_51433(this.field_22793, status, panelX + PAD, controlsY - 14, 0xFFB0B0B0, true);
        }

        super.method_25394(g, mouseX, mouseY, delta);
    }

    private void renderRow(class_332 g, int mx, int my, CommunityClient.VoiceChannel ch, int y, String self, String activeId) {
        // Marks the row matching VoiceChatFeature's active channel id; that row gets a green tint
        // and Leave instead of Join.
        boolean here = ch.id().equals(activeId);
        // Ownership comes from a case-insensitive name match or the server's mine flag.
        boolean owner = ch.owner().equalsIgnoreCase(self) || ch.mine();
        // Hover also requires the pointer inside the list band, so a clipped part of a row does
        // not highlight.
        boolean rowHover = mx >= panelX + PAD && mx <= panelX + panelW - PAD && my >= y && my < y + ROW_H - 2 && my >= listTop && my < listBottom;
        g.method_25294(panelX + PAD - 2, y, panelX + panelW - PAD + 2, y + ROW_H - 2, here ? 0x3340C040 : (rowHover ? 0x22FFFFFF : 0xFF15151B));

        // Only the exact visibility "invite", ignoring case, is shown as invite-only; any other
        // value reads as public.
        boolean priv = "invite".equalsIgnoreCase(ch.visibility());
        String badge = priv ? "invite-only" : "public";
        // name + badge
        g.method_51433(this.field_22793, (here ? "§a" : "§f") + ch.name(), panelX + PAD + 2, y + 3, 0xFFFFFFFF, true);
        String sub = "§7" + badge + "  ·  " + ch.memberCount() + (ch.memberCount() == 1 ? " member" : " members") + "  ·  §8by " + ch.owner();
        g.method_51433(this.field_22793, sub, panelX + PAD + 2, y + 13, 0xFFA0A0B0, false);

        // action buttons (right side, drawn manually + hit-tested)
        int bx = panelX + panelW - PAD;
        // Buttons are laid out right to left; rowBtn returns the next free right edge.
        if (here) {
            bx = rowBtn(g, mx, my, bx, y, "§cLeave", "leave", ch.id(), ch.name());
        } else {
            bx = rowBtn(g, mx, my, bx, y, "§aJoin", "join", ch.id(), ch.name());
        }
        if (owner) {
            rowBtn(g, mx, my, bx - 4, y, "§eManage", "manage", ch.id(), ch.name());
        }
    }

    private int rowBtn(class_332 g, int mx, int my, int rightX, int rowY, String label, String action, String id, String name) {
        // Width comes from the label with its § codes removed, plus 6 px padding on each side.
        int w = this.field_22793.method_1727(label.replaceAll("§.", "")) + 12;
        int x0 = rightX - w, by = rowY + 4, bh = 16;
        boolean hov = mx >= x0 && mx < rightX && my >= by && my < by + bh;
        g.method_25294(x0, by, rightX, by + bh, hov ? 0xFF33343E : 0xFF26262F);
        g.method_51433(this.field_22793, label, x0 + 6, by + 4, 0xFFFFFFFF, false);
        // Added even when the row is partly clipped; the click handler limits hits to the list
        // band.
        hits.add(new Hit(x0, by, rightX, by + bh, action, id, name));
        return x0 - 4;
    }

    @Override
    public boolean method_25402(double mxd, double myd, int button) {
        if (button == 0) {
            int mx = (int) mxd, my = (int) myd;
            // Only left clicks inside the list band test the hits; everything else goes to the
            // base handler, such as the bottom buttons.
            if (my >= listTop && my < listBottom) {
                for (var h : hits) {
                    if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) {
                        handle(h.action(), h.id(), h.name());
                        return true;
                    }
                }
            }
        }
        return super.method_25402(mxd, myd, button);
    }

    private void handle(String action, String id, String name) {
        var c = ModConfig.get();
        var mc = class_310.method_1551();
        switch (action) {
            case "join" -> {
                status = "§7Joining…";
                CommunityClient.joinVoiceChannel(c.communityEndpointUrl, c.communityToken, c.communityUsername, id,
                        r -> mc.execute(() -> {
                            // The local join happens only when the server reports success; the
                            // list is refreshed either way.
                            if (r.ok()) {
                                VoiceChatFeature.joinChannel(id, name);
                                status = "§aJoined " + name;
                                this.method_41843();
                            } else {
                                // Uses the server's message when one exists; otherwise a generic
                                // failure text.
                                status = "§c" + (r.message().isEmpty() ? "Couldn't join" : r.message());
                            }
                            refresh();
                        }));
            }
            case "leave" -> {
                status = "§7Leaving…";
                CommunityClient.leaveVoiceChannel(c.communityEndpointUrl, c.communityToken, c.communityUsername, id,
                        r -> mc.execute(() -> {
                            // The local leave happens no matter what the server returns.
                            VoiceChatFeature.leaveChannel();
                            status = "§7Left " + name;
                            this.method_41843();
                            refresh();
                        }));
            }
            case "manage" -> mc.method_1507(new VoiceChannelManageScreen(this, id, name));
            default -> { }
        }
    }

    /**
     * Reuses the row's leave path with the active channel's id and name.
     */
    private void doLeaveCurrent() {
        if (!VoiceChatFeature.inChannel()) return;
        // server-side leave + local detach
        handle("leave", VoiceChatFeature.activeChannelId(), VoiceChatFeature.activeChannelName());
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        if (my >= listTop && my < listBottom) {
            // Each wheel step moves one row (26 px). A positive dy scrolls up, and the result is
            // clamped to 0..maxScroll().
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (dy * ROW_H)));
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    @Override public boolean method_25421() { return false; }

    /**
     * Returns to the parent screen when one was given.
     */
    @Override
    public void method_25419() {
        if (parent != null) class_310.method_1551().method_1507(parent);
        else super.method_25419();
    }
}
