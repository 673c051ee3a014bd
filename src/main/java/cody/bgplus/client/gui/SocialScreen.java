/*
 * Draws and drives a tabbed community screen for friends, direct messages, forums and an
 * announcement board, built by hand each frame from data fetched through CommunityClient. Every
 * render clears and refills a list of clickable rectangles. A left click sends the first rectangle
 * under the cursor to handle as an action name and argument. Network callbacks pass through
 * execute before they replace the volatile data fields, which the next frame draws. Text boxes are
 * created in the init method, shown or hidden each frame by tab and view, and moved by the views
 * that share them.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.community.GifResolveClient;
import cody.bgplus.client.community.PresenceClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.media.ChatGifs;
import cody.bgplus.client.media.GifTextures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_7529;

/**
 * The unified community screen with four tabs: Friends, Messages (DM),
 * Forums and Bulletins.
 */
@Environment(EnvType.CLIENT)
public class SocialScreen extends class_437 {

    /** The four tabs in the social home. */
    @Environment(EnvType.CLIENT)
    public enum Tab { FRIENDS, MESSAGES, FORUMS, BULLETINS }

    /**
     * Inset of the content area on both sides: left equals this value and right is the width minus
     * it.
     */
    private static final int MARGIN = 16;
    /**
     * Top y of the tab row; the close hint is drawn 11 pixels above it.
     */
    private static final int TAB_TOP = 16;
    /**
     * Tab height; the selected tab's underline fills its last 2 pixels and the divider line sits
     * just below it.
     */
    private static final int TAB_H = 22;

    /**
     * Screen shown again on close; when null, closing falls back to the base screen's behaviour.
     */
    private final class_437 parent;
    /**
     * Active tab; handle's tab action sets it with Tab.valueOf on the enum name stored in each
     * tab's hit.
     */
    private Tab tab;

    // Layout, computed in init.
    private int left, right, addRowY, listTop, listBottom;

    // Widgets.
    private class_342 addBox;
    /**
     * Composer for the open DM thread; the key handler submits it as dmsend, and its text is
     * stashed across a sticker-picker round-trip.
     */
    private class_342 dmBox;
    private class_342 forumTitleBox;
    private class_342 forumBodyBox;
    /**
     * Admin-only name for a new forum board, placed on the first list row by renderForumBoards.
     */
    private class_342 boardBox;
    /**
     * Optional image link shared by the DM, reply and new-thread composers; each of those views
     * moves and resizes it every frame, and it hides while a sticker is pending.
     */
    private class_342 attachBox;
    private class_342 bulletinBox;
    /**
     * Multiline body used only by the new-thread form; its visibility is set through a field
     * rather than through the call the single-line boxes use.
     */
    private class_7529 forumBodyMulti;
    /** A clicked sticker's path, attached to the next post/reply. */
    private String pendingImagePath = null;
    /**
     * Id of the post whose reaction palette is open, or -1 for none; picking a reaction, clicking
     * the same toggle again, or clicking empty space sets it back to -1.
     */
    private int reactMenuPost = -1;
    /** Post id the next forum reply answers; 0 = none. */
    private int replyingToPost = 0;
    // Composer text kept across a sticker-picker round-trip.
    private String stashTitle = "";
    private String stashBody = "";
    private String stashDm = "";

    /** Reaction symbols offered on forum posts. */
    private static final String[] REACTS = {"❤", "★", "☺", "☹"};

    // Live data.
    private volatile CommunityClient.Friends data =
            new CommunityClient.Friends(List.of(), List.of(), List.of());
    /**
     * Conversation list plus total unread count; the count feeds the Messages tab label and the
     * list feeds renderDmList.
     */
    private volatile CommunityClient.DmSummary dmSummary =
            new CommunityClient.DmSummary(List.of(), 0);
    /**
     * Messages of the open thread, replaced as a whole by each fetch that openThread starts.
     */
    private volatile List<CommunityClient.DmMessage> dmMessages = List.of();
    private String dmUser = null; // non-null = viewing this thread
    /** Forum nav: boards -> threads -> thread (-> new). */
    private String forumView = "boards";
    /**
     * The board id and label are kept so the back, cancel and delete actions can reload the same
     * board's thread list.
     */
    private String forumBoard = "";
    private String forumBoardLabel = "";
    /**
     * Id of the open forum thread; reactions, post deletes, thread delete and replies all act on
     * it or reload it.
     */
    private int forumThreadId = 0;
    private volatile List<CommunityClient.ForumBoard> forumBoards = List.of();
    private volatile List<CommunityClient.ForumThreadInfo> forumThreads = List.of();
    /**
     * Featured threads from the forum home, listed above the boards; each row's hit carries
     * "threadId|boardId".
     */
    private volatile List<CommunityClient.ForumThreadInfo> forumFeatured = List.of();
    /**
     * Null until the first thread fetch lands; renderForumThread and the follow and feature
     * actions copy it into a local before use.
     */
    private volatile CommunityClient.ForumThread forumThread = null;
    /**
     * Lower-cased online names from presence, so the membership checks in the list views ignore
     * case.
     */
    private Set<String> online = new HashSet<>();
    /**
     * One status line shared by the friends, bulletin and new-thread views; tab switches and
     * several navigations clear it.
     */
    private String status = "";
    /**
     * Pixel offset of whichever list is showing; navigation resets it to 0 and the wheel handler
     * clamps it against contentH.
     */
    private int scroll = 0;

    /** The shared announcement board, cached across screens. Fetched when
     * its tab opens and again after a post; posting is admin-only. */
    private static List<CommunityClient.Bulletin> cachedBulletins = null;
    /**
     * Static like the cache, so a screen opened while a fetch is pending still shows the loading
     * text.
     */
    private static volatile boolean bulletinsLoading = false;
    /**
     * Total height of the last rendered list, measured from its top and independent of scroll; the
     * wheel handler uses it to bound scroll.
     */
    private int contentH = 0;

    /**
     * Clickable rectangle recorded during render, half-open on its right and bottom edges,
     * carrying the action name and argument that handle receives.
     */
    @Environment(EnvType.CLIENT)
    private record Hit(int x0, int y0, int x1, int y1, String action, String arg) {}

    /**
     * Rebuilt every frame; a click tests it in insertion order and the first match wins, so
     * controls added earlier take precedence over later ones that overlap them.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Opens with no parent on the Friends tab.
     */
    public SocialScreen() { this(null, Tab.FRIENDS); }

    /**
     * Stores where to return and which tab to show; layout and boxes wait for init.
     */
    public SocialScreen(class_437 parent, Tab tab) {
        super(class_2561.method_43470("Community"));
        this.parent = parent;
        this.tab = tab;
    }

    /**
     * Computes the layout, builds every text box, restores stashed composer text, then starts the
     * fetches for the active tab. Each call makes fresh boxes, so text outlives a re-init only
     * through the stash fields. With a height of 240, listBottom is 224, the DM, reply and
     * bulletin boxes sit at 206 and the attach box at 186.
     */
    @Override
    protected void method_25426() {
        left = MARGIN;
        right = this.field_22789 - MARGIN;
        addRowY = 44;
        // The list starts 34 pixels under the add row, leaving room for the add box and the status
        // line drawn at addRowY + 19.
        listTop = addRowY + 34;
        listBottom = this.field_22790 - MARGIN;

        // The add box starts after the label text plus a 10 pixel gap; renderFriends places its +
        // Add button from the box's own position and width.
        int boxX = left + this.field_22793.method_1727("Add a friend") + 10;
        addBox = new class_342(this.field_22793, boxX, addRowY, 150, 16,
                class_2561.method_43470("add"));
        addBox.method_47404(class_2561.method_43470("player name…"));
        // The length caps set here bound what each composer can hold: 16 for names, 40 for board
        // names, 120 for titles, 500 for messages, replies and bulletins, 2000 for thread bodies.
        addBox.method_1880(16);
        method_37063(addBox);

        dmBox = new class_342(this.field_22793, left, listBottom - 18,
                right - left - 52, 16, class_2561.method_43470("message"));
        dmBox.method_47404(class_2561.method_43470("message…"));
        dmBox.method_1880(500);
        method_37063(dmBox);

        // Forum widgets - reused across the board-list / new-thread /
        // thread-reply views (only the current one's `setVisible`s).
        forumTitleBox = new class_342(this.field_22793, left, listTop,
                right - left, 16, class_2561.method_43470("title"));
        forumTitleBox.method_47404(class_2561.method_43470("thread title…"));
        forumTitleBox.method_1880(120);
        method_37063(forumTitleBox);
        forumBodyBox = new class_342(this.field_22793, left, listBottom - 18,
                right - left - 52, 16, class_2561.method_43470("body"));
        forumBodyBox.method_47404(class_2561.method_43470("write a message…"));
        forumBodyBox.method_1880(500);
        method_37063(forumBodyBox);
        // This starting size is replaced by renderForumNew on every frame it is shown.
        forumBodyMulti = new class_7529(this.field_22793, left,
                listTop + 24, right - left, 70,
                class_2561.method_43470("write your post…"),
                class_2561.method_43470("Post body"));
        forumBodyMulti.method_44402(2000);
        method_37063(forumBodyMulti);
        // Shares the title box's row; the two never show together because one belongs to the board
        // list and the other to the new-thread form.
        boardBox = new class_342(this.field_22793, left, listTop,
                right - left - 90, 16, class_2561.method_43470("board"));
        boardBox.method_1880(40);
        method_37063(boardBox);
        // Image-link box shared by the DM and forum composers; takes GIF URLs.
        attachBox = new class_342(this.field_22793, left + 60, listBottom - 38,
                right - left - 60 - 96, 16, class_2561.method_43470("attach"));
        attachBox.method_1880(400);
        method_37063(attachBox);
        bulletinBox = new class_342(this.field_22793, left, listBottom - 18,
                right - left - 52, 16, class_2561.method_43470("bulletin"));
        bulletinBox.method_1880(500);
        method_37063(bulletinBox);
        // Restore anything staged by a sticker-picker round-trip.
        if (!stashTitle.isEmpty()) { forumTitleBox.method_1852(stashTitle); stashTitle = ""; }
        if (!stashBody.isEmpty()) {
            // The body goes back into the box it came from, because forumView still holds the view
            // that was active when the picker opened.
            if (forumView.equals("new")) forumBodyMulti.method_44400(stashBody);
            else forumBodyBox.method_1852(stashBody);
            stashBody = "";
        }
        if (!stashDm.isEmpty()) { dmBox.method_1852(stashDm); stashDm = ""; }
        // Friends and presence always refresh; the other tabs fetch their own data only when
        // active.
        refresh();
        if (tab == Tab.MESSAGES) refreshDm();
        if (tab == Tab.FORUMS) refreshForumBoards();
        if (tab == Tab.BULLETINS) fetchBulletins();
    }

