/*
 * Shows a full-screen panel for browsing, submitting and moderating shared image emotes, switched
 * by a tab bar that the screen draws itself. Each render pass clears the hits list and refills it
 * with rectangles for tabs, cells and buttons. A left click walks that list in insertion order and
 * runs handle on the first rectangle containing the pointer, so targets registered earlier in a
 * frame win overlaps. The emote and pending lists are fetched by refresh, swapped in on the client
 * thread through callbacks, and read on every frame. Submissions, removals and moderation run as
 * asynchronous calls whose replies set the status line, and most of them trigger another refresh.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.community.GifResolveClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.media.ChatGifs;
import cody.bgplus.client.media.GifTextures;
import cody.bgplus.client.media.ImageEmotes;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_408;
import net.minecraft.class_437;

/**
 * The Image Emotes screen, a three-tab panel: <b>Browse</b> the shared set, <b>Add</b> a new one
 * (an image link submitted for admin approval), and (admins only) <b>Moderate</b> the pending queue.
 */
@Environment(EnvType.CLIENT)
public class EmoteScreen extends class_437 {

    /**
     * Inset used for the left and right edges of the content and for the bottom of the list box.
     */
    private static final int MARGIN = 16;
    private static final int TAB_TOP = 16;
    private static final int TAB_H = 22;
    /**
     * Grid pitch of a cell. Each cell is drawn 4 px smaller (70 by 58), so neighbouring cells
     * leave a 4 px gap.
     */
    private static final int CELL_W = 74;
    private static final int CELL_H = 62;
    /**
     * Side of the square thumbnail in Browse. Moderate draws it 4 px smaller.
     */
    private static final int ICON = 40;

    /** Which panel of the screen is showing. */
    @Environment(EnvType.CLIENT)
    public enum Tab { BROWSE, ADD, MODERATE }

    /**
     * Screen to return to on close. Null means the base close behaviour runs instead.
     */
    private final class_437 parent;
    /** When set, clicking an emote hands its path to this callback instead of opening chat. */
    private final Consumer<String> onPick; // path of a chosen emote
    /**
     * Current tab. It changes only through a tab hit, which also resets scroll and status.
     */
    private Tab tab;

    // Layout box, set in init() from the screen size.
    private int left, right;
    /**
     * listTop is fixed at 66, just below the search row, and listBottom follows the screen height.
     * Together they bound both clipping and scrolling.
     */
    private int listTop, listBottom;

    // Shared emote set; mutated on fetch, read on render.
    private volatile List<CommunityClient.ImageEmote> emotes = List.of();
    /**
     * Pending queue, fetched only for admins. Its size appears in the Moderate tab label.
     */
    private volatile List<CommunityClient.PendingImageEmote> pending = List.of();
    /**
     * One-line message that may carry § colour codes. It is shown in Browse and Add, set by action
     * replies, and cleared on a tab switch.
     */
    private String status = "";
    /**
     * Pixels the list content is shifted up. The wheel handler keeps it between 0 and contentH
     * minus the list height.
     */
    private int scroll = 0;
    /**
     * Total height of the current list, written by the Browse and Moderate renders. The wheel
     * handler reads it to bound scroll.
     */
    private int contentH = 0;

    private class_342 searchBox;
    private class_342 nameBox;
    private class_342 urlBox;

    /**
     * Opens on Browse with no parent and no picker, so clicking an emote opens chat.
     */
    public EmoteScreen() { this(null, Tab.BROWSE, null); }
    public EmoteScreen(class_437 parent, Tab initial) { this(parent, initial, null); }
    public EmoteScreen(class_437 parent, Consumer<String> onPick) {
        this(parent, Tab.BROWSE, onPick);
    }

    /**
     * Every other constructor funnels here. A non-null onPick switches Browse clicks into picker
     * mode.
     */
    public EmoteScreen(class_437 parent, Tab initial, Consumer<String> onPick) {
        super(class_2561.method_43470("Image Emotes"));
        this.parent = parent;
        this.tab = initial;
        this.onPick = onPick;
    }

    /**
     * Trimmed server base used to draw thumbnails and resolve links, separate from the endpoint
     * used for the list calls. An unset value gives an empty string, and drawEmote then draws
     * nothing.
     */
    private String base() {
        String b = ModConfig.get().mapServerUrl;
        return b == null ? "" : b.trim();
    }

    /**
     * Connected means a non-blank community token. When this is false, every tab shows only a
     * prompt.
     */
    private boolean connected() {
        return !ModConfig.get().communityToken.isBlank();
    }

