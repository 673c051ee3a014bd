/*
 * Shows a three-tab scrolling list of emotes: shared emotes fetched from the community endpoint
 * and split into official and community lists, plus the player's local EmoteLibrary entries. fetch
 * runs whenever init runs and fills the two remote lists from a callback handed to the client's
 * execute, while rows() picks the current tab's list again on every frame, click and scroll.
 * Rendering and click handling each recompute the same row and button geometry from listTop,
 * scroll and ROW_H, so the two must change together. Clicking a row's button imports a remote
 * emote into the library or shares a local one, and the outcome is reported through status.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.dialogue.DialoguePose;
import cody.bgplus.client.dialogue.DialoguePuppet3D;
import cody.bgplus.client.emote.Emote;
import cody.bgplus.client.emote.EmoteLibrary;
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
 * The in-game Emote library: browse Official + Community motions, import ones you
 * like into your own {@link EmoteLibrary}, or share yours.
 */
@Environment(EnvType.CLIENT)
public class EmoteBrowserScreen extends class_437 {
    /**
     * The tab decides which list rows() returns; switching tabs in the click handler also resets
     * scroll to zero.
     */
    @Environment(EnvType.CLIENT)
    private enum Tab { OFFICIAL, COMMUNITY, MINE }

    private Tab tab = Tab.OFFICIAL;
    /**
     * These lists are replaced whole when a fetch completes; they start empty so nothing is listed
     * until then.
     */
    private List<RemoteEmote> official = new ArrayList<>();
    private List<RemoteEmote> community = new ArrayList<>();
    /**
     * True until the fetch callback runs; while true, the centred loading text is drawn instead of
     * the empty-list message.
     */
    private boolean loading = true;
    private String status = "";

    /**
     * Pixel offset of the list, kept by the scroll handler between zero and content height minus
     * visible height.
     */
    private double scroll = 0;
    /**
     * Null when no local player existed at construction, and then rows are drawn without an
     * animated preview.
     */
    private final DialoguePuppet3D puppet;

    /**
     * Row height in pixels, used by layout in rendering, by click hit testing and by the scroll
     * limit.
     */
    private static final int ROW_H = 52;
    private int listTop, listBottom;

    public EmoteBrowserScreen() {
        super(class_2561.method_43470("Emote Library"));
        class_310 mc = class_310.method_1551();
        // There is no skin without a player, which leaves puppet null.
        class_8685 skin = mc.field_1724 != null ? mc.field_1724.method_52814() : null;
        this.puppet = skin != null
                ? new DialoguePuppet3D(skin.comp_1626(), skin.comp_1629() == class_8685.class_7920.field_41122)
                : null;
    }

    @Override
    protected void method_25426() {
        listTop = 56;
        // Leaves 30 pixels at the bottom for the status and hint lines, which are drawn at height
        // minus 30 and height minus 18.
        listBottom = this.field_22790 - 30;
        fetch();
    }

    private void fetch() {
        ModConfig c = ModConfig.get();
        loading = true;
        status = "§7Loading shared emotes...";
        // The result is applied through the client's execute, so the lists, loading and status are
        // written on the client's thread, where render reads them.
        CommunityClient.fetchEmotes(c.communityEndpointUrl, c.communityToken, list ->
                class_310.method_1551().execute(() -> {
                    official = new ArrayList<>();
                    community = new ArrayList<>();
                    // Each remote emote goes into exactly one list by its isOfficial flag, keeping
                    // the received order within each list.
                    for (RemoteEmote re : list) (re.isOfficial() ? official : community).add(re);
                    loading = false;
                    status = "";
                }));
    }

