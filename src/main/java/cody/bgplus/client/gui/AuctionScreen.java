/*
 * Draws a full-screen auction house menu from state held by AuctionFeature and turns mouse and key
 * input back into AuctionFeature calls. Each frame, render rebuilds the lists of clickable
 * rectangles (buttons and hits) while drawing tabs, a control row and a scrolled grid of cards.
 * The click handler then tests the mouse against those lists as they were last drawn. The sell
 * view works from the player's first 36 inventory slots, merges matching stacks into groups, and
 * lets the player pick a group, an amount and a price before the sale is queued. Scroll offset,
 * selection and amount are fields that last between frames and are clamped whenever data or layout
 * changes.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.AuctionFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * The Auction House GUI. It reads {@link AuctionFeature}'s cached state and
 * draws it; clicks are handed back to AuctionFeature, and in sell view the
 * chosen item, price and amount are queued through AuctionFeature.
 */
@Environment(EnvType.CLIENT)
public class AuctionScreen extends class_437 {

    /**
     * Gap in pixels between the screen edges and the content area, used for the left, right and
     * bottom bounds.
     */
    private static final int MARGIN = 16;
    /**
     * Cards are drawn ROW - 4 pixels tall, which leaves the gap, and one scroll-wheel notch moves
     * the list by exactly one ROW.
     */
    private static final int ROW = 34; // card height + gap

    /**
     * Layout bounds computed in init from the screen size; every grid is drawn between left and
     * right and between listTop and listBottom.
     */
    private int left, right, listTop, listBottom, barRowY;
    /**
     * Vertical scroll offset in pixels, kept between 0 and maxScroll(); each card's top is listTop
     * - scroll + row * ROW.
     */
    private int scroll = 0;

    private class_342 searchBox;

    // ---- sell-view state ----
    private class_342 priceBox;
    /**
     * Number of items to put in the next sale; kept at least 1 and clamped against the selected
     * group's limit on every frame of the sell panel.
     */
    private int sellAmount = 1;
    /**
     * Empty means nothing is chosen, which hides the sell panel and price field and makes doSell
     * return at once.
     */
    private class_1799 sellProto = class_1799.field_8037; // selected item
    /**
     * Rebuilt by renderSell every frame; a sell-view Hit stores an index into this list, not an
     * inventory slot.
     */
    private List<class_1799> sellGroups = new ArrayList<>(); // distinct prototypes
    /**
     * Parallel to sellGroups: entry k is the summed count of every stack matched to group k.
     */
    private List<Integer> sellTotals = new ArrayList<>();   // full-inventory totals

    /**
     * One top-level tab: its label, the view it stands for, and the AuctionFeature call that opens
     * that view.
     */
    @Environment(EnvType.CLIENT)
    private record Tab(String label, AuctionFeature.View view, Runnable open) {}
    /**
     * Drawn left to right in list order by renderTabs.
     */
    private final List<Tab> tabs = new ArrayList<>();

    /**
     * A clickable card area recorded while drawing; slot is passed to AuctionFeature.clickSlot,
     * except in the sell view, where it is an index into sellGroups.
     */
    @Environment(EnvType.CLIENT)
    private record Hit(int x0, int y0, int x1, int y1, int slot) {}
    /**
     * Rebuilt each frame; only a card under the mouse at draw time is added, and cards do not
     * overlap, so it holds at most one entry.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * A clickable rectangle and the action run when the left button is pressed inside it.
     */
    @Environment(EnvType.CLIENT)
    private record Btn(int x0, int y0, int x1, int y1, Runnable action) {}

    /**
     * Callback for gridLoop, given the item index, the cell's left and right x and its top y.
     */
    @Environment(EnvType.CLIENT)
    private interface CellDraw { void cell(int i, int x0, int x1, int y); }
    /**
     * Cleared and refilled on each render, so clicks act on the buttons as they were last drawn.
     */
    private final List<Btn> buttons = new ArrayList<>();

    /**
     * Stack under the mouse during this frame, or empty; it is drawn at the cursor after
     * everything else.
     */
    private class_1799 hoverStack = class_1799.field_8037;

    public AuctionScreen() {
        super(class_2561.method_43470("Auction House"));
    }

    /**
     * Called when the cached auction data changes; clamps the scroll so a shorter list does not
     * stay scrolled past its end. The clamp is skipped while field_22787 is null.
     */
    public void onDataChanged() {
        if (this.field_22787 != null) scroll = Math.min(scroll, maxScroll());
    }

    /**
     * A different view shows different content, so it starts from the top.
     */
    public void onViewChanged() {
        scroll = 0;
    }