    /**
     * The role is compared case-insensitively. It gates the Moderate tab, the pending fetch and
     * the × on other users' emotes.
     */
    private boolean admin() {
        return "admin".equalsIgnoreCase(ModConfig.get().communityRole);
    }

    @Override
    protected void method_25426() {
        // The layout box comes from the current width and height and must be set before the
        // widgets below, which are positioned from it.
        left = MARGIN;
        right = field_22789 - MARGIN;
        listTop = 66;
        listBottom = field_22790 - MARGIN;

        searchBox = new class_342(field_22793, left, 44, 160, 16, class_2561.method_43470("search"));
        searchBox.method_1880(24);
        // Any edit to the search text sends the grid back to the top, since the filtered list may
        // now be shorter.
        searchBox.method_1863(s -> scroll = 0);
        method_37063(searchBox);

        // Add tab inputs (built now, hidden while other tabs show).
        nameBox = new class_342(field_22793, left, listTop, 150, 16, class_2561.method_43470("name"));
        nameBox.method_1880(24);
        method_37063(nameBox);
        // The link box spans the full content width and allows 400 characters for long share
        // links.
        urlBox = new class_342(field_22793, left, listTop + 24, right - left, 16, class_2561.method_43470("url"));
        urlBox.method_1880(400);
        method_37063(urlBox);

        // Fetching starts once the widgets exist. The lists stay empty until the callbacks arrive.
        refresh();
    }

    /**
     * Does nothing without a token, leaving the lists as they were.
     */
    private void refresh() {
        if (!connected()) {
            return;
        }
        ModConfig c = ModConfig.get();
        class_310 mc = class_310.method_1551();
        // The callback hands the list to the client thread through execute, so the field and
        // ImageEmotes are updated there rather than on the fetching thread.
        CommunityClient.fetchImageEmotes(c.communityEndpointUrl, c.communityToken, list ->
                mc.execute(() -> {
                    emotes = list;
                    ImageEmotes.setAll(list);
                }));
        // Only admins request the pending queue. For everyone else it keeps its last value.
        if (admin()) {
            CommunityClient.fetchPendingImageEmotes(c.communityEndpointUrl, c.communityToken, list ->
                    mc.execute(() -> pending = list));
        }
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // Calls the base background directly because the override above is empty. The panel fill
        // then covers the whole screen before anything else is drawn.
        super.method_25420(graphics, mouseX, mouseY, delta);
        graphics.method_25294(0, 0, field_22789, field_22790, -15724524); // full-screen panel
        // Hit rectangles are rebuilt each frame, so a click only reaches targets drawn in the
        // latest frame.
        hits.clear();

        renderTabs(graphics, mouseX, mouseY);

        // Only the current tab's inputs are visible.
        boolean conn = connected();
        // Visibility is reapplied every frame, so switching tabs or losing the connection hides
        // the other tabs' boxes without extra bookkeeping.
        searchBox.method_1862(conn && tab == Tab.BROWSE);
        nameBox.method_1862(conn && tab == Tab.ADD);
        urlBox.method_1862(conn && tab == Tab.ADD);

        if (!conn) {
            graphics.method_25300(field_22793, "§7Connect to the community in Settings to use emotes.", field_22789 / 2, field_22790 / 2, -1);
            // The base render still runs before returning. With no connection all three boxes are
            // hidden, so only the prompt shows.
            super.method_25394(graphics, mouseX, mouseY, delta);
            return;
        }

        switch (tab) {
            case BROWSE -> renderBrowse(graphics, mouseX, mouseY);
            case ADD -> renderAdd(graphics, mouseX, mouseY);
            case MODERATE -> renderModerate(graphics, mouseX, mouseY);
        }
        // Widgets are drawn after the tab content, and hints after the widgets, so placeholder
        // text lies on top of its empty box.
        super.method_25394(graphics, mouseX, mouseY, delta);
        // Draw a hint in each visible box that is empty and unfocused.
        hintFor(graphics, searchBox, "search emotes…");
        hintFor(graphics, nameBox, "emote name…");
        hintFor(graphics, urlBox, "tenor / giphy / direct image link…");
    }

    private void hintFor(class_332 graphics, class_342 box, String text) {
        // A hint appears only for a box that is visible, unfocused and empty, inset 4 px from the
        // box's corner.
        if (box.method_1885() && !box.method_25370() && box.method_1882().isEmpty()) {
            graphics.method_51433(field_22793, text, box.method_46426() + 4, box.method_46427() + 4, -9803144, false);
        }
    }