    /**
     * Builds a new mixed list on each call: RemoteEmote values for the first two tabs and Emote
     * values for MINE, which renderRow and actOn tell apart with instanceof.
     */
    private List<Object> rows() {
        List<Object> out = new ArrayList<>();
        switch (tab) {
            case OFFICIAL -> out.addAll(official);
            case COMMUNITY -> out.addAll(community);
            case MINE -> out.addAll(EmoteLibrary.all());
        }
        return out;
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // The base background is called directly because this class's own override is empty; the
        // opaque fill right after it covers the whole screen.
        super.method_25420(g, mx, my, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0A0A12);
        g.method_51433(this.field_22793, "§6§lEmote Library", 16, 16, 0xFFFFFFFF, false);

        drawTab(g, "Official", 16, tab == Tab.OFFICIAL, mx, my);
        drawTab(g, "Community", 92, tab == Tab.COMMUNITY, mx, my);
        drawTab(g, "Mine", 184, tab == Tab.MINE, mx, my);

        // Clips drawing to the list band, so rows partly scrolled past listTop or listBottom are
        // cut off.
        g.method_44379(0, listTop, this.field_22789, listBottom);
        List<Object> rows = rows();
        long ms = System.currentTimeMillis();
        // Row i's top is listTop + i*ROW_H - scroll; with scroll 60, row 2 starts at 56 + 104 - 60
        // = 100.
        int y = listTop - (int) scroll;
        for (int i = 0; i < rows.size(); i++, y += ROW_H) {
            // Rows wholly outside the band are skipped, but y still advances in the loop header,
            // so later rows keep their place.
            if (y + ROW_H < listTop || y > listBottom) continue;
            renderRow(g, rows.get(i), 12, y, this.field_22789 - 24, mx, my, ms);
        }
        g.method_44380();

        if (loading) g.method_25300(this.field_22793, "§7Loading...", this.field_22789 / 2, this.field_22790 / 2, 0xFFFFFFFF);
        else if (rows.isEmpty()) g.method_25300(this.field_22793, tab == Tab.MINE
                ? "§7No local emotes. Author one in /bgplus anim." : "§7Nothing here yet.",
                this.field_22789 / 2, this.field_22790 / 2, 0xFF9AA0AC);

        String hint = tab == Tab.MINE
                ? "§7Click §fShare§7 to submit an emote for review  ·  Esc to close"
                : "§7Click §fImport§7 to add an emote to your library  ·  Esc to close";
        g.method_25300(this.field_22793, hint, this.field_22789 / 2, this.field_22790 - 18, 0xFF8B909C);
        if (!status.isBlank()) g.method_25300(this.field_22793, status, this.field_22789 / 2, this.field_22790 - 30, 0xFFFFFFFF);
        super.method_25394(g, mx, my, delta);
    }

    private void drawTab(class_332 g, String label, int x, boolean sel, int mx, int my) {
        int w = this.field_22793.method_1727(label) + 16;
        // The hover band of 32 to 50 matches the tab strip the click handler tests.
        boolean hov = mx >= x && mx <= x + w && my >= 32 && my <= 50;
        g.method_25294(x, 32, x + w, 50, sel ? 0xFF2A313C : hov ? 0x66222831 : 0x33161B24);
        // The underline is drawn only for the selected tab; other tabs get a fully transparent
        // fill.
        g.method_25294(x, 49, x + w, 50, sel ? 0xFFFFCF5C : 0x00000000);
        g.method_51433(this.field_22793, (sel ? "§f" : "§7") + label, x + 8, 37, 0xFFFFFFFF, false);
    }

    private void renderRow(class_332 g, Object row, int x, int y, int w, int mx, int my, long ms) {
        // A local Emote means the Mine tab; any other row is cast to RemoteEmote, and its wrapped
        // emote supplies the shown fields.
        boolean mine = row instanceof Emote;
        Emote e = mine ? (Emote) row : ((RemoteEmote) row).emote;
        String author = mine ? "you" : (e.author == null || e.author.isBlank() ? "?" : e.author);
        String lane = mine ? "local" : ((RemoteEmote) row).lane;
        g.method_25294(x, y + 2, x + w, y + ROW_H - 2, 0x99161B24);

        if (puppet != null && e.clip != null && !e.clip.keyframes.isEmpty()) {
            // Wall-clock time is wrapped every 100 seconds and converted to seconds, so 123456 ms
            // samples the clip at 23.456 s.
            float t = (ms % 100000L) / 1000f;
            DialoguePose pose = e.clip.sample(t);
            puppet.renderWithPose(g, x + 26, y + 16, 20f, pose, 0f, 0f);
        }
        String name = e.name == null || e.name.isBlank() ? e.id : e.name;
        g.method_51433(this.field_22793, "§f§l" + name, x + 56, y + 12, 0xFFFFFFFF, false);
        g.method_51433(this.field_22793, "§7by §f" + author + "  §8[" + lane + "]", x + 56, y + 26, 0xFFAAAAAA, false);

        String label = mine ? "Share" : "Import";
        int bw = 60;
        // The button is right-aligned 8 px inside the row, and its top is y + 17 with a height of
        // 18.
        int bx = x + w - bw - 8;
        int by = y + 26 - 9;
        // Hover also requires the cursor inside the list band, so a button clipped out of view
        // does not light up.
        boolean hov = mx >= bx && mx <= bx + bw && my >= by && my <= by + 18
                && my >= listTop && my <= listBottom;
        g.method_25294(bx, by, bx + bw, by + 18, hov ? 0xFF3A6B3A : 0xFF2A4A2A);
        g.method_25300(this.field_22793, "§a" + label, bx + bw / 2, by + 5, 0xFFFFFFFF);
    }