    /**
     * Computes the layout from the current screen width and height, builds the tab list, and adds
     * the search and price fields to the screen.
     */
    @Override
    protected void method_25426() {
        left = MARGIN;
        right = this.field_22789 - MARGIN;
        barRowY = 32;
        listTop = barRowY + 42;  // tab row (18) + control row (16) + gap
        listBottom = this.field_22790 - MARGIN;

        // Cleared first so running this method again does not add each tab twice.
        tabs.clear();
        tabs.add(new Tab("Browse", AuctionFeature.View.BROWSE, AuctionFeature::browse));
        tabs.add(new Tab("Sell", AuctionFeature.View.SELL, AuctionFeature::openSell));
        tabs.add(new Tab("Your listings", AuctionFeature.View.YOUR_LISTINGS, AuctionFeature::yourListings));
        tabs.add(new Tab("Purchased", AuctionFeature.View.PURCHASED, AuctionFeature::purchased));
        tabs.add(new Tab("Expired", AuctionFeature.View.EXPIRED, AuctionFeature::expired));
        tabs.add(new Tab("History", AuctionFeature.View.HISTORY, AuctionFeature::salesHistory));

        // search box, top-right of the tab row
        searchBox = new class_342(field_22793, right - 200, 8, 200, 16, class_2561.method_43470("Search"));
        searchBox.method_47404(class_2561.method_43470("Search name / seller / lore…"));
        searchBox.method_1880(64);
        // Starts with the search text AuctionFeature last used, so the query carries over.
        searchBox.method_1852(AuctionFeature.currentSearch());
        method_37063(searchBox);

        // price field (sell view), positioned at draw time
        priceBox = new class_342(field_22793, 0, 0, 90, 16, class_2561.method_43470("Price"));
        priceBox.method_47404(class_2561.method_43470("price $"));
        priceBox.method_1880(12);
        // Only digits can be entered, so the text is either empty or a plain number for tryLong;
        // at most 12 digits always fit in a long.
        priceBox.method_1890(s -> s.matches("[0-9]*"));
        // Starts off; renderSell switches it on only while an item is selected, and the other
        // views switch it off every frame.
        priceBox.method_1862(false);
        method_37063(priceBox);

        // The screen size may have changed, so the kept scroll offset is clamped to the new limit.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private AuctionFeature.View view() { return AuctionFeature.view(); }

    /**
     * Number of grid rows for the current view: item count divided by columns, rounded up, e.g. 7
     * items in 3 columns give (7 + 2) / 3 = 3 rows. Views not listed by name (your listings,
     * purchased, expired) count retrievables.
     */
    private int rowsCount() {
        int items = switch (view()) {
            case BROWSE -> AuctionFeature.listings().size();
            case HISTORY -> AuctionFeature.history().size();
            case SELL -> sellItemCount();
            case CATEGORIES -> AuctionFeature.categories().size();
            default -> AuctionFeature.retrievables().size();
        };
        int cols = cols();
        return (items + cols - 1) / cols;
    }

    /**
     * Largest useful scroll: total grid height minus the visible height, never below 0. With
     * listTop 74 and listBottom 224 the area is 150, so 10 rows of 34 allow 340 - 150 = 190
     * pixels. An open sell panel takes 46 pixels from the area.
     */
    private int maxScroll() {
        int area = listBottom - listTop;
        if (view() == AuctionFeature.View.SELL && !sellProto.method_7960()) area -= 46;
        return Math.max(0, rowsCount() * ROW - area);
    }

    /** 3/2/1 columns for compact/cards/list. */
    private int cols() {
        return switch (ModConfig.get().auctionViewMode) {
            case 1 -> 3;
            case 2 -> 1;
            default -> 2;
        };
    }

    /**
     * Label for the view-mode toggle; uses the same mode numbers as cols(), with any other value
     * falling back to Cards.
     */
    private String viewModeName() {
        return switch (ModConfig.get().auctionViewMode) {
            case 1 -> "Compact";
            case 2 -> "List";
            default -> "Cards";
        };
    }

    /**
     * Steps through modes 0, 1, 2 and back to 0, saves the config at once, and re-clamps the
     * scroll since the row count follows the column count.
     */
    private void cycleViewMode() {
        ModConfig c = ModConfig.get();
        c.auctionViewMode = (c.auctionViewMode + 1) % 3;
        AutoConfig.getConfigHolder(ModConfig.class).save();
        scroll = Math.min(scroll, maxScroll());
    }

    /**
     * Counts distinct sellable groups by the same rules renderSell uses for sellGroups (non-empty,
     * not a backpack, matched with method_31577), so rowsCount and maxScroll agree with the drawn
     * sell grid.
     */
    private int sellItemCount() {
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return 0;
        List<class_1799> seen = new ArrayList<>();
        for (int i = 0; i < 36; i++) {
            class_1799 st = this.field_22787.field_1724.method_31548().method_5438(i);
            if (st.method_7960()) continue;
            if (isBackpack(st)) continue;
            boolean dup = false;
            for (class_1799 s : seen) if (class_1799.method_31577(s, st)) { dup = true; break; }
            if (!dup) seen.add(st);
        }
        return seen.size();
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25420(g, mouseX, mouseY, delta);
        // An opaque full-screen fill covers whatever the base background drew.
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);

        // These are rebuilt while drawing below; the click handler reads them until the next
        // frame.
        buttons.clear();
        hits.clear();
        hoverStack = class_1799.field_8037;

        // title
        g.method_51439(field_22793, class_2561.method_43470("Auction House").method_27692(class_124.field_1065),
                left, 12, 0xFFFFD24D, true);

        // Switched on only in browse and categories, the views the search applies to.
        searchBox.method_1862(view() == AuctionFeature.View.BROWSE || view() == AuctionFeature.View.CATEGORIES);
        renderTabs(g, mouseX, mouseY);
        renderControlRow(g, mouseX, mouseY);

        // The sell view manages its own bounds because its grid stops above the bottom panel; the
        // other views draw into the fixed list area between the two calls around the switch.
        if (view() == AuctionFeature.View.SELL) {
            renderSell(g, mouseX, mouseY);
        } else {
            priceBox.method_1862(false);
            g.method_44379(left, listTop, right, listBottom);
            switch (view()) {
                case BROWSE -> renderListings(g, mouseX, mouseY);
                case CATEGORIES -> renderCategories(g, mouseX, mouseY);
                case HISTORY -> renderHistory(g, mouseX, mouseY);
                default -> renderRetrievables(g, mouseX, mouseY);
            }
            g.method_44380();
        }

        // The base render runs after the custom drawing, so what it draws lies above the cards.
        super.method_25394(g, mouseX, mouseY, delta);

        // Drawn last so the hovered stack appears above the fields and cards.
        if (!hoverStack.method_7960()) g.method_51446(field_22793, hoverStack, mouseX, mouseY);
    }