    // ─── tab bar ───

    private void renderTabs(class_332 graphics, int mouseX, int mouseY) {
        // Right-aligned by subtracting the measured width of the plain text from the right edge.
        graphics.method_51433(field_22793, "§8Esc to close", right - field_22793.method_1727("Esc to close"), 5, -8355712, false);
        // The Moderate tab is admin-only and shows the pending count.
        List<String> labels = new ArrayList<>(List.of("Browse", "Add"));
        List<Tab> keys = new ArrayList<>(List.of(Tab.BROWSE, Tab.ADD));
        if (admin()) {
            labels.add("Moderate" + (pending.isEmpty() ? "" : " §6(" + pending.size() + ")"));
            keys.add(Tab.MODERATE);
        }
        int x = left, y = TAB_TOP;
        for (int i = 0; i < labels.size(); i++) {
            // Width is measured on the label with each § code and the character after it removed,
            // since those are not drawn. The extra 18 px gives 9 px of padding on each side,
            // matching the text offset of x + 9.
            int w = field_22793.method_1727(labels.get(i).replaceAll("§.", "")) + 18;
            boolean sel = keys.get(i) == tab;
            boolean hov = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + TAB_H;
            // Fill colour follows this priority: selected, then hovered, then a faint default.
            graphics.method_25294(x, y, x + w, y + TAB_H, sel ? -14277073 : hov ? -14935004 : 855638016);
            if (sel) {
                graphics.method_25294(x, y + TAB_H - 2, x + w, y + TAB_H, -11699);
            }
            graphics.method_51433(field_22793, (sel ? "§e" : hov ? "§f" : "§8") + labels.get(i), x + 9, y + 7, -1, true);
            // Tab hits are registered before any tab content, so a tab wins over an overlapping
            // cell or button.
            hits.add(new Hit(x, y, x + w, y + TAB_H, "tab", keys.get(i).name()));
            // Tabs sit 2 px apart.
            x += w + 2;
        }
        graphics.method_25294(left, y + TAB_H, right, y + TAB_H + 1, -14013900);
    }

    // ─── Browse tab ───

    private void renderBrowse(class_332 graphics, int mouseX, int mouseY) {
        if (!status.isEmpty()) {
            graphics.method_51433(field_22793, status, left + 170, 48, -5197648, false);
        }
        // The query is trimmed and lowercased, and each emote name is matched as a substring
        // exactly as it stands. An empty query keeps every emote.
        String q = searchBox.method_1882().trim().toLowerCase(Locale.ROOT);
        List<CommunityClient.ImageEmote> show = new ArrayList<>();
        for (CommunityClient.ImageEmote e : emotes) {
            if (q.isEmpty() || e.name().contains(q)) {
                show.add(e);
            }
        }
        // The message distinguishes an empty set from a search with no matches.
        if (show.isEmpty()) {
            graphics.method_51433(field_22793, "§8" + (emotes.isEmpty() ? "No emotes yet - add one in the Add tab." : "No emotes match."),
                    left, listTop, -1, false);
            return;
        }

        // Columns fill the content width, with at least one. For a content width of 368 px, 368 /
        // 74 gives 4 columns; 10 emotes then need (10 + 3) / 4 = 3 rows, so contentH is 186.
        int cols = Math.max(1, (right - left) / CELL_W);
        int rows = (show.size() + cols - 1) / cols;
        contentH = rows * CELL_H;
        String self = ModConfig.get().communityUsername;

        // Drawing is clipped to the list box. The matching call after the loop ends the clip.
        graphics.method_44379(left, listTop, right, listBottom);
        for (int i = 0; i < show.size(); i++) {
            CommunityClient.ImageEmote e = show.get(i);
            int cx = left + (i % cols) * CELL_W;
            int cy = listTop - scroll + (i / cols) * CELL_H;
            // Cells lying wholly above or below the list box are skipped and add no hit. A partly
            // visible cell still registers its full rectangle.
            if (cy + CELL_H <= listTop || cy >= listBottom) {
                continue;
            }
            boolean hov = mouseX >= cx && mouseX < cx + CELL_W - 4 && mouseY >= cy && mouseY < cy + CELL_H - 4;
            graphics.method_25294(cx, cy, cx + CELL_W - 4, cy + CELL_H - 4, hov ? -14671830 : -15263969);

            // The icon is centred in the 70 px drawn width: (70 - 40) / 2 = 15 px from the cell's
            // left edge.
            drawEmote(graphics, cx + (70 - ICON) / 2, cy + 4, ICON, e.path());
            // The name is wrapped in colons and shortened to fit 66 px, then centred under the
            // icon.
            String nm = trim(":" + e.name() + ":", CELL_W - 8);
            graphics.method_51433(field_22793, "§f" + nm, cx + (CELL_W - 4 - field_22793.method_1727(nm)) / 2, cy + CELL_H - 14, -1, false);

            // Click the small × to remove; shows for your own (or any, as admin).
            // Registered before the cell body so it wins the click.
            if (admin() || e.author().equalsIgnoreCase(self)) {
                boolean xh = mouseX >= cx + CELL_W - 14 && mouseX < cx + CELL_W - 4 && mouseY >= cy && mouseY < cy + 10;
                graphics.method_51433(field_22793, xh ? "§c§l×" : "§7×", cx + CELL_W - 12, cy + 1, -1, false);
                // The × target is a 10 by 10 square in the cell's top-right corner. It carries the
                // name as its argument.
                hits.add(new Hit(cx + CELL_W - 14, cy, cx + CELL_W - 4, cy + 10, "remove", e.name()));
            }
            // Click the cell body to insert the emote.
            hits.add(new Hit(cx, cy, cx + CELL_W - 4, cy + CELL_H - 4, "insert", e.name()));
        }
        graphics.method_44380();
        // The bar sits in the last 3 px at the list's right edge and is drawn after the clip ends.
        scrollbar(graphics, right - 3, listTop, listBottom, scroll, contentH, listBottom - listTop);
    }