    /**
     * Connected means the configured community token is non-blank; every fetch and most of render
     * depend on it.
     */
    private boolean connected() {
        return !ModConfig.get().communityToken.isBlank();
    }

    /**
     * Admin status comes only from the configured role string, compared without case; it gates the
     * composer and moderation controls drawn here.
     */
    private boolean admin() {
        return "admin".equalsIgnoreCase(ModConfig.get().communityRole);
    }

    /**
     * Rebuilds presence from PresenceClient even when not connected, then asks for the friend
     * lists; the result replaces data as a whole.
     */
    private void refresh() {
        ModConfig c = ModConfig.get();
        class_310 mc = class_310.method_1551();
        // Presence first so names render green/grey as the list lands.
        online = new HashSet<>();
        if (c.presenceEnabled) {
            for (String n : PresenceClient.onlineNames()) {
                online.add(n.toLowerCase(Locale.ROOT));
            }
        }
        if (!connected()) return;
        // The assignment happens inside execute rather than directly in the network callback.
        CommunityClient.fetchFriends(c.communityEndpointUrl, c.communityToken,
                f -> mc.execute(() -> data = f));
    }

    /**
     * Reloads the conversation summary; called on tab open, on back, and after a thread is marked
     * read so unread badges update.
     */
    private void refreshDm() {
        ModConfig c = ModConfig.get();
        if (!connected()) return;
        CommunityClient.fetchDmSummary(c.communityEndpointUrl, c.communityToken,
                s -> class_310.method_1551().execute(() -> dmSummary = s));
    }

    /** Open a thread: fetch it, then mark it read (the summary refreshes
     * once the read settles). */
    private void openThread(String user) {
        // Setting dmUser alone switches the Messages tab from the conversation list to the thread
        // view on the next frame.
        dmUser = user;
        scroll = 0;
        status = "";
        // Dropping any staged sticker and typed link keeps an attachment prepared for one person
        // from going to another.
        pendingImagePath = null;
        if (attachBox != null) attachBox.method_1852("");
        ModConfig c = ModConfig.get();
        class_310 mc = class_310.method_1551();
        // The thread fetch and the read mark start together; only the read mark's completion
        // triggers refreshDm.
        CommunityClient.fetchDmThread(c.communityEndpointUrl, c.communityToken, user,
                ms -> mc.execute(() -> dmMessages = ms));
        CommunityClient.markDmRead(c.communityEndpointUrl, c.communityToken,
                c.communityUsername, user,
                r -> mc.execute(this::refreshDm));
    }

    /**
     * Loads boards and featured threads in one request and swaps both fields in the same callback.
     */
    private void refreshForumBoards() {
        ModConfig c = ModConfig.get();
        if (!connected()) return;
        CommunityClient.fetchForumHome(c.communityEndpointUrl, c.communityToken,
                home -> class_310.method_1551().execute(() -> {
                    forumBoards = home.boards();
                    forumFeatured = home.featured();
                }));
    }

    /**
     * Until the new fetch replaces forumThreads, the list still shows whatever threads it last
     * held.
     */
    private void enterBoard(String id, String label) {
        forumBoard = id;
        forumBoardLabel = label;
        forumView = "threads";
        scroll = 0;
        ModConfig c = ModConfig.get();
        CommunityClient.fetchForumThreads(c.communityEndpointUrl, c.communityToken,
                id, t -> class_310.method_1551().execute(() -> forumThreads = t));
    }

    /** Open a forum thread by id and mark it seen. */
    private void enterForumThread(int id) {
        // Also used to reload the open thread after a reply, reaction, delete, follow or feature
        // change, so each of those resets scroll and status and closes the reaction palette.
        forumThreadId = id;
        forumView = "thread";
        scroll = 0;
        status = "";
        pendingImagePath = null;
        reactMenuPost = -1;
        if (attachBox != null) attachBox.method_1852("");
        // The shared single-line body box is the reply composer here, so its placeholder switches
        // to reply wording.
        forumBodyBox.method_47404(class_2561.method_43470("write a reply…"));
        ModConfig c = ModConfig.get();
        CommunityClient.fetchForumThread(c.communityEndpointUrl, c.communityToken, id,
                th -> class_310.method_1551().execute(() -> forumThread = th));
        // The seen mark's result is ignored.
        CommunityClient.markForumSeen(c.communityEndpointUrl, c.communityToken,
                id, r -> {});
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    /**
     * Draws one frame in a fixed order: background, tabs, widget visibility, the tab's content,
     * the widgets themselves, then hint text over empty boxes. The hit list is cleared first, so
     * only controls drawn this frame can be clicked. When not connected, every box is hidden and
     * only a notice is drawn.
     */
    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25420(g, mx, my, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);
        hits.clear();

        renderTabs(g, mx, my);

        // Which widgets show depends on the tab + view.
        boolean conn = connected();
        // Visibility is recomputed every frame from tab, view and role, so navigation code only
        // changes state and never toggles widgets itself.
        addBox.method_1862(conn && tab == Tab.FRIENDS);
        dmBox.method_1862(conn && tab == Tab.MESSAGES && dmUser != null);
        forumTitleBox.method_1862(conn && tab == Tab.FORUMS && forumView.equals("new"));
        forumBodyMulti.field_22764 = conn && tab == Tab.FORUMS && forumView.equals("new");
        // A locked thread hides the reply box and the attach row; renderForumThread draws a locked
        // notice in their place.
        boolean threadLocked = forumThread != null && forumThread.locked();
        forumBodyBox.method_1862(conn && tab == Tab.FORUMS && forumView.equals("thread") && !threadLocked);
        boardBox.method_1862(conn && tab == Tab.FORUMS && forumView.equals("boards") && admin());
        // Image-link box (DMs + both forum views). Bulletins have their own
        // admin-only composer and no attach row.
        boolean attachCtx = (tab == Tab.FORUMS && (forumView.equals("new") || (forumView.equals("thread") && !threadLocked)))
                || (tab == Tab.MESSAGES && dmUser != null);
        // Once a sticker is staged the link box hides, and the attach row shows the attached chip
        // in that space.
        attachBox.method_1862(conn && attachCtx && pendingImagePath == null);
        bulletinBox.method_1862(conn && tab == Tab.BULLETINS && admin());

        if (!conn) {
            g.method_25300(this.field_22793,
                    "§7Connect to the community in Settings to use this.",
                    this.field_22789 / 2, this.field_22790 / 2, 0xFFFFFFFF);
            super.method_25394(g, mx, my, delta);
            return;
        }

        switch (tab) {
            case FRIENDS -> renderFriends(g, mx, my);
            case MESSAGES -> {
                if (dmUser == null) renderDmList(g, mx, my);
                else renderDmThread(g, mx, my);
            }
            case FORUMS -> renderForums(g, mx, my);
            case BULLETINS -> renderBulletins(g, mx, my);
        }
        // The widgets are drawn after the tab content so the boxes sit over the cards behind them.
        super.method_25394(g, mx, my, delta);

        // Ghost hints for empty, unfocused boxes.
        if (conn) {
            hintFor(g, addBox, "player name…");
            hintFor(g, dmBox, "message…");
            hintFor(g, forumTitleBox, "thread title…");
            hintFor(g, forumBodyBox, "write a reply…");
            hintFor(g, boardBox, "new board name…");
            hintFor(g, attachBox, "image link (optional)");
            hintFor(g, bulletinBox, "write an announcement…");
        }
    }

    /**
     * Draws the given hint 4 pixels inside a box that is visible, unfocused and empty; it runs
     * after the widgets so the text lands on top of them.
     */
    private void hintFor(class_332 g, class_342 box, String text) {
        if (box.method_1885() && !box.method_25370() && box.method_1882().isEmpty()) {
            g.method_51433(this.field_22793, text, box.method_46426() + 4, box.method_46427() + 4, 0xFF6A6A78, false);
        }
    }