    /** Underlined top-level tabs. */
    private void renderTabs(class_332 g, int mouseX, int mouseY) {
        int x = left, y = barRowY;
        // The categories view belongs under Browse, so the Browse tab stays highlighted there.
        AuctionFeature.View active = view() == AuctionFeature.View.CATEGORIES
                ? AuctionFeature.View.BROWSE : view();
        for (Tab t : tabs) {
            boolean sel = t.view() == active;
            int w = field_22793.method_1727(t.label()) + 16;
            boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + 18;
            g.method_25294(x, y, x + w, y + 18, sel ? 0xFF26262F : (hover ? 0xFF1C1C24 : 0x33000000));
            if (sel) g.method_25294(x, y + 16, x + w, y + 18, 0xFFFFD24D);
            g.method_51433(field_22793, t.label(), x + 8, y + 5,
                    sel ? 0xFFFFD24D : (hover ? 0xFFE8E8EE : 0xFF8A8A98), true);
            // Clicking the active tab does nothing; in the categories view that includes the
            // Browse tab.
            buttons.add(new Btn(x, y, x + w, y + 18, () -> { if (t.view() != active) t.open().run(); }));
            // Each tab is its label width plus 16 wide, with 2 pixels between tabs.
            x += w + 2;
        }
        g.method_25294(left, y + 18, right, y + 19, 0xFF2A2A34);
    }

    /** Row under the tabs: view-mode toggle, sub-nav and pager. */
    private void renderControlRow(class_332 g, int mouseX, int mouseY) {
        // Sits 22 pixels below the tab row: 18 for the tabs plus a 4-pixel gap.
        int y = barRowY + 22;
        int x = left;

        // view-mode toggle
        x += pillBtn(g, x, y, "\u229e " + viewModeName(), mouseX, mouseY, this::cycleViewMode) + 6;

        // Left-side buttons advance x by their width plus 6; each view adds only the controls its
        // data supports.
        switch (view()) {
            case BROWSE -> {
                if (AuctionFeature.hasCategories())
                    x += pillBtn(g, x, y, "\u2261 Categories", mouseX, mouseY, AuctionFeature::openCategories) + 6;
                if (notBlank(AuctionFeature.sortType()))
                    x += pillBtn(g, x, y, "Sort: " + AuctionFeature.sortType(), mouseX, mouseY,
                            AuctionFeature::cycleSort) + 6;
                if (notBlank(AuctionFeature.currentSearch()))
                    x += pillBtn(g, x, y, "\u2715 \"" + AuctionFeature.currentSearch() + "\"", mouseX, mouseY,
                            () -> AuctionFeature.search("")) + 6;
                // pager on the right
                int px = right;
                // Pager laid out from the right edge: Next sits flush right with Prev to its left,
                // or Prev sits flush right when there is no next page.
                if (AuctionFeature.hasNextPage()) {
                    int w = pillBtn(g, px - field_22793.method_1727("Next ›") - 16, y, "Next ›",
                            mouseX, mouseY, AuctionFeature::nextPage);
                    px -= w + 6;
                }
                if (AuctionFeature.hasPrevPage()) {
                    // Width computed ahead with the same formula pillBtn uses, so Prev can be
                    // placed by its right edge.
                    int w = field_22793.method_1727("‹ Prev") + 16;
                    pillBtn(g, px - w, y, "‹ Prev", mouseX, mouseY, AuctionFeature::prevPage);
                }
            }
            case CATEGORIES -> pillBtn(g, x, y, "\u2261 All items", mouseX, mouseY, AuctionFeature::allItems);
            case HISTORY -> {
                if (notBlank(AuctionFeature.sortType()))
                    pillBtn(g, x, y, "Sort: " + AuctionFeature.sortType(), mouseX, mouseY, AuctionFeature::cycleSort);
            }
            case SELL -> g.method_51433(field_22793, "Pick an item, set a price, click Sell.",
                    x, y + 4, 0xFF8A8E9A, false);
            default -> {
                // retrievable tabs: optional bulk claim
                if (AuctionFeature.hasRetrieveAll())
                    pillBtn(g, x, y, "\u2913 Retrieve all", mouseX, mouseY, AuctionFeature::retrieveAll);
            }
        }
    }