    // ─── Add tab ───

    private void renderAdd(class_332 graphics, int mouseX, int mouseY) {
        graphics.method_51433(field_22793, "§7Add a new image emote - it goes live once an admin approves it.", left, 46, -6642768, false);
        graphics.method_51433(field_22793, "§7Name (used as §f:name:§7)", left, listTop - 11, -6642768, false);
        graphics.method_51433(field_22793, "§7Image link", left, listTop + 13, -6642768, false);

        int btnW = 70;
        // The Submit button sits 48 px below listTop, beneath the link box that starts at listTop
        // + 24.
        int btnY = listTop + 48;
        boolean hov = mouseX >= left && mouseX < left + btnW && mouseY >= btnY && mouseY < btnY + 16;
        graphics.method_25294(left, btnY, left + btnW, btnY + 16, hov ? -14796252 : -15390694);
        graphics.method_25294(left, btnY, left + btnW, btnY + 1, -10502294);
        graphics.method_51433(field_22793, "§aSubmit", left + 14, btnY + 4, -1, false);
        // Submit has an empty argument because handle reads the text boxes directly.
        hits.add(new Hit(left, btnY, left + btnW, btnY + 16, "submit", ""));
        if (!status.isEmpty()) {
            graphics.method_51433(field_22793, status, left, btnY + 22, -5197648, false);
        }
    }

    // ─── Moderate tab ───

    private void renderModerate(class_332 graphics, int mouseX, int mouseY) {
        if (pending.isEmpty()) {
            graphics.method_51433(field_22793, "§8No emotes awaiting approval.", left, listTop, -1, false);
            return;
        }
        // Each row advances 46 px but fills only 44, leaving a 2 px gap.
        int rowH = 46;
        contentH = pending.size() * rowH;
        graphics.method_44379(left, listTop, right, listBottom);
        int y = listTop - scroll;
        for (CommunityClient.PendingImageEmote p : pending) {
            // Rows outside the list box still advance y, so the rows after them keep their
            // positions.
            if (y + 44 <= listTop || y >= listBottom) {
                y += rowH;
                continue;
            }
            graphics.method_25294(left, y, right, y + 44, -15263969);
            drawEmote(graphics, left + 4, y + 4, ICON - 4, p.path());
            graphics.method_51433(field_22793, "§f:" + p.name() + ":", left + 46, y + 6, -1, false);
            graphics.method_51433(field_22793, "§8by " + p.author(), left + 46, y + 18, -1, false);
            // Reject is placed at the right edge and Approve to its left, using the x that btn
            // returns.
            int bx = right;
            // The id goes out as a string, and handle parses it back to an int.
            bx = btn(graphics, mouseX, mouseY, bx, y + 14, "§cReject", "reject", String.valueOf(p.id()));
            btn(graphics, mouseX, mouseY, bx, y + 14, "§aApprove", "approve", String.valueOf(p.id()));
            y += rowH;
        }
        graphics.method_44380();
        scrollbar(graphics, right - 3, listTop, listBottom, scroll, contentH, listBottom - listTop);
    }