    /** Tab header: the active tab reads lit with an underline, inactive
     * ones dim - one row, no group boxes. */
    private void renderTabs(class_332 g, int mx, int my) {
        // Right-aligned by subtracting the plain text width from the right margin.
        g.method_51433(this.field_22793, "§8Esc to close", right - this.field_22793.method_1727("Esc to close"),
                TAB_TOP - 11, 0xFF808080, false);
        // With 3 unread messages the label becomes Messages followed by (3) in a colour code; with
        // none it is just Messages.
        String msgLabel = "Messages" + (dmSummary.unread() > 0 ? " §6(" + dmSummary.unread() + ")" : "");
        String[] labels = {"Friends", msgLabel, "Forums", "Bulletins"};
        Tab[] keys = {Tab.FRIENDS, Tab.MESSAGES, Tab.FORUMS, Tab.BULLETINS};
        int x = left;
        int y = TAB_TOP;
        for (int i = 0; i < labels.length; i++) {
            // Width is the label with each § code pair removed, plus 18 pixels of padding; a 50
            // pixel label gives a 68 pixel tab, and the next tab starts 2 pixels after it.
            int w = this.field_22793.method_1727(labels[i].replaceAll("§.", "")) + 18;
            boolean sel = keys[i] == tab;
            boolean hov = mx >= x && mx < x + w && my >= y && my < y + TAB_H;
            g.method_25294(x, y, x + w, y + TAB_H, sel ? 0xFF26262F : (hov ? 0xFF1C1C24 : 0x33000000));
            if (sel) {
                g.method_25294(x, y + TAB_H - 2, x + w, y + TAB_H, 0xFFFFD24D);
            }
            String col = sel ? "§e" : (hov ? "§f" : "§8");
            g.method_51433(this.field_22793, col + labels[i], x + 9, y + 7, 0xFFFFFFFF, true);
            // The argument is the enum name, which handle turns back into a Tab.
            hits.add(new Hit(x, y, x + w, y + TAB_H, "tab", keys[i].name()));
            x += w + 2;
        }
        g.method_25294(left, y + TAB_H, right, y + TAB_H + 1, 0xFF2A2A34);
    }

    // ===================== Bulletins =====================

    private void renderBulletins(class_332 g, int mx, int my) {
        // The board ignores scroll; rows are drawn from a fixed y and drawing stops at the bottom
        // limit.
        int startY = 50;
        int cx = (left + right) / 2;
        boolean admin = admin();
        // Admin composer: full-width text box + Post button row.
        if (admin) {
            sendBtn(g, mx, my, "§aPost", "bulletinpost", listBottom - 18);
            // Admin-only hint tells them how to take one down, since there's
            // no per-card delete button here.
            String hint = status.isEmpty()
                    ? "§8Players see these on join. Remove one with §7/bgplus broadcast delete <#>"
                    : status;
            g.method_51433(this.field_22793, hint, left, listBottom - 30, 0xFFB0B0B0, false);
        }
        // Null means no fetch has completed yet; the two texts differ only by whether a fetch is
        // under way.
        if (cachedBulletins == null) {
            g.method_25300(this.field_22793,
                    bulletinsLoading ? "§7Loading board…" : "§7Opening the board…", cx, startY + 20, 0xFFFFFFFF);
            return;
        }
        if (cachedBulletins.isEmpty()) {
            g.method_25300(this.field_22793,
                    admin ? "§7The board is empty - post the first announcement below."
                          : "§7The board is empty right now.", cx, startY + 20, 0xFFFFFFFF);
            return;
        }
        int rowH = this.field_22793.field_2000 + 5;
        int y = startY;
        // Admins lose 34 pixels at the bottom to the composer and hint; the loop stops at the
        // first row that would cross this limit.
        int bottom = listBottom - (admin ? 34 : 2);
        for (CommunityClient.Bulletin b : cachedBulletins) {
            if (y + rowH > bottom) break;
            // Only admins see the numeric id, which is what the delete command in the hint takes.
            String idTag = admin ? "§8#" + b.id() + " " : "";
            String who = "§8- " + b.author();
            int msgMax = right - left - this.field_22793.method_1727(who)
                    - this.field_22793.method_1727(idTag.replaceAll("§.", "")) - 14;
            String msg = b.message();
            // Message room is the full width minus the author and id widths and 14 pixels of gaps;
            // a longer message is cut with a width of that room minus 6, floored at 0, and an
            // ellipsis appended.
            if (this.field_22793.method_1727(msg) > msgMax) {
                msg = this.field_22793.method_27523(msg, Math.max(0, msgMax - 6)) + "…";
            }
            g.method_51433(this.field_22793, idTag + "§6• §f" + msg, left, y, 0xFFFFFFFF, false);
            // Right-align the author so long messages and short authors
            // don't collide.
            g.method_51433(this.field_22793, who,
                    right - this.field_22793.method_1727(who), y, 0xFFFFFFFF, false);
            y += rowH;
        }
    }

    /**
     * Fetches into the static cache; bulletinsLoading is set before the request and cleared
     * together with the result. Also called after each bulletin post.
     */
    private void fetchBulletins() {
        ModConfig cfg = ModConfig.get();
        if (!connected()) return;
        bulletinsLoading = true;
        CommunityClient.fetchBulletins(cfg.communityEndpointUrl, cfg.communityToken,
                list -> class_310.method_1551().execute(() -> {
                    cachedBulletins = list;
                    bulletinsLoading = false;
                }));
    }

    // ===================== Friends =====================

    private void renderFriends(class_332 g, int mx, int my) {
        // "+ Add" button just right of the add box (the box itself is a
        // rendered widget; the button is drawn + hit-tested).
        g.method_51433(this.field_22793, "§7Add a friend", left, addRowY + 4, 0xFF9AA3B0, false);
        // The 46x16 button starts 6 pixels right of the add box and is drawn and hit-tested by
        // hand, not as a widget.
        int ax0 = addBox.method_46426() + addBox.method_25368() + 6;
        boolean addHov = mx >= ax0 && mx < ax0 + 46 && my >= addRowY && my < addRowY + 16;
        g.method_25294(ax0, addRowY, ax0 + 46, addRowY + 16, addHov ? 0xFF1E3A24 : 0xFF15281A);
        g.method_25294(ax0, addRowY, ax0 + 46, addRowY + 1, 0xFF5FBF6A);
        g.method_51433(this.field_22793, "§a+ Add", ax0 + 8, addRowY + 4, 0xFFFFFFFF, false);
        hits.add(new Hit(ax0, addRowY, ax0 + 46, addRowY + 16, "add", ""));
        if (!status.isEmpty()) {
            g.method_51433(this.field_22793, status, left, addRowY + 19, 0xFFB0B0B0, false);
        }

        // Emptiness is checked up front because section draws nothing at all for an empty list.
        boolean empty = data.incoming().isEmpty() && data.friends().isEmpty()
                && data.outgoing().isEmpty();
        g.method_44379(left, listTop, right, listBottom);
        // Content starts scroll pixels above the list top; the clip opened above hides anything
        // outside listTop to listBottom.
        int y = listTop - scroll;
        y = section(g, mx, my, y, "§e§lRequests", data.incoming(), "request");
        y = section(g, mx, my, y, "§f§lFriends", data.friends(), "friend");
        y = section(g, mx, my, y, "§7§lSent", data.outgoing(), "sent");
        if (empty) {
            g.method_51433(this.field_22793, "§8No friends yet - add someone with the box above.",
                    left, listTop + 2, 0xFFFFFFFF, false);
        }
        g.method_44380();
        // y has advanced past every section, so adding scroll back gives the full height: with
        // listTop 78, scroll 30 and a final y of 250, contentH is 202.
        contentH = (y + scroll) - listTop;
        scrollbar(g, right - 3, listTop, listBottom, scroll, contentH, listBottom - listTop);
    }

    /**
     * Draws one titled group of name cards from y and returns the y after it. Rows outside the
     * list window are skipped but still advance y by 20, so the height stays exact; an empty list
     * returns y unchanged with no header. Buttons depend on the kind and chain leftwards from the
     * right edge.
     */
    private int section(class_332 g, int mx, int my, int y,
                        String header, List<String> names, String kind) {
        if (names.isEmpty()) return y;
        if (y + 12 > listTop && y < listBottom) {
            g.method_51433(this.field_22793, header, left, y, 0xFFFFFFFF, true);
        }
        y += 14;
        for (String name : names) {
            if (y + 18 > listTop && y < listBottom) {
                // Lower-cased to match the presence set.
                boolean on = online.contains(name.toLowerCase(Locale.ROOT));
                card(g, y, 18);
                g.method_25294(left, y, left + 3, y + 18, on ? 0xFF5FBF6A : 0xFF3A3A44);
                g.method_51433(this.field_22793, on ? "§a●" : "§8●", left + 9, y + 5, 0xFFFFFFFF, false);
                g.method_51433(this.field_22793, "§f" + name, left + 22, y + 5, 0xFFFFFFFF, false);
                int bx = right - 6;
                if (kind.equals("request")) {
                    // Each btn call returns its left edge minus 4, so Accept lands left of Decline
                    // and Message left of Remove.
                    bx = btn(g, mx, my, bx, y + 2, "§cDecline", "decline", name);
                    bx = btn(g, mx, my, bx, y + 2, "§aAccept", "accept", name);
                } else if (kind.equals("friend")) {
                    bx = btn(g, mx, my, bx, y + 2, "§7Remove", "remove", name);
                    bx = btn(g, mx, my, bx, y + 2, "§bMessage", "msgfriend", name);
                } else {
                    bx = btn(g, mx, my, bx, y + 2, "§7Cancel", "cancel", name);
                }
            }
            y += 20;
        }
        // 4 extra pixels separate this group from the next.
        return y + 4;
    }