    private static boolean notBlank(String s) { return s != null && !s.isBlank(); }

    /** Small bordered button; returns its width. */
    private int pillBtn(class_332 g, int x, int y, String label, int mouseX, int mouseY, Runnable action) {
        // Width is the label width plus 8 pixels of padding on each side; height is fixed at 16.
        // The button is registered for clicks as it is drawn.
        int w = field_22793.method_1727(label) + 16, h = 16;
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        g.method_25294(x, y, x + w, y + h, hover ? 0xFF2A2A34 : 0xFF1B1B24);
        box(g, x, y, x + w, y + h, 0xFF33333E);
        g.method_51433(field_22793, label, x + 8, y + 4, hover ? 0xFFE8E8EE : 0xFFB8BCC8, false);
        buttons.add(new Btn(x, y, x + w, y + h, action));
        return w;
    }

    // ---- browse: live listing cards ----

    private void renderListings(class_332 g, int mouseX, int mouseY) {
        var list = AuctionFeature.listings();
        if (list.isEmpty()) { empty(g, "No listings here."); return; }
        // Seconds since AuctionFeature last read the data, so countdowns keep ticking between
        // refreshes.
        long elapsed = (System.currentTimeMillis() - AuctionFeature.readMs()) / 1000;

        // gridLoop only calls this for visible cells, so hits and hoverStack come from cards on
        // screen.
        gridLoop(list.size(), (i, x0, x1, y) -> {
            var l = list.get(i);
            int y1 = y + ROW - 4;
            boolean hover = card(g, x0, x1, y, y1, mouseX, mouseY, rarityColor(l.rarity()));
            g.method_51427(l.icon(), x0 + 8, y + 7);
            int tx = x0 + 30;
            // Name and seller text leave 70 pixels on the right for the price and the buy/yours
            // label.
            g.method_51433(field_22793, trim(l.name(), x1 - tx - 70), tx, y + 6, rarityColor(l.rarity()), true);
            String meta = l.seller() + "  ·  " + liveExpire(l.expire(), elapsed);
            g.method_51433(field_22793, trim(meta, x1 - tx - 70), tx, y + 18, 0xFF9AA0AC, false);
            String price = fmt(l.price()) + "$";
            g.method_51433(field_22793, price, x1 - 10 - field_22793.method_1727(price), y + 6, 0xFFFFD24D, true);
            g.method_51433(field_22793, l.own() ? "yours" : "buy",
                    x1 - 10 - field_22793.method_1727(l.own() ? "yours" : "buy"), y + 18,
                    l.own() ? 0xFFE0A060 : 0xFF5FBF6A, false);
            // The listing's own slot is stored, so a click passes it straight to
            // AuctionFeature.clickSlot.
            if (hover) { hits.add(new Hit(x0, y, x1, y1, l.slot())); hoverStack = l.icon(); }
        });
    }

    // ---- categories grid ----

    private void renderCategories(class_332 g, int mouseX, int mouseY) {
        var list = AuctionFeature.categories();
        if (list.isEmpty()) { empty(g, "No categories."); return; }
        gridLoop(list.size(), (i, x0, x1, y) -> {
            var c = list.get(i);
            int y1 = y + ROW - 4;
            // Categories with no items get a grey accent and dim text and add no hit, so they
            // cannot be clicked.
            boolean hover = card(g, x0, x1, y, y1, mouseX, mouseY, c.count() > 0 ? 0xFF5DB0E8 : 0xFF33333E);
            g.method_51427(c.icon(), x0 + 8, y + 7);
            int tx = x0 + 30;
            g.method_51433(field_22793, trim(titleCase(c.name()), x1 - tx - 10), tx, y + 6,
                    c.count() > 0 ? 0xFFE8E8EE : 0xFF8A8A98, true);
            String cnt = c.count() + " item" + (c.count() == 1 ? "" : "s");
            g.method_51433(field_22793, cnt, tx, y + 18, 0xFF9AA0AC, false);
            if (hover && c.count() > 0) hits.add(new Hit(x0, y, x1, y1, c.slot()));
        });
    }

    // ---- retrievables: your listings / purchased / expired ----

