/*
 * Lists people heard within the last five minutes, as reported by VoiceChatFeature. Each row has a
 * mute toggle and volume - and + buttons, and a header button opens the channel browser. Render
 * redraws everything every frame and rebuilds hits while drawing rows. The click handler maps a
 * click inside one of those rectangles to an action string, which handle turns into a
 * VoiceChatFeature call. Render sets contentH and the scroll handler reads it, so the scroll limit
 * follows the last frame drawn.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.voice.VoiceChatFeature;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Per-person audio controls. Lists the people heard recently, each with a
 * local mute toggle and a volume nudge.
 *
 * <p>Mute and volume state lives in {@link VoiceChatFeature}; this screen
 * itself does not talk to the server.</p>
 */
@Environment(EnvType.CLIENT)
public class VoiceRosterScreen extends class_437 {

    private static final int MARGIN = 16;
    private static final int HEAD_TOP = 16;
    private static final int ROW_H = 26;

    /** "Recent" = heard within the last N ms. */
    private static final long WINDOW_MS = 5L * 60_000L;

    /** Volume change per +/- click, in percent. */
    private static final int VOL_STEP = 20;

    private final class_437 parent;

    /**
     * The list's edges, which init sets from the window size.
     */
    private int left, right;
    private int listTop, listBottom;
    /**
     * Pixel offset from the top of the list, kept within 0 and contentH minus the list height by
     * the scroll handler.
     */
    private int scroll = 0;
    private int contentH = 0;

    // Clickable regions rebuilt each frame: [x0, y0, x1, y1, action, user]
    @Environment(EnvType.CLIENT)
    private record Hit(int x0, int y0, int x1, int y1, String action, String user) {}
    /**
     * Rebuilt every frame by btn. Click handling reads only what the latest frame added.
     */
    private final java.util.List<Hit> hits = new java.util.ArrayList<>();

    /**
     * With no parent, closing falls back to the base close.
     */
    public VoiceRosterScreen() { this(null); }

    public VoiceRosterScreen(class_437 parent) {
        super(class_2561.method_43470("Voice Roster"));
        this.parent = parent;
    }

    /**
     * Reads the config on every call, so a change made in Settings shows on the next frame.
     */
    private boolean voiceOn() { return ModConfig.get().voiceChatEnabled; }

    @Override
    protected void method_25426() {
        this.left = MARGIN;
        this.right = this.field_22789 - MARGIN;
        // Leaves room for the title, the mode line and the divider drawn at HEAD_TOP + 38.
        this.listTop = HEAD_TOP + 44;
        this.listBottom = this.field_22790 - MARGIN;

        int bw = 110;
        // Passes this screen as the browser's parent.
        this.method_37063(new FlatButton(this.right - bw, HEAD_TOP - 2, bw, 16,
                class_2561.method_43470("Voice Channels ▶"),
                b -> class_310.method_1551().method_1507(new VoiceChannelBrowserScreen(this))));
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25420(g, mx, my, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);  // opaque backdrop
        this.hits.clear();

        g.method_51433(this.field_22793, "§e§lVoice Roster", left, HEAD_TOP, 0xFFFFFFFF, true);
        // Esc hint right-aligned on the header row
        String escHint = "§8Esc to close";
        // Measures the plain text, without the colour prefix, to right-align the hint.
        int escW = this.field_22793.method_1727("Esc to close");
        g.method_51433(this.field_22793, escHint, this.right - escW, HEAD_TOP - 11, 0xFF808080, false);

        ModConfig cfg = ModConfig.get();
        String mode;
        // The mode label is chosen in priority order: an active channel, then a non-blank
        // configured group (trimmed), otherwise proximity.
        if (VoiceChatFeature.inChannel()) {
            mode = "§7Channel §f" + VoiceChatFeature.activeChannelName();
        } else if (cfg.voiceGroup != null && !cfg.voiceGroup.isBlank()) {
            mode = "§7Group §f" + cfg.voiceGroup.trim();
        } else {
            mode = "§7Proximity";
        }
        g.method_51433(this.field_22793,
                "§7Mute or adjust the volume of anyone you can hear. " + mode, left, HEAD_TOP + 16, 0xFF9AA3B0, false);

        // Divider under the header
        g.method_25294(left, HEAD_TOP + 38, right, HEAD_TOP + 39, 0xFF2A2A34);

        // With voice off, only the message is drawn. No rows are drawn and hits stays empty.
        if (!voiceOn()) {
            g.method_25300(this.field_22793,
                    "§7Voice chat is off - enable it in Settings ▸ Voice Chat.",
                    this.field_22789 / 2, this.field_22790 / 2, 0xFFFFFFFF);
            super.method_25394(g, mx, my, delta);
            return;
        }

        List<String> people = VoiceChatFeature.recentSpeakers(WINDOW_MS);
        if (people.isEmpty()) {
            g.method_51433(this.field_22793, "§8No one's spoken near you recently.", left, listTop, 0xFFFFFFFF, false);
            super.method_25394(g, mx, my, delta);
            return;
        }

        // Scissor region for the roster
        g.method_44379(left, listTop, right, listBottom);
        // Rows are laid out from listTop minus scroll. Only rows that overlap the visible band are
        // drawn and have their buttons added to hits.
        int y = listTop - scroll;
        for (String user : people) {
            if (y + ROW_H > listTop && y < listBottom) {
                renderRow(g, mx, my, user, y);
            }
            y += ROW_H;
        }
        g.method_44380();

        // For example, ten people give contentH 260. With a 200 px list the scroll limit is 60.
        this.contentH = people.size() * ROW_H;
        scrollbar(g, right - 3, listTop, listBottom, scroll, contentH, listBottom - listTop);

        super.method_25394(g, mx, my, delta);
    }