    // ===================== Messages =====================

    private void renderDmList(class_332 g, int mx, int my) {
        // Each conversation is a 22-pixel card on a 24-pixel pitch, and the whole card is one
        // dmopen hit carrying the other user's name.
        List<CommunityClient.DmConversation> convos = dmSummary.conversations();
        if (convos.isEmpty()) {
            g.method_51433(this.field_22793,
                    "§8No messages yet. Open a friend on the Friends tab and hit Message.",
                    left, listTop + 2, 0xFFFFFFFF, false);
            return;
        }
        g.method_44379(left, listTop, right, listBottom);
        int y = listTop - scroll;
        for (CommunityClient.DmConversation c : convos) {
            if (y + 22 > listTop && y < listBottom) {
                boolean on = online.contains(c.user().toLowerCase(Locale.ROOT));
                card(g, y, 22);
                g.method_25294(left, y, left + 3, y + 22, on ? 0xFF5FBF6A : 0xFF3A3A44);
                g.method_51433(this.field_22793, "§f" + c.user(), left + 10, y + 3, 0xFFFFFFFF, false);
                String preview = (c.lastFromMe() ? "You: " : "") + c.lastBody();
                // The preview is trimmed to the width minus 70 pixels, leaving room for the unread
                // badge at the right.
                g.method_51433(this.field_22793, "§7" + trim(preview, right - left - 70),
                        left + 10, y + 13, 0xFFFFFFFF, false);
                if (c.unread() > 0) {
                    badge(g, String.valueOf(c.unread()), y);
                }
                hits.add(new Hit(left, y, right, y + 22, "dmopen", c.user()));
            }
            y += 24;
        }
        g.method_44380();
        contentH = (y + scroll) - listTop;
        scrollbar(g, right - 3, listTop, listBottom, scroll, contentH, listBottom - listTop);
    }

    /**
     * Lays out the open conversation top to bottom: a sender line, the wrapped body, then any
     * image, with 4 pixels after each message. Messages clip at attachY - 6; with listBottom 224
     * that is 180, which is listBottom - 44, the same bound the wheel handler uses for thread
     * views.
     */
    private void renderDmThread(class_332 g, int mx, int my) {
        String self = ModConfig.get().communityUsername;
        back(g, mx, my, "< Back", "dmback");
        boolean on = online.contains(dmUser.toLowerCase(Locale.ROOT));
        g.method_51433(this.field_22793, (on ? "§a● " : "§8● ") + "§fChat with " + dmUser,
                left + 60, listTop - 13, 0xFFFFFFFF, false);

        // Composer runs full-width: send button at the right edge, message
        // box spans to it.
        int composeY = listBottom - 18;
        int attachY = listBottom - 38;
        // Messages clip above the sticker row so they never render
        // underneath it.
        int areaBottom = attachY - 6;
        int cw = right - left;
        g.method_44379(left, listTop, right, areaBottom);
        int y = listTop - scroll;
        for (CommunityClient.DmMessage m : dmMessages) {
            // The sender is compared with the configured username without case to label one's own
            // messages as You.
            boolean mine = m.from().equalsIgnoreCase(self);
            if (y + 10 > listTop && y < areaBottom) {
                g.method_51433(this.field_22793, (mine ? "§eYou" : "§b" + m.from()), left, y, 0xFFFFFFFF, false);
            }
            y += this.field_22793.field_2000 + 1;
            if (!m.body().isBlank()) {
                // Body lines wrap to the content width minus 10, and each wrapped line advances y
                // by one line height even when clipped.
                for (class_5481 line : this.field_22793.method_1728(
                        class_2561.method_43470("§f" + m.body()), cw - 10)) {
                    if (y + this.field_22793.field_2000 > listTop && y < areaBottom) {
                        g.method_51430(this.field_22793, line, left + 8, y, 0xFFD8D8D8, false);
                    }
                    y += this.field_22793.field_2000;
                }
            }
            if (!m.image().isBlank()) {
                // An image adds its drawn height plus 2; one that has not loaded yet reserves 10.
                y += drawForumImage(g, left + 8, y, m.image(), listTop, areaBottom) + 2;
            }
            y += 4;
        }
        g.method_44380();
        contentH = (y + scroll) - listTop;
        scrollbar(g, right - 3, listTop, areaBottom, scroll, contentH, areaBottom - listTop);

        // Sticker row above the composer (same pending-image flow the forums
        // use - both paths open the one picker screen).
        attachBox.method_46421(left + 60);
        attachBox.method_46419(attachY);
        attachBox.method_25358(right - left - 60 - 90);
        composeAttachRow(g, mx, my, attachY);

        sendBtn(g, mx, my, "§aSend", "dmsend", composeY);
    }

    // ===================== Forums =====================

    private void renderForums(class_332 g, int mx, int my) {
        // Any view name other than the three listed draws the board list.
        switch (forumView) {
            case "threads" -> renderForumThreads(g, mx, my);
            case "thread" -> renderForumThread(g, mx, my);
            case "new" -> renderForumNew(g, mx, my);
            default -> renderForumBoards(g, mx, my);
        }
    }

    /** Boards + featured. Admins get the add-board row. */
    private void renderForumBoards(class_332 g, int mx, int my) {
        g.method_51433(this.field_22793, "§e§lBoards", left, listTop - 13, 0xFFFFFFFF, true);
        boolean adm = admin();
        // top marks where the scrolled list begins; admins get 22 extra pixels for the add-board
        // row.
        int top = listTop;
        if (adm) {
            boardBox.method_46421(left);
            boardBox.method_46419(listTop);
            boardBox.method_25358(right - left - 90);
            // "+ Add board" button just right of the name box - mirrors the
            // "+ Add" button next to the friends add-box.
            int ax = right - 84;
            boolean ah = mx >= ax && mx < ax + 84 && my >= listTop && my < listTop + 16;
            g.method_25294(ax, listTop, ax + 84, listTop + 16, ah ? 0xFF1E3A24 : 0xFF15281A);
            g.method_25294(ax, listTop, ax + 84, listTop + 1, 0xFF5FBF6A);
            g.method_51433(this.field_22793, "§a+ Add board", ax + 6, listTop + 4, 0xFFFFFFFF, false);
            hits.add(new Hit(ax, listTop, ax + 84, listTop + 16, "faddboard", ""));
            top = listTop + 22;
        }
        g.method_44379(left, top, right, listBottom);
        int y = top - scroll;
        for (CommunityClient.ForumThreadInfo t : forumFeatured) {
            if (y + 22 > top && y < listBottom) {
                card(g, y, 22);
                g.method_25294(left, y, left + 3, y + 22, 0xFFFFD24D);
                g.method_51433(this.field_22793, "§6★ §f" + trim(t.title(), right - left - 20),
                        left + 10, y + 3, 0xFFFFFFFF, false);
                g.method_51433(this.field_22793, "§8featured · by " + t.author()
                        + " · " + t.posts() + " post" + (t.posts() == 1 ? "" : "s"),
                        left + 10, y + 13, 0xFFFFFFFF, false);
                // The board id travels with the thread id so that opening it also sets the board
                // used by back navigation.
                hits.add(new Hit(left, y, right, y + 22, "ffeatured", t.id() + "|" + t.board()));
            }
            y += 24;
        }
        // A 6 pixel gap separates featured threads from boards, added only when there are featured
        // threads.
        if (!forumFeatured.isEmpty()) y += 6;
        for (CommunityClient.ForumBoard b : forumBoards) {
            if (y + 20 > top && y < listBottom) {
                card(g, y, 20);
                g.method_25294(left, y, left + 3, y + 20, 0xFFFFD24D);
                g.method_51433(this.field_22793, "§f" + b.label(), left + 10, y + 6, 0xFFFFFFFF, false);
                if (adm) {
                    // The delete button is drawn, and its hit added, before the row's own hit, so
                    // a click on it reaches fdelboard first.
                    btn(g, mx, my, right - 6, y + 3, "§c×", "fdelboard", b.id());
                    g.method_51433(this.field_22793, "§8›", right - 36, y + 6, 0xFFFFFFFF, false);
                } else {
                    g.method_51433(this.field_22793, "§8›", right - 12, y + 6, 0xFFFFFFFF, false);
                }
                // Admin rows stop 40 pixels short of the right edge, leaving the × button's area
                // to its own hit.
                hits.add(new Hit(left, y, adm ? right - 40 : right, y + 20, "fboard", b.id()));
            }
            y += 22;
        }
        // The loading line is shown whenever forumBoards is empty.
        if (forumBoards.isEmpty()) {
            g.method_51433(this.field_22793, "§8Loading boards…", left, top + 2, 0xFFFFFFFF, false);
        }
        g.method_44380();
        contentH = (y + scroll) - top;
        scrollbar(g, right - 3, top, listBottom, scroll, contentH, listBottom - top);
    }