    private void renderRetrievables(class_332 g, int mouseX, int mouseY) {
        var list = AuctionFeature.retrievables();
        // One drawer serves all three retrievable tabs; only the empty message depends on which
        // one is open.
        if (list.isEmpty()) {
            String msg = view() == AuctionFeature.View.YOUR_LISTINGS ? "You have nothing listed."
                    : view() == AuctionFeature.View.PURCHASED ? "No purchased items to collect."
                    : "No expired items.";
            empty(g, msg);
            return;
        }
        long elapsed = (System.currentTimeMillis() - AuctionFeature.readMs()) / 1000;

        gridLoop(list.size(), (i, x0, x1, y) -> {
            var r = list.get(i);
            int y1 = y + ROW - 4;
            boolean hover = card(g, x0, x1, y, y1, mouseX, mouseY, 0xFF5FBF6A);
            g.method_51427(r.icon(), x0 + 8, y + 7);
            int tx = x0 + 30;
            g.method_51433(field_22793, trim(r.name(), x1 - tx - 10), tx, y + 6, 0xFFE8E8EE, true);
            g.method_51433(field_22793, liveExpire(r.expire(), elapsed) + "  ·  click to retrieve",
                    tx, y + 18, 0xFF9AA0AC, false);
            if (hover) { hits.add(new Hit(x0, y, x1, y1, r.slot())); hoverStack = r.icon(); }
        });
    }

    // ---- history ----

    private void renderHistory(class_332 g, int mouseX, int mouseY) {
        var list = AuctionFeature.history();
        if (list.isEmpty()) { empty(g, "No sales yet."); return; }
        gridLoop(list.size(), (i, x0, x1, y) -> {
            var s = list.get(i);
            int y1 = y + ROW - 4;
            // History cards record no hit, so they show the hovered item but do nothing when
            // clicked.
            if (card(g, x0, x1, y, y1, mouseX, mouseY, rarityColor(s.rarity()))) hoverStack = s.icon();
            g.method_51427(s.icon(), x0 + 8, y + 7);
            int tx = x0 + 30;
            g.method_51433(field_22793, trim(s.name(), x1 - tx - 70), tx, y + 6, rarityColor(s.rarity()), true);
            g.method_51433(field_22793, trim("sold to " + s.buyer(), x1 - tx - 70), tx, y + 18, 0xFF9AA0AC, false);
            String price = fmt(s.price()) + "$";
            g.method_51433(field_22793, price, x1 - 10 - field_22793.method_1727(price), y + 6, 0xFFFFD24D, true);
            // The date is cut to 90 pixels and right-aligned under the price.
            g.method_51433(field_22793, trim(s.date(), 90), x1 - 10 - field_22793.method_1727(trim(s.date(), 90)),
                    y + 18, 0xFF6A6A78, false);
        });
    }

    // ---- sell inventory grid + bottom panel ----

    private void renderSell(class_332 g, int mouseX, int mouseY) {
        if (this.field_22787 == null || this.field_22787.field_1724 == null) return;
        class_1661 inv = this.field_22787.field_1724.method_31548();

        // rebuild sellable prototypes: merged inventory only (hotbar + main 0..35)
        sellGroups = new ArrayList<>();
        // Rebuilt from the inventory every frame so the grid and totals follow changes to the
        // inventory as they happen.
        sellTotals = new ArrayList<>();
        for (int i = 0; i < 36; i++) {
            class_1799 st = inv.method_5438(i);
            if (st.method_7960() || isBackpack(st)) continue;
            // Linear search for a group matching this stack; a match adds its count, otherwise the
            // stack starts a new group. E.g. stacks of 64, 64 and 12 of one item give one group
            // with total 140.
            int gi = -1;
            for (int k = 0; k < sellGroups.size(); k++)
                if (class_1799.method_31577(sellGroups.get(k), st)) { gi = k; break; }
            if (gi >= 0) sellTotals.set(gi, sellTotals.get(gi) + st.method_7947());
            else { sellGroups.add(st); sellTotals.add(st.method_7947()); }
        }
        // resolve: is the selection still present? pull its total if so
        int selTotal = 0, selIdx = -1;
        // When the selected item is no longer in the inventory the selection is cleared, which
        // hides the panel; otherwise its merged total sets the amount limits.
        if (!sellProto.method_7960()) {
            for (int k = 0; k < sellGroups.size(); k++)
                if (class_1799.method_31577(sellGroups.get(k), sellProto)) { selIdx = k; break; }
            if (selIdx < 0) { sellProto = class_1799.field_8037; } else { selTotal = sellTotals.get(selIdx); }
        }
        boolean panel = !sellProto.method_7960();
        // The grid gives up 46 pixels to the panel, which itself starts 42 pixels above
        // listBottom.
        int gridBottom = panel ? listBottom - 46 : listBottom;
        priceBox.method_1862(panel);

        // Checked after the price field's state is set, so that state is still updated when the
        // inventory is empty.
        if (sellGroups.isEmpty()) { empty(g, "Nothing sellable in your inventory."); return; }

        // grid of distinct merged items
        g.method_44379(left, listTop, right, gridBottom);
        int c = cols();
        // Column width shares the full width minus 8-pixel gaps. E.g. with right - left = 368 and
        // 3 columns, (368 - 16) / 3 = 117, and column 2 starts at 16 + 2 * 125 = 266.
        int colW = (right - left - 8 * (c - 1)) / c;
        for (int idx = 0; idx < sellGroups.size(); idx++) {
            class_1799 st = sellGroups.get(idx);
            int total = sellTotals.get(idx);
            int col = idx % c, row = idx / c;
            int x0 = left + col * (colW + 8), x1 = x0 + colW;
            int y = listTop - scroll + row * ROW;
            int y1 = y + ROW - 4;
            // Skips cards wholly above listTop or starting at or below the grid bottom.
            if (y + ROW <= listTop || y >= gridBottom) continue;
            // Only the visible part of the card counts for hover, so a half-hidden card does not
            // react under the panel or the tab rows.
            boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= Math.max(y, listTop) && mouseY < Math.min(y1, gridBottom);
            boolean sel = (idx == selIdx);
            g.method_25294(x0, y, x1, y1, sel ? 0xFF223226 : (hover ? 0xFF1B1B24 : 0xFF16161E));
            box(g, x0, y, x1, y1, sel ? 0xFF5FBF6A : 0xFF2C2C36);
            g.method_51427(st, x0 + 8, y + 7);
            int tx = x0 + 30;
            // Name shown without § codes, followed by the merged count when more than one item is
            // held.
            String nm = noCodes(st.method_7964().getString()) + (total > 1 ? "  ×" + total : "");
            g.method_51433(field_22793, trim(nm, x1 - tx - 8), tx, y + 9, 0xFFE8E8EE, true);
            // Records the group index rather than an inventory slot; the click handler reads it as
            // an index into sellGroups.
            if (hover) { hits.add(new Hit(x0, y, x1, y1, idx)); hoverStack = st; }
        }
        g.method_44380();

        if (panel) renderSellPanel(g, sellProto, selTotal, mouseX, mouseY);
    }

