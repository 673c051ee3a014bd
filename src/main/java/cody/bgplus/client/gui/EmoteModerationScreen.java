/*
 * Lists emotes awaiting review, fetched with the configured token, and gives each row three
 * buttons that send approve, promote or reject for that emote's server id. fetch runs on init and
 * replaces pending inside a callback run through the client's execute; a successful action removes
 * the emote from pending in the same way. opRect alone supplies button geometry for both drawing
 * and click testing, and ROW_H with scroll places each row the same way in both.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.dialogue.DialoguePose;
import cody.bgplus.client.dialogue.DialoguePuppet3D;
import cody.bgplus.client.emote.RemoteEmote;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_8685;

/**
 * Admin queue: review submitted emotes and route each one.
 * Approve -> Community lane, Promote -> Official lane, or Reject.
 */
@Environment(EnvType.CLIENT)
public class EmoteModerationScreen extends class_437 {
    /**
     * Null when no local player existed at construction, and then rows are drawn without an
     * animated preview.
     */
    private final DialoguePuppet3D puppet;

    /**
     * This list is written only inside callbacks passed to the client's execute, and it is read by
     * render, clicks and scrolling.
     */
    private List<RemoteEmote> pending = new ArrayList<>();
    private boolean loading = true;
    private String status = "";
    private double scroll = 0;

    private static final int ROW_H = 54;
    private int listTop, listBottom;

    public EmoteModerationScreen() {
        super(class_2561.method_43470("Emote Moderation"));
        class_310 mc = class_310.method_1551();
        class_8685 skin = mc.field_1724 != null ? mc.field_1724.method_52814() : null;
        this.puppet = skin != null
                ? new DialoguePuppet3D(skin.comp_1626(), skin.comp_1629() == class_8685.class_7920.field_41122)
                : null;
    }

    @Override
    protected void method_25426() {
        // The list starts higher than in the browser screen because this screen has no tab strip.
        listTop = 48;
        listBottom = this.field_22790 - 30;
        fetch();
    }

    private void fetch() {
        ModConfig c = ModConfig.get();
        loading = true;
        status = "§7Loading pending emotes...";
        CommunityClient.adminFetchEmotes(c.communityEndpointUrl, c.communityToken, list ->
                class_310.method_1551().execute(() -> {
                    // Copied into a new ArrayList so that the remove in moderate works on a list
                    // this screen can change.
                    pending = new ArrayList<>(list);
                    loading = false;
                    status = "";
                }));
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25394(g, mx, my, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0A0A12);
        g.method_51433(this.field_22793, "§6§lEmote Moderation §7(" + pending.size() + " pending)", 16, 16, 0xFFFFFFFF, false);

        g.method_44379(0, listTop, this.field_22789, listBottom);
        long ms = System.currentTimeMillis();
        // Row tops start at listTop - scroll and step by ROW_H, the same offsets the click handler
        // walks.
        int y = listTop - (int) scroll;
        for (RemoteEmote re : pending) {
            // Rows outside the band are skipped but y still advances, so later rows keep their
            // place.
            if (y + ROW_H < listTop || y > listBottom) { y += ROW_H; continue; }
            renderRow(g, re, 12, y, this.field_22789 - 24, mx, my, ms);
            y += ROW_H;
        }
        g.method_44380();

        if (loading) g.method_25300(this.field_22793, "§7Loading...", this.field_22789 / 2, this.field_22790 / 2, 0xFFFFFFFF);
        else if (pending.isEmpty()) g.method_25300(this.field_22793, "§aQueue clear - nothing to review.",
                this.field_22789 / 2, this.field_22790 / 2, 0xFF9AD09A);

        g.method_25300(this.field_22793,
                "§7Approve = Community lane  ·  Promote = Official lane  ·  Esc to close",
                this.field_22789 / 2, this.field_22790 - 18, 0xFF8B909C);
        if (!status.isBlank()) g.method_25300(this.field_22793, status, this.field_22789 / 2, this.field_22790 - 30, 0xFFFFFFFF);
    }

    /**
     * Each label also serves as the operation name: moderate sends it lowercased, so "Promote"
     * becomes "promote"; OP_COL holds each button's base colour at the same index.
     */
    private static final String[] OPS = {"Approve", "Promote", "Reject"};
    private static final int[] OP_COL = {0xFF2A4A2A, 0xFF4A442A, 0xFF4A2A2A};