    // ─── shared drawing ───

    /** Draw a (possibly animated) image emote centred-cropped into a square. */
    private void drawEmote(class_332 graphics, int x, int y, int size, String path) {
        String b = base();
        if (b.isEmpty()) {
            return;
        }
        // A null texture is drawn as a grey ellipsis in the middle of the square.
        GifTextures.Tex t = GifTextures.get(b, path);
        if (t == null) {
            graphics.method_51433(field_22793, "§8…", x + size / 2 - 2, y + size / 2 - 4, -1, false);
            return;
        }
        // Crops the largest centred square. For a 100 by 60 texture, side is 60, u is (100 - 60) /
        // 2 = 20 and v is 0, and that 60 px square is scaled to size.
        int side = Math.min(t.w(), t.h());
        float u = (t.w() - side) / 2f;
        float v = (t.h() - side) / 2f;
        // An exception from the draw is swallowed, so only this emote is left out of the frame.
        try {
            graphics.method_25302(class_1921::method_62277, t.rl(), x, y, u, v, size, size, side, side, t.w(), t.h());
        } catch (Exception ignored) {
            // skip this frame if the texture can't be drawn
        }
    }

    /** Draw a small button right-aligned at {@code rightX}; returns the x to place the next one. */
    private int btn(class_332 graphics, int mouseX, int mouseY, int rightX, int y, String label, String action, String arg) {
        // Width is the label's plain text plus 5 px of padding on each side. Buttons are 14 px
        // tall.
        int w = field_22793.method_1727(label.replaceAll("§.", "")) + 10;
        int x0 = rightX - w;
        boolean hov = mouseX >= x0 && mouseX < rightX && mouseY >= y && mouseY < y + 14;
        graphics.method_25294(x0, y, rightX, y + 14, hov ? -13421506 : -14277073);
        graphics.method_51433(field_22793, label, x0 + 5, y + 3, -1, false);
        hits.add(new Hit(x0, y, rightX, y + 14, action, arg));
        // Leaves a 4 px gap before the next button to the left.
        return x0 - 4;
    }

    private void scrollbar(class_332 graphics, int x, int y0, int y1, int s, int total, int view) {
        // No bar is drawn when the content fits in the view.
        if (total <= view) {
            return;
        }
        int trackH = y1 - y0;
        // Thumb height is the visible fraction of the track, at least 16 px. With a 200 px track,
        // view 200 and total 400, the thumb is 100 px tall; at scroll 100 of a maximum 200 it
        // starts (200 - 100) × 0.5 = 50 px down.
        int thumbH = Math.max(16, (int) (trackH * ((double) view / total)));
        int maxS = total - view;
        int thumbY = y0 + (int) ((trackH - thumbH) * ((double) s / Math.max(1, maxS)));
        graphics.method_25294(x, thumbY, x + 2, thumbY + thumbH, -9408400);
    }

    /**
     * Returns s unchanged if it fits. Otherwise it drops characters from the end until s plus an
     * ellipsis fits, keeping at least one character even if that still overflows.
     */
    private String trim(String s, int maxPx) {
        if (field_22793.method_1727(s) <= maxPx) {
            return s;
        }
        while (s.length() > 1 && field_22793.method_1727(s + "…") > maxPx) {
            s = s.substring(0, s.length() - 1);
        }
        return s + "…";
    }