    /** Bottom panel: preview, amount (scroll/All), price field and Sell button. */
    private void renderSellPanel(class_332 g, class_1799 st, int total, int mouseX, int mouseY) {
        // The panel spans the last 42 pixels of the list area; the scroll handler uses the same
        // listBottom - 42 line to decide when the wheel changes the amount.
        int py = listBottom - 42;
        g.method_25294(left, py, right, listBottom, 0xF01A1A22);
        box(g, left, py, right, listBottom, 0xFF3A3A46);

        g.method_51427(st, left + 8, py + 13);
        int tx = left + 30;
        g.method_51433(field_22793, noCodes(st.method_7964().getString()), tx, py + 7, 0xFFEEF0F4, true);
        g.method_51433(field_22793, "Market avg: soon", tx, py + 21, 0xFF6A6A78, false);

        // One listing carries at most one stack (64 at most), even when the merged total is larger.
        // The amount is clamped again each frame, because the total can shrink between frames.
        int maxAmt = Math.min(Math.min(64, st.method_7914()), total);
        sellAmount = Math.max(1, Math.min(sellAmount, maxAmt));
        int ax = left + 200, ay = py + 12;
        String amt = "Qty " + sellAmount + " / " + maxAmt;
        g.method_51433(field_22793, amt, ax, ay + 4, 0xFFE8E8EE, false);
        ax += field_22793.method_1727(amt) + 8;
        // The lambda captures this frame's maxAmt, the most one listing may carry.
        ax += smallBtn(g, ax, ay, "All", mouseX, mouseY, () -> sellAmount = maxAmt) + 6;
        g.method_51433(field_22793, "scroll to change", ax, ay + 4, 0xFF6A6A78, false);
        ax += field_22793.method_1727("scroll to change") + 10;

        // price field
        priceBox.method_46421(ax);
        priceBox.method_46419(py + 12);
        priceBox.method_25358(70);
        ax += 76;

        // sell: client-side min 10$ + available-amount check (minus moves already queued)
        long price = tryLong(priceBox.method_1882());
        // Items already queued for sale are subtracted, e.g. a total of 40 with 16 pending leaves
        // 24, so an amount of 30 fails amtOk.
        int pending = AuctionFeature.pendingFor(st);
        int avail = Math.max(0, total - pending);
        boolean priceOk = price >= 10;
        boolean amtOk = avail > 0 && sellAmount <= avail;
        boolean ok = priceOk && amtOk;
        int bw = field_22793.method_1727("Sell") + 18;
        boolean hover = mouseX >= ax && mouseX < ax + bw && mouseY >= py + 12 && mouseY < py + 28;
        // Grey when the price is missing or under 10, red when the price is fine but the amount
        // exceeds what is left, green when both checks pass.
        int bg = !priceOk ? 0xFF2A2A34
                : (!amtOk ? (hover ? 0xFF5A2A2A : 0xFF3A2020)
                          : (hover ? 0xFF2A5A30 : 0xFF1F3A24));
        g.method_25294(ax, py + 12, ax + bw, py + 28, bg);
        g.method_51433(field_22793, "Sell", ax + 9, py + 16,
                ok ? 0xFF9FFF9F : (priceOk ? 0xFFE88A8A : 0xFF6A6A78), false);
        // The button is clickable in every state; doSell repeats the checks and does nothing when
        // they fail.
        buttons.add(new Btn(ax, py + 12, ax + bw, py + 28, this::doSell));
        int hx = ax + bw + 8;
        // Hint to the right: the minimum price when a typed price is under 10, otherwise the
        // queued count and what remains, otherwise the available count.
        if (!priceOk && !priceBox.method_1882().isEmpty())
            g.method_51433(field_22793, "min 10$", hx, py + 16, 0xFFE88A8A, false);
        else if (pending > 0)
            g.method_51433(field_22793, "queued " + pending + " · " + avail + " left", hx, py + 16, 0xFF8FD0A0, false);
        else
            g.method_51433(field_22793, avail + " available", hx, py + 16, 0xFF6A6A78, false);
    }