    private void renderForumThreads(class_332 g, int mx, int my) {
        back(g, mx, my, "< Boards", "fbackboards");
        g.method_51433(this.field_22793, "§f" + forumBoardLabel, left + 70, listTop - 13, 0xFFFFFFFF, false);
        // The new-thread button runs from nx to the right edge, 12 pixels wider than its text,
        // inside the header strip above the list.
        int nx = right - this.field_22793.method_1727("+ New thread") - 12;
        boolean nh = mx >= nx && mx < right && my >= listTop - 15 && my < listTop - 2;
        g.method_25294(nx, listTop - 15, right, listTop - 1, nh ? 0xFF1E3A24 : 0xFF15281A);
        g.method_51433(this.field_22793, "§a+ New thread", nx + 5, listTop - 12, 0xFFFFFFFF, false);
        hits.add(new Hit(nx, listTop - 15, right, listTop - 1, "fnew", ""));

        g.method_44379(left, listTop, right, listBottom);
        int y = listTop - scroll;
        for (CommunityClient.ForumThreadInfo t : forumThreads) {
            if (y + 24 > listTop && y < listBottom) {
                card(g, y, 24);
                // Pinned threads get a highlight bar and a marker before the title.
                g.method_25294(left, y, left + 3, y + 24, t.pinned() ? 0xFFFFD24D : 0xFF3A6D56);
                g.method_51433(this.field_22793, (t.pinned() ? "§6▲ " : "") + "§f" + trim(t.title(), right - left - 20),
                        left + 10, y + 3, 0xFFFFFFFF, false);
                g.method_51433(this.field_22793, "§8by " + t.author() + " · " + t.posts() + " post"
                        + (t.posts() == 1 ? "" : "s") + " · " + ago(t.lastPostMs()),
                        left + 10, y + 14, 0xFFFFFFFF, false);
                hits.add(new Hit(left, y, right, y + 24, "fthread", String.valueOf(t.id())));
            }
            y += 26;
        }
        if (forumThreads.isEmpty()) {
            g.method_51433(this.field_22793, "§8No threads yet - start one with + New thread.",
                    left, listTop + 2, 0xFFFFFFFF, false);
        }
        g.method_44380();
        contentH = (y + scroll) - listTop;
        scrollbar(g, right - 3, listTop, listBottom, scroll, contentH, listBottom - listTop);
    }

    /**
     * Draws the open thread: header buttons, then each post as an optional replying-to line, an
     * author line with its buttons, wrapped body, image and reaction row, then the reply composer.
     * With listBottom 224 the attach row is at 186 and the reply line at 175, and posts clip at
     * 169 while replying or 180 otherwise, matching the wheel handler's 44 and 11 pixel offsets.
     */
    private void renderForumThread(class_332 g, int mx, int my) {
        back(g, mx, my, "< Threads", "fbackthreads");
        CommunityClient.ForumThread t = forumThread;
        String self = ModConfig.get().communityUsername;
        String title = t != null ? t.title() : "…";
        g.method_51433(this.field_22793, "§f" + trim(title, right - left - 140), left + 80, listTop - 13, 0xFFFFFFFF, false);
        if (t != null) {
            // Header buttons chain leftwards from the right edge: Delete for admins or the thread
            // author, Feature for admins, then Follow for everyone.
            int hbx = right;
            if (admin() || t.author().equalsIgnoreCase(self)) {
                hbx = btn(g, mx, my, hbx, listTop - 15, "§cDelete", "fdelthread", "");
            }
            if (admin()) {
                hbx = btn(g, mx, my, hbx, listTop - 15,
                        t.featured() ? "§e★ Unfeature" : "§7☆ Feature", "ffeature", "");
            }
            hbx = btn(g, mx, my, hbx, listTop - 15,
                    t.following() ? "§a★ Following" : "§7☆ Follow", "ffollow", "");
        }

        // Same full-width composer + attach row as the DM thread view; a
        // replying-to line sits above the attach row while a reply target
        // is set, so the text box itself never moves.
        int composeY = listBottom - 18;
        int attachY = listBottom - 38;
        int replyLineY = attachY - 11;
        // Posts clip above the composer stack so they never render
        // underneath it.
        int areaBottom = (replyingToPost != 0 ? replyLineY : attachY) - 6;
        int cw = right - left;
        g.method_44379(left, listTop, right, areaBottom);
        int y = listTop - scroll;
        if (t != null) {
            for (CommunityClient.ForumPost p : t.posts()) {
                // A positive replyTo adds a 9 pixel line naming the replied-to author, found among
                // the posts already loaded.
                if (p.replyTo() > 0) {
                    if (y + 9 > listTop && y < areaBottom) {
                        g.method_51433(this.field_22793, "§8↩ replying to §7" + authorOf(p.replyTo()),
                                left + 4, y, 0xFFFFFFFF, false);
                    }
                    y += 9;
                }
                if (y + 10 > listTop && y < areaBottom) {
                    g.method_51433(this.field_22793, "§b" + p.author() + " §8· " + ago(p.createdMs()),
                            left, y, 0xFFFFFFFF, false);
                    int bx = right;
                    if (admin() || p.author().equalsIgnoreCase(self)) {
                        // Both post controls sit on the author row; Reply is left out on locked
                        // threads, so the last btn result is not needed.
                        bx = btn(g, mx, my, bx, y - 1, "§c×", "fdelpost", String.valueOf(p.id()));
                    }
                    if (!t.locked()) {
                        btn(g, mx, my, bx, y - 1, "§7↩ Reply", "replyto", String.valueOf(p.id()));
                    }
                }
                y += this.field_22793.field_2000 + 1;
                if (!p.body().isBlank()) {
                    for (class_5481 line : this.field_22793.method_1728(
                            class_2561.method_43470("§f" + p.body()), cw - 10)) {
                        if (y + this.field_22793.field_2000 > listTop && y < areaBottom) {
                            g.method_51430(this.field_22793, line, left + 8, y, 0xFFD8D8D8, false);
                        }
                        y += this.field_22793.field_2000;
                    }
                }
                if (!p.image().isBlank()) {
                    y += drawForumImage(g, left + 8, y, p.image(), listTop, areaBottom) + 2;
                }
                // The reaction row always takes 12 pixels, plus 5 of spacing before the next post.
                y = reactionRow(g, mx, my, left + 8, y, p, listTop, areaBottom) + 5;
            }
        }
        g.method_44380();
        contentH = (y + scroll) - listTop;
        scrollbar(g, right - 3, listTop, areaBottom, scroll, contentH, areaBottom - listTop);
        // A locked thread returns before the reply line, attach row and Reply button are drawn, so
        // none of them get hits.
        if (t != null && t.locked()) {
            g.method_51433(this.field_22793, "§8Thread locked.", left, composeY + 4, 0xFFFFFFFF, false);
            return;
        }
        if (replyingToPost != 0) {
            g.method_51433(this.field_22793, "§7↩ replying to §f" + authorOf(replyingToPost),
                    left, replyLineY + 1, 0xFFFFFFFF, false);
            // The cancel link is the text width plus 8 pixels, right-aligned on the reply line.
            int cw2 = this.field_22793.method_1727("cancel") + 8;
            int cxx = right - cw2;
            boolean ch = mx >= cxx && mx < right && my >= replyLineY && my < replyLineY + 10;
            g.method_51433(this.field_22793, ch ? "§c§ncancel" : "§ccancel", cxx + 4, replyLineY + 1, 0xFFFFFFFF, false);
            hits.add(new Hit(cxx, replyLineY, right, replyLineY + 10, "cancelreply", ""));
        }
        attachBox.method_46421(left + 60);
        attachBox.method_46419(attachY);
        attachBox.method_25358(right - left - 60 - 90);
        composeAttachRow(g, mx, my, attachY);
        sendBtn(g, mx, my, "§aReply", "freply", composeY);
    }

    /** The sticker row next to a composer - shared by the DM view and both
     * forum composer views. */
    private void composeAttachRow(class_332 g, int mx, int my, int rowY) {
        // The Sticker button takes the first 56 pixels of the row; when an image is staged, a chip
        // covers the rest of the row and clicking it clears the image, otherwise the link box
        // occupies that space.
        boolean sh = mx >= left && mx < left + 56 && my >= rowY && my < rowY + 16;
        g.method_25294(left, rowY, left + 56, rowY + 16, sh ? 0xFF2E2440 : 0xFF221A33);
        g.method_51433(this.field_22793, "§dSticker", left + 6, rowY + 4, 0xFFFFFFFF, false);
        hits.add(new Hit(left, rowY, left + 56, rowY + 16, "attachsticker", ""));
        if (pendingImagePath != null) {
            int cx = left + 60;
            g.method_25294(cx, rowY, right, rowY + 16, 0xFF15281A);
            g.method_51433(this.field_22793, "§aimage attached   §c[ × clear ]", cx + 5, rowY + 4, 0xFFFFFFFF, false);
            hits.add(new Hit(cx, rowY, right, rowY + 16, "clearattach", ""));
        }
    }