    private void renderRow(class_332 g, RemoteEmote re, int x, int y, int w, int mx, int my, long ms) {
        g.method_25294(x, y + 2, x + w, y + ROW_H - 2, 0x99161B24);
        if (puppet != null && re.emote.clip != null && !re.emote.clip.keyframes.isEmpty()) {
            float t = (ms % 100000L) / 1000f;
            DialoguePose pose = re.emote.clip.sample(t);
            puppet.renderWithPose(g, x + 26, y + 18, 20f, pose, 0f, 0f);
        }
        String name = re.emote.name == null || re.emote.name.isBlank() ? re.emote.id : re.emote.name;
        g.method_51433(this.field_22793, "§f§l" + name, x + 56, y + 12, 0xFFFFFFFF, false);
        g.method_51433(this.field_22793, "§7by §f" + (re.emote.author == null ? "?" : re.emote.author),
                x + 56, y + 26, 0xFFAAAAAA, false);

        // Op buttons on the right.
        for (int i = 0; i < OPS.length; i++) {
            int[] r = opRect(i, x, y, w);
            // Hover also requires the cursor inside the list band, so buttons clipped out of view
            // do not light up.
            boolean hov = mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + 18
                    && my >= listTop && my <= listBottom;
            g.method_25294(r[0], r[1], r[0] + r[2], r[1] + 18, hov ? brighten(OP_COL[i]) : OP_COL[i]);
            g.method_25300(this.field_22793, "§f" + OPS[i], r[0] + r[2] / 2, r[1] + 5, 0xFFFFFFFF);
        }
    }

    /** [x, y, w] of button i: Approve, Promote, Reject laid out left to right, right-aligned in the row. */
    private int[] opRect(int i, int x, int y, int w) {
        // With x 12 and w 400, the buttons start at 226, 288 and 350, each 58 wide with a 4 px
        // gap, so the last one ends 4 px short of the row's right edge; by is y + 18.
        int bw = 58, gap = 4;
        int by = y + ROW_H / 2 - 9;
        int bx = x + w - (OPS.length - i) * (bw + gap);
        return new int[]{bx, by, bw};
    }

    private static int brighten(int c) {
        // Adds 30 to each colour channel, capped at 255, and forces full alpha, so 0xFF2A4A2A
        // becomes 0xFF486848.
        int r = Math.min(255, ((c >> 16) & 0xFF) + 30);
        int gg = Math.min(255, ((c >> 8) & 0xFF) + 30);
        int b = Math.min(255, (c & 0xFF) + 30);
        return 0xFF000000 | (r << 16) | (gg << 8) | b;
    }

    @Override
    public boolean method_25402(double mxd, double myd, int button) {
        // Only left clicks inside the list band are tested, so clicks on button parts clipped out
        // of view fall through.
        if (button != 0 || myd < listTop || myd > listBottom) return super.method_25402(mxd, myd, button);
        int mx = (int) mxd, my = (int) myd;
        int x = 12, w = this.field_22789 - 24;
        int y = listTop - (int) scroll;
        // The first matching button wins, and only one request is sent per click.
        for (RemoteEmote re : pending) {
            for (int i = 0; i < OPS.length; i++) {
                int[] r = opRect(i, x, y, w);
                if (mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + 18) {
                    moderate(re, OPS[i].toLowerCase());
                    return true;
                }
            }
            y += ROW_H;
        }
        return super.method_25402(mxd, myd, button);
    }

    private void moderate(RemoteEmote re, String op) {
        ModConfig c = ModConfig.get();
        // The display name is captured before the request so the callback's message can use it.
        String name = re.emote.name == null || re.emote.name.isBlank() ? re.emote.id : re.emote.name;
        CommunityClient.adminModerateEmote(c.communityEndpointUrl, c.communityToken, re.serverId, op, ok ->
                class_310.method_1551().execute(() -> {
                    // The past tense is built from op: a trailing e gets d (approved, promoted),
                    // anything else gets ed (rejected); remove(Object) drops the first element
                    // equal to re.
                    if (ok) { pending.remove(re); status = "§a" + cap(op) + (op.endsWith("e") ? "d" : "ed") + " '" + name + "'."; }
                    else status = "§cFailed - admin token required.";
                }));
    }

    private static String cap(String s) {
        // An empty string is returned unchanged, which avoids charAt on index 0.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        // Same limit as the browser screen: pending rows times ROW_H minus the band height, with a
        // floor of zero.
        double max = Math.max(0, pending.size() * ROW_H - (listBottom - listTop));
        scroll = Math.max(0, Math.min(max, scroll - sy * 24));
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