    /** One roster row: dot, name, status, then Mute / volume controls on the right. */
    private void renderRow(class_332 g, int mx, int my, String user, int y) {
        boolean muted = VoiceChatFeature.muted(user);
        // A muted person is never shown as speaking, whatever VoiceChatFeature reports.
        boolean speaking = !muted && VoiceChatFeature.isSpeaking(user);
        int vol = VoiceChatFeature.volumeOf(user);

        // row background
        g.method_25294(left, y, right, y + ROW_H - 2, 0xFF17171F);

        // status dot: muted=red, speaking=green, otherwise dim
        int dot = muted ? 0xFF8A2B2B : (speaking ? 0xFF5FBF6A : 0xFF45454F);
        g.method_25294(left + 6, y + ROW_H / 2 - 4, left + 12, y + ROW_H / 2 + 2, dot);

        // name + status text
        String nm = (muted ? "§7" : "§f") + user;
        g.method_51433(this.field_22793, nm, left + 20, y + 5, 0xFFFFFFFF, false);
        String status = muted ? "§8muted" : (speaking ? "§8speaking" : "§8idle");
        g.method_51433(this.field_22793, status, left + 20, y + 15, 0xFFFFFFFF, false);

        // Right-aligned controls. Layout (right→left): Mute btn | [vol-] vol% [vol+]
        int cy = y + 5;
        int bx = this.right;
        // Each btn call returns the x where the next control to its left should end, which already
        // includes a 4 px gap.
        bx = btn(g, mx, my, bx, cy, muted ? "§aUnmute" : "§cMute", "mute", user);
        // The extra 4 px makes an 8 px gap between Mute and +.
        bx -= 4;
        bx = btn(g, mx, my, bx, cy, "§f+", "vol_up", user);
        // Percentage readout (right-aligned, 4-char slot)
        int pctW = this.field_22793.method_1727("200%");  // widest expected
        int pctX = bx - pctW;
        // The volume readout is grey at exactly 100%, green above it and yellow below it.
        String volCol = vol == 100 ? "§7" : (vol > 100 ? "§a" : "§e");
        g.method_51433(this.field_22793, volCol + vol + "%", pctX, cy + 2, 0xFFFFFFFF, false);
        bx = pctX - 4;
        // The - button is the leftmost control, so its returned edge is not needed.
        btn(g, mx, my, bx, cy, "§f-", "vol_down", user);
    }

    /** Draw a small button that ends at {@code rightX}; returns the new right edge (leftmost x - 4). */
    private int btn(class_332 g, int mx, int my, int rightX, int y, String label, String action, String user) {
        // Removes each § and the character after it before measuring, so colour codes do not widen
        // the button. The extra 10 px gives 5 px of padding on each side.
        int w = this.field_22793.method_1727(label.replaceAll("§.", "")) + 10;
        int x0 = rightX - w;
        boolean hov = mx >= x0 && mx < rightX && my >= y && my < y + 14;
        g.method_25294(x0, y, rightX, y + 14, hov ? 0xFF33343E : 0xFF26262F);
        g.method_51433(this.field_22793, label, x0 + 5, y + 3, 0xFFFFFFFF, false);
        this.hits.add(new Hit(x0, y, rightX, y + 14, action, user));
        return x0 - 4;
    }

    /**
     * Draws nothing when everything fits. The thumb height is the track height times the visible
     * fraction, with a minimum of 16. Its position scales scroll against the scroll limit. For
     * example, track 200 and total 260 give thumbH 153 and maxS 60, so scroll 30 puts thumbY at y0
     * + 23.
     */
    private void scrollbar(class_332 g, int x, int y0, int y1, int s, int total, int view) {
        if (total <= view) return;
        int trackH = y1 - y0;
        int thumbH = Math.max(16, (int) (trackH * ((double) view / total)));
        int maxS = total - view;
        int thumbY = y0 + (int) ((trackH - thumbH) * ((double) s / Math.max(1, maxS)));
        g.method_25294(x, thumbY, x + 2, thumbY + thumbH, 0xFF707070);
    }

    @Override
    public boolean method_25401(double mxd, double myd, double dx, double dy) {
        // A wheel step of dy 1 moves 18 px, and positive dy lowers scroll toward the top. The
        // result is clamped to the range 0 to max, and the event is always consumed.
        int max = Math.max(0, contentH - (listBottom - listTop));
        scroll = Math.max(0, Math.min(max, scroll - (int) (dy * 18)));
        return true;
    }

    @Override
    public boolean method_25402(double mxd, double myd, int button) {
        // Only button 0 is tested against the hit rectangles, and the first match handles the
        // click. Anything else goes to the base handler, which serves the header button.
        if (button == 0) {
            int mx = (int) mxd, my = (int) myd;
            for (Hit h : hits) {
                if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) {
                    handle(h.action(), h.user());
                    return true;
                }
            }
        }
        return super.method_25402(mxd, myd, button);
    }

    /**
     * Volume steps are relative to the current value and are not bounded here. For example, 100
     * becomes 120 on + and 80 on -. An unknown action does nothing.
     */
    private void handle(String action, String user) {
        switch (action) {
            case "mute" -> VoiceChatFeature.toggleMute(user);
            case "vol_up" -> VoiceChatFeature.setVolume(user, VoiceChatFeature.volumeOf(user) + VOL_STEP);
            case "vol_down" -> VoiceChatFeature.setVolume(user, VoiceChatFeature.volumeOf(user) - VOL_STEP);
        }
    }

    @Override public boolean method_25421() { return false; }
    @Override public void method_25419() {
        // Return to the parent screen the roster came from, if any.
        class_310 mc = class_310.method_1551();
        if (parent != null) mc.method_1507(parent); else super.method_25419();
    }
}