    /** Render an attached image inline (cached GifTextures), scaled to fit
     * 120px. Returns the height consumed for layout. */
    private int drawForumImage(class_332 g, int x, int y, String path, int clipTop, int clipBottom) {
        // Scales down but never up, so neither side exceeds 120 pixels: a 240x60 image gets a
        // factor of 0.5 and draws at 120x30, while 50x40 stays 50x40. Each side is at least 1
        // pixel, and the height is returned whether or not the image falls inside the clip.
        String base = base();
        // Without a configured server base there is nothing to load from, and no space is
        // reserved.
        if (base.isEmpty()) return 0;
        GifTextures.Tex t = GifTextures.get(base, path);
        if (t == null) return 10; // not loaded yet - reserve a line
        double s = Math.min(1.0, Math.min(120.0 / t.w(), 120.0 / t.h()));
        int dw = Math.max(1, (int) (t.w() * s));
        int dh = Math.max(1, (int) (t.h() * s));
        if (y + dh > clipTop && y < clipBottom) {
            try {
                g.method_25302(class_1921::method_62277,
                        t.rl(), x, y, 0.0F, 0.0F, dw, dh, dw, dh, dw, dh);
            } catch (Exception e) {
                // Skip drawing this frame.
            }
        }
        return dh;
    }

    /** One post's reaction chips - existing counts (highlighted when mine)
     * plus the smiley toggle and its palette. Returns the y after the row. */
    private int reactionRow(class_332 g, int mx, int my, int x, int y,
                            CommunityClient.ForumPost p, int clipTop, int clipBottom) {
        // Whether to draw is decided once from the row's 11-pixel height; a hidden row adds no
        // hits but still returns y + 12.
        boolean vis = y + 11 > clipTop && y < clipBottom;
        int rx = x;
        for (String sym : REACTS) {
            // Symbols with no entry count as zero, and zero-count chips are skipped, so only
            // reactions in use appear before the toggle.
            int count = p.reactions().getOrDefault(sym, 0);
            if (count <= 0) continue;
            boolean mine = p.myReactions().contains(sym);
            // The argument "postId|symbol" is split again by handle's react action; post 42 with
            // the star gives "42|★".
            rx = reactChip(g, mx, my, rx, y, sym + " " + count, mine,
                    "react", p.id() + "|" + sym, vis);
        }
        // The smiley toggle (popped open, palette shows all four); x closes.
        boolean open = reactMenuPost == p.id();
        rx = reactChip(g, mx, my, rx, y, open ? "§7×" : "☺ +", false,
                "reactmenu", String.valueOf(p.id()), vis);
        if (open) {
            for (String sym : REACTS) {
                rx = reactChip(g, mx, my, rx, y, sym, p.myReactions().contains(sym),
                        "react", p.id() + "|" + sym, vis);
            }
        }
        return y + 12;
    }

    /** One reaction chip; returns rx for the next. */
    private int reactChip(class_332 g, int mx, int my, int rx, int y,
                          String label, boolean on, String action, String arg, boolean vis) {
        // Width is the label without § codes plus 8; the chip is 11 pixels tall and the next
        // starts 3 pixels after it.
        int w = this.field_22793.method_1727(label.replaceAll("§.", "")) + 8;
        if (vis) {
            boolean hov = mx >= rx && mx < rx + w && my >= y && my < y + 11;
            g.method_25294(rx, y, rx + w, y + 11, on ? 0xFF3A3320 : (hov ? 0xFF33343E : 0xFF1A1A22));
            if (on) g.method_25294(rx, y + 10, rx + w, y + 11, 0xFFFFD24D);
            g.method_51433(this.field_22793, (on ? "§e" : "§7") + label, rx + 4, y + 2, 0xFFFFFFFF, false);
            hits.add(new Hit(rx, y, rx + w, y + 11, action, arg));
        }
        return rx + w + 3;
    }

    /**
     * Searches the loaded thread's posts by id; returns ? when no thread is loaded or the post is
     * not in it.
     */
    private String authorOf(int postId) {
        if (forumThread != null) {
            for (CommunityClient.ForumPost p : forumThread.posts()) {
                if (p.id() == postId) return p.author();
            }
        }
        return "?";
    }

    /**
     * Server base shared by image drawing and GIF resolving: the configured map server URL
     * trimmed, or an empty string when unset.
     */
    private String base() {
        String b = ModConfig.get().mapServerUrl;
        return b == null ? "" : b.trim();
    }

    /** Apply the attach flow: a staged pendingImagePath is used as-is;
     * otherwise the attach box's URL (if any) round-trips through the GIF
     * resolver. Calls back with an ok path ("" for none) or null on failure
     * (status set). */
    private void withAttachImage(Consumer<String> then) {
        // A staged sticker path wins over anything typed in the link box.
        if (pendingImagePath != null) { then.accept(pendingImagePath); return; }
        String url = attachBox.method_1882().trim();
        // An empty box means no image; callers get an empty string, which they tell apart from the
        // null used for failure.
        if (url.isEmpty()) { then.accept(""); return; }
        // The link is checked with ChatGifs.isGifUrl before any request goes out.
        if (!ChatGifs.isGifUrl(url)) {
            status = "§cThat image link isn't supported.";
            then.accept(null);
            return;
        }
        status = "§7Uploading image…";
        // Callers send the resolved path, not the typed link; the callback runs inside execute
        // before it touches status.
        GifResolveClient.resolveAsync(base(), ModConfig.get().communityToken.trim(), url,
                res -> class_310.method_1551().execute(() -> {
                    if (res == null) {
                        status = "§cCouldn't load that image.";
                        then.accept(null);
                    } else {
                        then.accept(res.path());
                    }
                }));
    }

    /** The new-thread form: title, expandable multiline body, attach row,
     * and a send button. */
    private void renderForumNew(class_332 g, int mx, int my) {
        back(g, mx, my, "< Cancel", "fbackthreads");
        g.method_51433(this.field_22793, "§fNew thread in " + forumBoardLabel, left + 70, listTop - 13, 0xFFFFFFFF, false);
        forumTitleBox.method_46421(left);
        forumTitleBox.method_46419(listTop);
        forumTitleBox.method_25358(right - left);
        // Body gets all the room between the title and the attach row.
        int postY = listBottom - 20; // 16px button
        int attachY = postY - 24;
        int bodyY = listTop + 22;
        // With listTop 78 and listBottom 224: postY is 204, attachY 180, bodyY 100 and bodyH 174 -
        // 100 = 74; bodyH never drops below 40 on short screens.
        int bodyH = Math.max(40, (attachY - 6) - bodyY);
        forumBodyMulti.method_46421(left);
        forumBodyMulti.method_46419(bodyY);
        forumBodyMulti.method_25358(right - left);
        forumBodyMulti.method_53533(bodyH);
        // Attach row between the body and the Post button, matching the DM
        // composer: sticker button plus a link box.
        attachBox.method_46421(left + 60);
        attachBox.method_46419(attachY);
        attachBox.method_25358(right - left - 60 - 90);
        composeAttachRow(g, mx, my, attachY);

        // Post button.
        boolean ph = mx >= left && mx < left + 60 && my >= postY && my < postY + 16;
        g.method_25294(left, postY, left + 60, postY + 16, ph ? 0xFF1E3A24 : 0xFF15281A);
        g.method_25294(left, postY, left + 60, postY + 1, 0xFF5FBF6A);
        g.method_51433(this.field_22793, "§aPost", left + 18, postY + 4, 0xFFFFFFFF, false);
        hits.add(new Hit(left, postY, left + 60, postY + 16, "fpost", ""));
        if (!status.isEmpty()) {
            g.method_51433(this.field_22793, status, left + 70, postY + 4, 0xFFB0B0B0, false);
        }
    }

    // ===================== Shared drawing =====================

    private void card(class_332 g, int y, int h) {
        // Fills a full-width card of height h, with a 1-pixel line along its top and bottom edges.
        g.method_25294(left, y, right, y + h, 0xFF17171F);
        g.method_25294(left, y, right, y + 1, 0xFF2A2A34);
        g.method_25294(left, y + h - 1, right, y + h, 0xFF2A2A34);
    }

    /**
     * Right-aligned 8 pixels in from the edge, 10 pixels tall, starting 6 pixels into the card row
     * it marks.
     */
    private void badge(class_332 g, String b, int y) {
        int bw = this.field_22793.method_1727(b) + 8;
        g.method_25294(right - 8 - bw, y + 6, right - 8, y + 16, 0xFFB8860B);
        g.method_51433(this.field_22793, "§f" + b, right - 8 - bw + 4, y + 7, 0xFFFFFFFF, false);
    }

    /**
     * Text link in the header strip above the list; its hit spans the label width plus 6 pixels.
     */
    private void back(class_332 g, int mx, int my, String label, String action) {
        int w = this.field_22793.method_1727(label) + 6;
        boolean hov = mx >= left && mx < left + w && my >= listTop - 14 && my < listTop - 2;
        g.method_51433(this.field_22793, (hov ? "§f" : "§b") + label, left, listTop - 13, 0xFFFFFFFF, false);
        hits.add(new Hit(left, listTop - 14, left + w, listTop - 2, action, ""));
    }

    /**
     * Fixed 46x16 button against the right margin with its label centred on the plain width; a 24
     * pixel label starts 11 pixels in.
     */
    private void sendBtn(class_332 g, int mx, int my, String label, String action, int composeY) {
        int sx = right - 46;
        boolean hov = mx >= sx && mx < sx + 46 && my >= composeY && my < composeY + 16;
        g.method_25294(sx, composeY, sx + 46, composeY + 16, hov ? 0xFF1E3A24 : 0xFF15281A);
        g.method_25294(sx, composeY, sx + 46, composeY + 1, 0xFF5FBF6A);
        g.method_51433(this.field_22793, label, sx + (46 - this.field_22793.method_1727(label.replaceAll("§.", ""))) / 2,
                composeY + 4, 0xFFFFFFFF, false);
        hits.add(new Hit(sx, composeY, sx + 46, composeY + 16, action, ""));
    }