    @Override
    public boolean method_25402(double mxd, double myd, int button) {
        // Only left clicks are handled here; other buttons go straight to the base handler.
        if (button != 0) return super.method_25402(mxd, myd, button);
        int mx = (int) mxd, my = (int) myd;
        if (my >= 32 && my <= 50) {
            if (hitTab(mx, "Official", 16)) { tab = Tab.OFFICIAL; scroll = 0; return true; }
            if (hitTab(mx, "Community", 92)) { tab = Tab.COMMUNITY; scroll = 0; return true; }
            if (hitTab(mx, "Mine", 184)) { tab = Tab.MINE; scroll = 0; return true; }
        }
        if (my >= listTop && my <= listBottom) {
            List<Object> rows = rows();
            // Rows are walked with the same offsets render uses, including off-screen ones;
            // because the click must lie in the band, a hidden button cannot be hit.
            int y = listTop - (int) scroll;
            for (Object row : rows) {
                int bw = 60;
                // The 12 and width - 24 mirror the x and w that render passes to renderRow.
                int bx = 12 + (this.field_22789 - 24) - bw - 8;
                int by = y + 26 - 9;
                if (mx >= bx && mx <= bx + bw && my >= by && my <= by + 18) { actOn(row); return true; }
                y += ROW_H;
            }
        }
        return super.method_25402(mxd, myd, button);
    }

    private boolean hitTab(int mx, String label, int x) {
        // The width must match drawTab's label width plus 16, or clicks and drawn tabs would
        // disagree.
        int w = this.field_22793.method_1727(label) + 16;
        return mx >= x && mx <= x + w;
    }

    private void actOn(Object row) {
        ModConfig c = ModConfig.get();
        // A local emote is sent with the configured username, and the result message is set on the
        // client thread when the share callback runs.
        if (row instanceof Emote e) {
            CommunityClient.shareEmote(c.communityEndpointUrl, c.communityToken, c.communityUsername, e, ok ->
                    class_310.method_1551().execute(() -> status = ok
                            ? "§aShared '" + e.name + "' - pending review."
                            : "§cShare failed (need a community token?)."));
        } else if (row instanceof RemoteEmote re) {
            // Works on the value returned by copy() rather than on re.emote, then gives it an id
            // that sanitizeId builds from the existing id or, if that is blank, from the name.
            Emote copy = re.emote.copy();
            copy.id = EmoteLibrary.sanitizeId(copy.id.isBlank() ? copy.name : copy.id);
            EmoteLibrary.save(copy);
            // Status is set at once because save is a direct call with no callback.
            status = "§aImported '" + copy.name + "' to your emotes.";
        }
    }

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        // Maximum scroll is content height minus band height, with a floor of zero; 10 rows make
        // 520 px, so a 300 px band allows 220.
        int contentH = rows().size() * ROW_H;
        double max = Math.max(0, contentH - (listBottom - listTop));
        // Each wheel step moves 24 px, and a positive sy scrolls up toward zero.
        scroll = Math.max(0, Math.min(max, scroll - sy * 24));
        return true;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