    // ─── input ───

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Each wheel step moves 18 px, and a negative amount raises scroll. The result is clamped
        // to 0..max, where max is content height minus list height (e.g. 310 - 200 = 110). The
        // event is always reported as handled.
        int max = Math.max(0, contentH - (listBottom - listTop));
        scroll = Math.max(0, Math.min(max, scroll - (int) (verticalAmount * 18)));
        return true;
    }

    @Override
    public boolean method_25402(double exactMouseX, double exactMouseY, int button) {
        // Only the left button is checked against the hit list. Other buttons, and clicks that
        // miss every target, go to the base handler.
        if (button == 0) {
            int mouseX = (int) exactMouseX;
            int mouseY = (int) exactMouseY;
            // The first rectangle in list order that contains the point wins, so registration
            // order decides overlaps.
            for (Hit h : hits) {
                if (mouseX >= h.x0() && mouseX < h.x1() && mouseY >= h.y0() && mouseY < h.y1()) {
                    handle(h.action(), h.arg());
                    return true;
                }
            }
        }
        return super.method_25402(exactMouseX, exactMouseY, button);
    }

    private void handle(String action, String arg) {
        ModConfig c = ModConfig.get();
        class_310 mc = class_310.method_1551();
        switch (action) {
            case "tab" -> {
                // The argument is the enum name stored in the tab's hit. Switching tab resets
                // scroll and status and fetches fresh lists.
                tab = Tab.valueOf(arg);
                scroll = 0;
                status = "";
                refresh();
            }
            case "insert" -> {
                // Picker mode searches the full set, not the filtered view, for an exact name
                // match. The screen closes even when nothing matches, and onPick is then not
                // called.
                if (onPick != null) {
                    // Picker mode — return the chosen emote to whoever opened this.
                    for (CommunityClient.ImageEmote e : emotes) {
                        if (e.name().equals(arg)) {
                            onPick.accept(e.path());
                            break;
                        }
                    }
                    method_25419();
                } else {
                    // Otherwise the chat screen opens with :name: and a trailing space already
                    // typed.
                    mc.method_1507(new class_408(":" + arg + ": "));
                }
            }
            case "remove" -> {
                // The status shows progress until the reply arrives. Success and failure both
                // trigger a refresh, so the grid reflects the server either way.
                status = "§7Removing…";
                CommunityClient.deleteImageEmote(c.communityEndpointUrl, c.communityToken, c.communityUsername, arg,
                        r -> mc.execute(() -> {
                            status = r.ok() ? "§7Removed :" + arg + ":" : "§c" + r.message();
                            refresh();
                        }));
            }
            case "submit" -> {
                // The name is lowercased before validation, so "Cat_1" becomes "cat_1" and is
                // accepted, while "a" (too short) or "cat-1" (hyphen) is rejected.
                String name = nameBox.method_1882().trim().toLowerCase(Locale.ROOT);
                String url = urlBox.method_1882().trim();
                if (name.length() < 2 || name.length() > 24 || !name.chars().allMatch(ch -> ch == '_' || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9'))) {
                    status = "§cName must be 2-24 chars: a-z, 0-9, underscore.";
                    return;
                }
                // The link must pass the ChatGifs check before any network call is made.
                if (!ChatGifs.isGifUrl(url)) {
                    status = "§cThat isn't a valid image/gif link.";
                    return;
                }
                status = "§7Uploading…";
                // Resolve the link to a hosted path first, then submit that path for approval.
                GifResolveClient.resolveAsync(base(), c.communityToken.trim(), url, res ->
                        mc.execute(() -> {
                            // A null resolve result ends the chain with an error. The approval
                            // request is sent only after a path comes back.
                            if (res == null) {
                                status = "§cCouldn't load that image.";
                                return;
                            }
                            // Both replies move to the client thread before touching status or the
                            // boxes. The boxes are cleared only on success, so a failed entry can
                            // be edited and retried.
                            CommunityClient.submitImageEmote(c.communityEndpointUrl, c.communityToken, c.communityUsername, name, res.path(),
                                    r -> mc.execute(() -> {
                                        // An empty server message falls back to a generic text.
                                        status = r.ok() ? "§a:" + name + ": submitted for approval." : "§c" + (r.message().isEmpty() ? "Could not submit" : r.message());
                                        if (r.ok()) {
                                            nameBox.method_1852("");
                                            urlBox.method_1852("");
                                        }
                                    }));
                        }));
            }
            // The action string itself is passed as the moderation verb. A non-numeric id is
            // ignored, and any reply, successful or not, triggers a refresh.
            case "approve", "reject" -> {
                try {
                    int id = Integer.parseInt(arg);
                    CommunityClient.moderateImageEmote(c.communityEndpointUrl, c.communityToken, id, action,
                            r -> mc.execute(this::refresh));
                } catch (NumberFormatException ignored) {
                }
            }
            default -> {
            }
        }
    }

    // Shared hit targets: (x0, y0, x1, y1, action, arg).
    private final java.util.List<Hit> hits = new java.util.ArrayList<>();

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // With a parent, the client switches back to it. Otherwise the base close behaviour runs.
        if (parent != null) {
            class_310.method_1551().method_1507(parent);
        } else {
            super.method_25419();
        }
    }

    /** A clickable rect with an action + argument. */
    @Environment(EnvType.CLIENT)
    private record Hit(int x0, int y0, int x1, int y1, String action, String arg) {}
}