    /** Right-aligned inline button; returns its left edge for chaining. */
    private int btn(class_332 g, int mx, int my, int rightX, int y, String label,
                    String action, String arg) {
        // Width is the plain label plus 10 and the height is 14; with rightX 300 and a 40 pixel
        // label the button spans 250 to 300 and the call returns 246.
        int w = this.field_22793.method_1727(label.replaceAll("§.", "")) + 10;
        int x0 = rightX - w;
        boolean hov = mx >= x0 && mx < rightX && my >= y && my < y + 14;
        g.method_25294(x0, y, rightX, y + 14, hov ? 0xFF33343E : 0xFF26262F);
        g.method_51433(this.field_22793, label, x0 + 5, y + 3, 0xFFFFFFFF, false);
        hits.add(new Hit(x0, y, rightX, y + 14, action, arg));
        return x0 - 4;
    }

    /** Trim to fit a pixel width, ending with an ellipsis. */
    private String trim(String s, int maxPx) {
        if (this.field_22793.method_1727(s) <= maxPx) return s;
        // Characters are dropped from the end until the text plus ellipsis fits; the loop stops at
        // one character even if that still does not fit.
        while (s.length() > 1 && this.field_22793.method_1727(s + "…") > maxPx) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }

    /**
     * Rounds down to whole minutes, hours or days: 90,000 ms ago gives 1m ago and 7,200,000 gives
     * 2h ago. Anything under a minute, including a timestamp in the future, reads just now.
     */
    private static String ago(long ms) {
        long d = System.currentTimeMillis() - ms;
        if (d < 60_000) return "just now";
        if (d < 3_600_000) return (d / 60_000) + "m ago";
        if (d < 86_400_000) return (d / 3_600_000) + "h ago";
        return (d / 86_400_000) + "d ago";
    }

    /**
     * Draws only a thumb, with no track, and nothing when content fits. Its height is proportional
     * to the visible share with a 16-pixel minimum and its position follows scroll over the
     * largest scroll: with track and view 146, total 292 and scroll 73, the thumb is 73 tall at y0
     * + 36.
     */
    private void scrollbar(class_332 g, int x, int y0, int y1, int s, int total, int view) {
        if (total <= view) return;
        int trackH = y1 - y0;
        int thumbH = Math.max(16, (int) (trackH * ((double) view / total)));
        int maxS = total - view;
        int thumbY = y0 + (int) ((trackH - thumbH) * ((double) s / Math.max(1, maxS)));
        g.method_25294(x, thumbY, x + 2, thumbY + thumbH, 0xFF707070);
    }

    // ===================== Input =====================