    /**
     * Queues a sale of the selected item at the typed price and amount. It counts matching stacks
     * across the 36 slots itself and subtracts pending sales, then returns silently when nothing
     * is selected, the price is under 10, or too few items are left.
     */
    private void doSell() {
        if (sellProto.method_7960() || this.field_22787 == null || this.field_22787.field_1724 == null) return;
        long price = tryLong(priceBox.method_1882());
        if (price < 10) return;
        // recompute available count live so pending moves are honored
        int total = 0;
        for (int i = 0; i < 36; i++) {
            class_1799 st = this.field_22787.field_1724.method_31548().method_5438(i);
            if (class_1799.method_31577(st, sellProto)) total += st.method_7947();
        }
        int avail = total - AuctionFeature.pendingFor(sellProto);
        if (avail <= 0 || sellAmount > avail) return;
        AuctionFeature.queueSell(sellProto, price, sellAmount);
    }

    /** Backpacks are excluded from selling. */
    private static boolean isBackpack(class_1799 st) {
        // Matches on the display name text, case-sensitive, so any item whose name contains that
        // word is left out of the sell groups.
        return st.method_7964().getString().contains("Backpack");
    }

    /**
     * Returns -1 for text that is not a number, including an empty field, and -1 fails every check
     * that needs a price of at least 10.
     */
    private static long tryLong(String s) {
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return -1; }
    }

    private int smallBtn(class_332 g, int x, int y, String label, int mouseX, int mouseY, Runnable action) {
        // At least 16 pixels wide, with the label centred inside.
        int w = Math.max(16, field_22793.method_1727(label) + 10), h = 16;
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        g.method_25294(x, y, x + w, y + h, hover ? 0xFF2A2A34 : 0xFF1B1B24);
        box(g, x, y, x + w, y + h, 0xFF33333E);
        g.method_51433(field_22793, label, x + (w - field_22793.method_1727(label)) / 2, y + 4, 0xFFB8BCC8, false);
        buttons.add(new Btn(x, y, x + w, y + h, action));
        return w;
    }

    /**
     * Removes each § together with the character after it; null gives an empty string.
     */
    private static String noCodes(String s) { return s == null ? "" : s.replaceAll("§.", ""); }

    // ---- shared drawing helpers ----

    /** Iterate the (cols x rows) grid; cell bounds passed, off-screen cells skipped. */
    private void gridLoop(int count, CellDraw cell) {
        // Same column math as the sell grid; cells fill row by row, e.g. with 2 columns item 5
        // lands in row 2, column 1.
        int c = cols();
        int colW = (right - left - 8 * (c - 1)) / c;
        for (int i = 0; i < count; i++) {
            int col = i % c, row = i / c;
            int x0 = left + col * (colW + 8);
            int y = listTop - scroll + row * ROW;
            // Cells wholly outside the list area are not drawn at all.
            if (y + ROW <= listTop || y >= listBottom) continue;
            cell.cell(i, x0, x0 + colW, y);
        }
    }

    /** Dark card + border + left accent strip; returns hover state. */
    private boolean card(class_332 g, int x0, int x1, int y, int y1, int mouseX, int mouseY, int accent) {
        // Only the part of the card inside the list area counts, so a card scrolled partly under
        // the tab rows does not react there.
        boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= Math.max(y, listTop) && mouseY < Math.min(y1, listBottom);
        g.method_25294(x0, y, x1, y1, hover ? 0xFF1B1B24 : 0xFF16161E);
        box(g, x0, y, x1, y1, 0xFF2C2C36);
        g.method_25294(x0, y, x0 + 3, y1, accent);
        return hover;
    }

    /**
     * Outline made of four one-pixel strips just inside the given bounds.
     */
    private void box(class_332 g, int x0, int y0, int x1, int y1, int c) {
        g.method_25294(x0, y0, x1, y0 + 1, c);
        g.method_25294(x0, y1 - 1, x1, y1, c);
        g.method_25294(x0, y0, x0 + 1, y1, c);
        g.method_25294(x1 - 1, y0, x1, y1, c);
    }

    private void empty(class_332 g, String msg) {
        // Centred horizontally, 40 pixels below the top of the list.
        g.method_51433(field_22793, msg,
                left + (right - left - field_22793.method_1727(msg)) / 2, listTop + 40, 0xFFAEB4C2, true);
    }

    /** Accent color per item rarity. */
    private static int rarityColor(String r) {
        // Matching ignores case; null and unknown names get the same neutral color.
        if (r == null) return 0xFFCDD3DF;
        return switch (r.toUpperCase(Locale.ROOT)) {
            case "UNCOMMON" -> 0xFF5FBF6A;
            case "RARE" -> 0xFF5DB0E8;
            case "EPIC" -> 0xFFC98BD8;
            case "LEGENDARY" -> 0xFFE0A030;
            case "MYTHIC" -> 0xFFE25B6A;
            case "QUEST" -> 0xFFFFD24D;
            default -> 0xFFCDD3DF;
        };
    }

    /** Live expiry countdown from the cached expiry text minus elapsed seconds. */
    private static String liveExpire(String raw, long elapsedSecs) {
        // When AuctionFeature gives a negative result for the text, the raw text is shown
        // unchanged. Otherwise elapsed time is subtracted, floored at 0, and shown in two units,
        // e.g. base 90061 with 61 elapsed leaves 90000 seconds, shown as "1d 1h".
        long base = AuctionFeature.expireSeconds(raw);
        if (base < 0) return raw;
        long rem = Math.max(0, base - elapsedSecs);
        if (rem >= 86400) return (rem / 86400) + "d " + ((rem % 86400) / 3600) + "h";
        if (rem >= 3600) return (rem / 3600) + "h " + ((rem % 3600) / 60) + "m";
        if (rem >= 60) return (rem / 60) + "m " + (rem % 60) + "s";
        return rem + "s";
    }

    /**
     * Lowers everything, then capitalises the first letter and each letter right after a space,
     * e.g. "BUILDING BLOCKS" becomes "Building Blocks" while "A-B" becomes "A-b".
     */
    private static String titleCase(String s) {
        if (s == null || s.isBlank()) return "";
        String lower = s.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        boolean up = true;
        for (char c : lower.toCharArray()) {
            sb.append(up && Character.isLetter(c) ? Character.toUpperCase(c) : c);
            up = (c == ' ');
        }
        return sb.toString();
    }

    /**
     * Drops one trailing character at a time until the text plus "..." fits within maxW pixels,
     * always keeping at least one character.
     */
    private String trim(String s, int maxW) {
        if (s == null) return "";
        if (field_22793.method_1727(s) <= maxW) return s;
        while (s.length() > 1 && field_22793.method_1727(s + "...") > maxW) s = s.substring(0, s.length() - 1);
        return s + "...";
    }

    /**
     * Groups thousands with commas, e.g. 1234567 becomes "1,234,567"; negative values show "?".
     */
    private static String fmt(long n) { return n < 0 ? "?" : String.format(Locale.ROOT, "%,d", n); }

    // ---- input ----

    @Override
    public boolean method_25404(int key, int scancode, int mods) {
        // Key codes 257 and 335 submit the search text when method_25370 is true for the search
        // box, or call doSell when it is true for the price field; other keys go to the base
        // handler.
        if (searchBox.method_25370() && (key == 257 || key == 335)) {
            AuctionFeature.search(searchBox.method_1882());
            return true;
        }
        if (priceBox.method_25370() && (key == 257 || key == 335)) { doSell(); return true; }
        return super.method_25404(key, scancode, mods);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The base handler runs first; when it consumes the click, no button or card acts on it.
        if (super.method_25402(mx, my, button)) return true;
        // Only button 0 triggers buttons and cards.
        if (button != 0) return false;
        for (Btn b : buttons) {
            if (mx >= b.x0() && mx < b.x1() && my >= b.y0() && my < b.y1()) {
                b.action().run();
                return true;
            }
        }
        // Cards are only clickable inside the list area, so a card scrolled under the tab rows
        // cannot be hit there.
        if (my < listTop || my >= listBottom) return false;
        for (Hit h : hits) {
            if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) {
                // In the sell view a card click selects that group instead of calling
                // AuctionFeature: the amount defaults to the whole total capped at 64, the price
                // field gets focus, and an empty price is prefilled with the minimum of 10.
                if (view() == AuctionFeature.View.SELL) {
                    int idx = h.slot();
                    if (idx >= 0 && idx < sellGroups.size()) {
                        sellProto = sellGroups.get(idx).method_7972();
                        // default to the whole amount, capped at 64
                        int t = (idx < sellTotals.size() ? sellTotals.get(idx) : 1);
                        sellAmount = Math.min(64, t);
                        method_25395(priceBox);
                        priceBox.method_25365(true);
                        if (priceBox.method_1882().isEmpty()) priceBox.method_1852(String.valueOf(10));
                    }
                } else {
                    AuctionFeature.clickSlot(h.slot());
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // In sell view with a selection, scrolling over the panel changes the amount instead.
        if (view() == AuctionFeature.View.SELL && !sellProto.method_7960() && my >= listBottom - 42) {
            // One notch changes the amount by one in the direction of dy, between 1 and 64; the
            // panel clamps it to the real limit on the next frame.
            sellAmount = Math.max(1, Math.min(64, sellAmount + (int) Math.signum(dy)));
            return true;
        }
        if (my >= listTop && my < listBottom) {
            // One notch scrolls one full row: a dy of 1 moves the list up by 34 pixels, clamped to
            // 0..maxScroll().
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (dy * ROW)));
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    /** The game is not paused while this screen is open. */
    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // AuctionFeature is told before the base close runs.
        AuctionFeature.onScreenClosed();
        super.method_25419();
    }
}