    @Override
    public boolean method_25402(double mxd, double myd, int button) {
        // Left clicks are tested against the hits recorded by the last frame, and a match consumes
        // the click; other buttons go straight to the base screen.
        if (button == 0) {
            int mx = (int) mxd, my = (int) myd;
            for (Hit h : hits) {
                if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) {
                    handle(h.action(), h.arg());
                    return true;
                }
            }
            // A click that missed every control dismisses an open smiley
            // palette (and falls through so the field it hit still focuses).
            reactMenuPost = -1;
        }
        return super.method_25402(mxd, myd, button);
    }

    /**
     * Runs an action from a hit or from the key handler, with the argument recorded at draw time.
     * Network actions read the config once here and apply results inside execute, and most finish
     * by refetching what they changed rather than editing local lists.
     */
    private void handle(String action, String arg) {
        ModConfig c = ModConfig.get();
        class_310 mc = class_310.method_1551();
        switch (action) {
            case "tab" -> {
                // Each tab switch resets scroll and status, and the Messages and Forums tabs go
                // back to their top level.
                tab = Tab.valueOf(arg);
                scroll = 0;
                status = "";
                if (tab == Tab.FRIENDS) refresh();
                if (tab == Tab.MESSAGES) { dmUser = null; refreshDm(); }
                if (tab == Tab.FORUMS) { forumView = "boards"; refreshForumBoards(); }
                if (tab == Tab.BULLETINS) fetchBulletins();
            }
            case "add" -> {
                String name = addBox.method_1882().trim();
                // An empty name is ignored; otherwise the box clears at once, and the result,
                // success or failure, sets status and refreshes the lists.
                if (name.isEmpty()) return;
                addBox.method_1852("");
                status = "§7Sending request…";
                CommunityClient.sendFriendRequest(c.communityEndpointUrl, c.communityToken,
                        c.communityUsername, name, r -> mc.execute(() -> {
                            status = r.ok() ? "§aRequest sent to " + name
                                    : "§c" + (r.message().isEmpty() ? "Could not add " + name : r.message());
                            refresh();
                        }));
            }
            case "accept" -> friendOp(CommunityClient::acceptFriend, arg, "§aAdded " + arg);
            // Declining, cancelling and removing share one removal call; they refresh the lists
            // but set no status.
            case "decline", "cancel", "remove" ->
                    CommunityClient.removeFriend(c.communityEndpointUrl, c.communityToken,
                            c.communityUsername, arg, r -> mc.execute(this::refresh));
            // Setting the tab directly, not through the tab action, keeps the dmUser that
            // openThread sets instead of clearing it.
            case "msgfriend" -> {
                tab = Tab.MESSAGES;
                openThread(arg);
            }
            case "dmopen" -> openThread(arg);
            case "dmback" -> { dmUser = null; scroll = 0; refreshDm(); }
            case "dmsend" -> {
                String body = dmBox.method_1882().trim();
                boolean hasImg = pendingImagePath != null
                        || !attachBox.method_1882().trim().isEmpty();
                // Nothing is sent without text or an image, or with no open thread.
                if ((body.isEmpty() && !hasImg) || dmUser == null) return;
                // The recipient is captured now because the image upload may finish after another
                // thread has been opened.
                String to = dmUser;
                withAttachImage(img -> {
                    if (img == null) return; // failed - status set
                    // The composer clears only once the image resolves, so a failed upload leaves
                    // the text in place.
                    dmBox.method_1852("");
                    attachBox.method_1852("");
                    pendingImagePath = null;
                    CommunityClient.sendDm(c.communityEndpointUrl, c.communityToken,
                            c.communityUsername, to, body, img, r ->
                                    class_310.method_1551().execute(() -> {
                                if (dmUser != null) openThread(dmUser); // refetch + mark read
                            }));
                });
            }
            case "bulletinpost" -> {
                // Non-admins are turned away before any request goes out.
                if (!admin()) return;
                String msg = bulletinBox.method_1882().trim();
                if (msg.isEmpty()) return;
                bulletinBox.method_1852("");
                status = "§7Posting…";
                CommunityClient.submitBulletin(c.communityEndpointUrl, c.communityToken,
                        c.communityUsername, msg, ok -> class_310.method_1551().execute(() -> {
                            status = ok ? "§aPosted to the board." : "§cCouldn't post - admin only.";
                            fetchBulletins();
                        }));
            }
            case "fboard" -> {
                String label = arg;
                // The label falls back to the id when no loaded board matches.
                for (CommunityClient.ForumBoard b : forumBoards) if (b.id().equals(arg)) label = b.label();
                enterBoard(arg, label);
            }
            case "fthread" -> {
                replyingToPost = 0; // stale id across threads would misthread
                try { enterForumThread(Integer.parseInt(arg)); }
                catch (NumberFormatException nfe) {}
            }
            case "fbackboards" -> { forumView = "boards"; scroll = 0; refreshForumBoards(); }
            // Used by the thread view's back link and by the new-thread Cancel; both refetch the
            // remembered board's thread list.
            case "fbackthreads" -> { forumView = "threads"; scroll = 0; status = "";
                enterBoard(forumBoard, forumBoardLabel); }
            case "fnew" -> {
                // Opening the form clears its fields and any staged image, so an earlier draft
                // does not carry into a new thread.
                forumView = "new";
                scroll = 0;
                status = "";
                forumTitleBox.method_1852("");
                forumBodyMulti.method_44400("");
                attachBox.method_1852("");
                pendingImagePath = null;
                forumTitleBox.method_47404(class_2561.method_43470("thread title…"));
            }
            case "attachsticker" -> {
                // The picker replaces this screen. Its callback writes pendingImagePath back onto
                // this instance, which is then shown again and re-initialised, and that restores
                // the stashed text.
                // Stage the composer so a round-trip through the picker
                // doesn't eat what was being written. DMs use dmBox, forum
                // threads/replies use their own per-view boxes + pending slot.
                stashTitle = forumTitleBox.method_1882();
                // Only the body box of the current forum view is stashed, matching the box init
                // restores it into.
                stashBody = forumView.equals("new") ? forumBodyMulti.method_44405() : forumBodyBox.method_1882();
                stashDm = dmBox.method_1882();
                mc.method_1507(new EmoteScreen(this, path -> pendingImagePath = path));
            }
            case "clearattach" -> { pendingImagePath = null; attachBox.method_1852(""); }
            case "react" -> {
                reactMenuPost = -1; // both picks and toggles close the smiley
                // Split into at most two parts; an argument without the separator is ignored, and
                // a non-numeric post id is dropped silently.
                String[] parts = arg.split("\\|", 2);
                if (parts.length == 2) {
                    try {
                        int pid = Integer.parseInt(parts[0]);
                        // When the call returns, the whole thread reloads so counts and
                        // own-reaction highlights come from the server.
                        CommunityClient.reactForumPost(c.communityEndpointUrl, c.communityToken,
                                c.communityUsername, pid, parts[1],
                                r -> mc.execute(() -> enterForumThread(forumThreadId)));
                    } catch (NumberFormatException nfe) {}
                }
            }
            case "reactmenu" -> {
                try {
                    int pid = Integer.parseInt(arg);
                    // Clicking the same post's toggle again closes the palette; another post's
                    // toggle moves it there.
                    reactMenuPost = reactMenuPost == pid ? -1 : pid;
                } catch (NumberFormatException nfe) {}
            }
            case "replyto" -> {
                try {
                    replyingToPost = Integer.parseInt(arg);
                    // Jump focus to the composer so a reply is two moves
                    // total.
                    this.method_25395(forumBodyBox);
                } catch (NumberFormatException nfe) {}
            }
            case "cancelreply" -> replyingToPost = 0;
            case "fpost" -> {
                String title = forumTitleBox.method_1882().trim();
                String body = forumBodyMulti.method_44405().trim();
                boolean hasImg = pendingImagePath != null
                        || !attachBox.method_1882().trim().isEmpty();
                // A title is always required, plus body text or an image.
                if (title.isEmpty() || (body.isEmpty() && !hasImg)) {
                    status = "§cA thread needs a title and a message or image.";
                    return;
                }
                withAttachImage(img -> {
                    if (img == null) return;
                    status = "§7Posting…";
                    CommunityClient.newForumThread(c.communityEndpointUrl, c.communityToken,
                            c.communityUsername, forumBoard, title, body, img, threadId ->
                                    class_310.method_1551().execute(() -> {
                                // A positive id means success: the form clears and the new thread
                                // opens. Otherwise the draft stays for another try.
                                if (threadId > 0) {
                                    forumTitleBox.method_1852("");
                                    forumBodyMulti.method_44400("");
                                    attachBox.method_1852("");
                                    pendingImagePath = null;
                                    enterForumThread(threadId); // open your new thread
                                } else status = "§cCould not post the thread.";
                            }));
                });
            }
            case "freply" -> {
                String body = forumBodyBox.method_1882().trim();
                boolean hasImg = pendingImagePath != null
                        || !attachBox.method_1882().trim().isEmpty();
                if ((body.isEmpty() && !hasImg) || forumThreadId <= 0) return;
                // The thread and reply target are captured before the upload, so the reply goes
                // where it was aimed at click time.
                int tid = forumThreadId;
                int rt = replyingToPost;
                withAttachImage(img -> {
                    if (img == null) return;
                    forumBodyBox.method_1852("");
                    attachBox.method_1852("");
                    pendingImagePath = null;
                    // The reply target clears with the composer, before the request goes out.
                    replyingToPost = 0;
                    CommunityClient.replyForumThread(c.communityEndpointUrl, c.communityToken,
                            c.communityUsername, tid, body, img, rt,
                            r -> class_310.method_1551().execute(() -> enterForumThread(tid)));
                });
            }
            case "fdelpost" -> {
                try {
                    int pid = Integer.parseInt(arg);
                    // Post deletion passes the post id with 0 for the thread; thread deletion
                    // below passes the reverse.
                    CommunityClient.deleteForum(c.communityEndpointUrl, c.communityToken,
                            pid, 0, r -> mc.execute(() -> enterForumThread(forumThreadId)));
                } catch (NumberFormatException nfe) {}
            }
            case "fdelthread" -> CommunityClient.deleteForum(c.communityEndpointUrl,
                    c.communityToken, 0, forumThreadId,
                    r -> mc.execute(() -> { forumView = "threads"; enterBoard(forumBoard, forumBoardLabel); }));
            case "faddboard" -> {
                String label = boardBox.method_1882().trim();
                // Empty names are ignored; success or failure both reload the boards.
                if (label.isEmpty()) return;
                boardBox.method_1852("");
                CommunityClient.createForumBoard(c.communityEndpointUrl, c.communityToken,
                        label, r -> mc.execute(this::refreshForumBoards));
            }
            case "fdelboard" -> CommunityClient.deleteForumBoard(c.communityEndpointUrl,
                    c.communityToken, arg, r -> mc.execute(this::refreshForumBoards));
            case "ffeatured" -> {
                // arg = "threadId|boardId" - opens the thread directly; the
                // board label comes from the home data already loaded.
                String[] parts = arg.split("\\|", 2);
                try {
                    int id = Integer.parseInt(parts[0]);
                    // Without a board part the current board stays; the label is found the same
                    // way as for fboard.
                    String bd = parts.length > 1 ? parts[1] : forumBoard;
                    String label = bd;
                    for (CommunityClient.ForumBoard b : forumBoards) if (b.id().equals(bd)) label = b.label();
                    forumBoard = bd;
                    forumBoardLabel = label;
                    // Clearing the reply target keeps it from pointing at a post in the previously
                    // open thread.
                    replyingToPost = 0;
                    enterForumThread(id);
                } catch (NumberFormatException nfe) {}
            }
            case "ffollow" -> {
                CommunityClient.ForumThread tt = forumThread;
                if (tt == null) return;
                // Sends the opposite of the current follow flag, then reloads the thread to show
                // the server's state.
                CommunityClient.followThread(c.communityEndpointUrl, c.communityToken,
                        tt.id(), !tt.following(), r -> mc.execute(() -> enterForumThread(tt.id())));
            }
            case "ffeature" -> {
                CommunityClient.ForumThread tt = forumThread;
                if (tt == null) return;
                CommunityClient.featureThread(c.communityEndpointUrl, c.communityToken,
                        tt.id(), !tt.featured(), r -> mc.execute(() -> {
                            // A failed toggle that carries a message reports it through field_1724
                            // when that is non-null; the thread reloads either way.
                            if (!r.ok() && !r.message().isEmpty() && mc.field_1724 != null) {
                                mc.field_1724.method_7353(class_2561.method_43470(
                                        "§c[Blockgame+] " + r.message()), false);
                            }
                            enterForumThread(tt.id());
                        }));
            }
            default -> {}
        }
    }

    /**
     * Runs a friend action with the configured credentials; status shows okMsg on success or the
     * server message after a colour code on failure, and the lists refresh either way.
     */
    private void friendOp(FriendOp op, String arg, String okMsg) {
        ModConfig c = ModConfig.get();
        op.run(c.communityEndpointUrl, c.communityToken, c.communityUsername, arg,
                r -> class_310.method_1551().execute(() -> {
                    status = r.ok() ? okMsg : "§c" + r.message();
                    refresh();
                }));
    }

    /**
     * Parameter shape shared by friend actions, so a CommunityClient method such as acceptFriend
     * can be passed as a method reference.
     */
    @Environment(EnvType.CLIENT)
    private interface FriendOp {
        void run(String endpointUrl, String token, String username,
                 String name, Consumer<CommunityClient.ActionResult> onResult);
    }

    /**
     * For either of the two key codes checked, the first box in the listed order that is both
     * visible and focused decides the action; the title box moves focus to the body instead of
     * submitting. Anything else goes to the base screen.
     */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257 || keyCode == 335) {
            if (addBox.method_1885() && addBox.method_25370()) { handle("add", ""); return true; }
            if (dmBox.method_1885() && dmBox.method_25370()) { handle("dmsend", ""); return true; }
            if (bulletinBox.method_1885() && bulletinBox.method_25370()) { handle("bulletinpost", ""); return true; }
            if (forumTitleBox.method_1885() && forumTitleBox.method_25370()) { this.method_25395(forumBodyMulti); return true; }
            if (forumBodyBox.method_1885() && forumBodyBox.method_25370()) { handle("freply", ""); return true; }
            if (boardBox.method_1885() && boardBox.method_25370()) { handle("faddboard", ""); return true; }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    /**
     * Moves 24 pixels per wheel event whatever its size, clamped between 0 and contentH minus the
     * visible height plus 8. In a DM thread with listTop 78, listBottom 224 and contentH 300, the
     * view is 102 tall and scroll stays within 0 to 206. Always reports the event as handled.
     */
    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // In thread views, scroll only the message region (the attach row
        // and composer sit below it, outside the clip).
        boolean threadView = (tab == Tab.MESSAGES && dmUser != null)
                || (tab == Tab.FORUMS && forumView.equals("thread"));
        // 44 is the 38-pixel attach offset plus the 6-pixel gap the thread renderers clip at, and
        // 11 is the replying-to line.
        int viewBottom = threadView
                ? listBottom - 44 - (tab == Tab.FORUMS && replyingToPost != 0 ? 11 : 0)
                : listBottom;
        int max = Math.max(0, contentH - (viewBottom - listTop) + 8);
        scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(dy) * 24));
        return true;
    }

    /**
     * Returns to the parent screen when there is one; otherwise closes through the base screen.
     */
    @Override
    public void method_25419() {
        if (parent != null) field_22787.method_1507(parent);
        else super.method_25419();
    }

    /**
     * Answers false on every call.
     */
    @Override
    public boolean method_25421() { return false; }
}
