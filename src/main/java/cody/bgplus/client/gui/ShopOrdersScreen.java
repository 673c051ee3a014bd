/*
 * Shows the player's community shop and its buy orders, fetched through CommunityClient and
 * applied by load. Each loaded frame rebuilds parallel lists of button rectangles and actions
 * while drawing the order rows, the blocked-user strip and the delete button; the click handler
 * runs the first action whose rectangle holds the pointer. Every action passes the current
 * ModConfig to a CommunityClient call whose callback reloads the data, except deleting, which
 * posts a chat notice and closes. Until data arrives only a loading line is drawn and no buttons
 * are registered.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * In-game manager for the runes on your shop: see who wants what, mark a buy order sold once handed
 * over, un-hold it, or block a troll.
 */
@Environment(EnvType.CLIENT)
public class ShopOrdersScreen extends class_437 {
    /**
     * Screen to return to on close; null falls back to the base close.
     */
    private final class_437 parent;

    /**
     * False from the start of each load until its callback applies the result; meanwhile drawing
     * stops after the title and registers no buttons.
     */
    private boolean loaded = false;
    private boolean hasShop = false;
    /**
     * The shop code is sent with every row and blocked-user action.
     */
    private String code = "", title = "";
    private int runeCount = 0;
    private List<CommunityClient.ShopOrder> orders = new ArrayList<>();
    private List<String> blocked = new ArrayList<>();

    /**
     * maxScroll is computed while drawing the list, so the wheel handler uses last frame's value;
     * it stays 0 until a list has been drawn.
     */
    private int scroll = 0, maxScroll = 0;
    /**
     * Two-step delete: the first click sets this, the second calls deleteShop, and every completed
     * load clears it.
     */
    private boolean confirmDelete = false;

    /**
     * Parallel to btnActions: the rectangle at index i triggers the action at index i, and both
     * lists are cleared at the start of each frame.
     */
    private final List<int[]> btnRects = new ArrayList<>();   // x0,y0,x1,y1
    private final List<Runnable> btnActions = new ArrayList<>();
    private int listTop, listBottom;
    /**
     * Count of leading entries in btnRects that belong to list rows; footer buttons are registered
     * after them.
     */
    private int listBtnCount = 0;

    private static final int VEIL = 0xFF0A0A12;
    private static final int PANEL = 0xFF161C27;
    private static final int PANEL_SEL = 0xFF2A3340;
    private static final int BORDER = 0xFF2A313E;
    private static final int GOLD = 0xFFFFD76B;

    public ShopOrdersScreen(class_437 parent) {
        super(class_2561.method_43470("Shop Orders"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Fetches fresh data each time method_25426 runs.
        load();
    }

    private ModConfig cfg() {
        return ModConfig.get();
    }

    private void load() {
        loaded = false;
        ModConfig c = cfg();
        // The callback assigns fields inside the task passed to execute, sets loaded after the
        // data fields, and resets confirmDelete so an armed delete does not outlive a reload.
        CommunityClient.fetchShopOrders(c.communityEndpointUrl, c.communityToken, so ->
                class_310.method_1551().execute(() -> {
                    hasShop = so.hasShop();
                    code = so.code();
                    title = so.title();
                    runeCount = so.runeCount();
                    orders = so.orders();
                    blocked = so.blocked();
                    loaded = true;
                    confirmDelete = false;
                }));
    }

    private void fulfill(String rid) {
        // Every row and block action finishes with reload, so the screen reflects the server after
        // a change; the callback's result r is not inspected.
        act(c -> CommunityClient.fulfillRune(c.communityEndpointUrl, c.communityToken, c.communityUsername, code, rid, r -> reload()));
    }

    private void release(String rid) {
        act(c -> CommunityClient.unreserveRune(c.communityEndpointUrl, c.communityToken, c.communityUsername, code, rid, r -> reload()));
    }

    private void block(String user) {
        act(c -> CommunityClient.blockShopUser(c.communityEndpointUrl, c.communityToken, c.communityUsername, code, user, r -> reload()));
    }

    private void unblock(String user) {
        act(c -> CommunityClient.unblockShopUser(c.communityEndpointUrl, c.communityToken, c.communityUsername, code, user, r -> reload()));
    }

    private void deleteShop() {
        // Instead of reloading, deletion posts a chat notice when field_1724 is non-null and then
        // closes, returning to parent when one was given.
        act(c -> CommunityClient.deleteShop(c.communityEndpointUrl, c.communityToken, c.communityUsername, r ->
                class_310.method_1551().execute(() -> {
                    if (class_310.method_1551().field_1724 != null)
                        class_310.method_1551().field_1724.method_7353(
                                class_2561.method_43470("§7[shop] Your shop was taken down."), false);
                    method_25419();
                })));
    }

    private void act(Consumer<ModConfig> a) {
        // Reads the config at call time, so each request uses the current endpoint, token and
        // username.
        a.accept(cfg());
    }

    private void reload() {
        // load is scheduled through execute rather than called directly from the request callback.
        class_310.method_1551().execute(this::load);
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // Calls the base background directly because this class's own override is empty, then
        // covers the screen with a solid fill.
        super.method_25420(g, mx, my, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, VEIL);
        // Button lists are reset before any early return, so while loading or without a shop no
        // stale row buttons stay clickable.
        btnRects.clear();
        btnActions.clear();
        listBtnCount = 0;

        g.method_51433(this.field_22793, "§6§lShop Orders", 12, 12, GOLD, false);

        if (!loaded) {
            g.method_25300(this.field_22793, "§7Loading...", this.field_22789 / 2, this.field_22790 / 2, 0xFFFFFFFF);
            return;
        }
        if (!hasShop) {
            g.method_25300(this.field_22793, "§7You don't have a shop yet.", this.field_22789 / 2, this.field_22790 / 2 - 6, 0xFFFFFFFF);
            g.method_25300(this.field_22793, "§8Open your vault and click Publish first.", this.field_22789 / 2, this.field_22790 / 2 + 6, 0xFFFFFFFF);
            footer(g, mx, my);
            return;
        }

        // sub-header: shop identity
        int reserved = (int) orders.stream().filter(o -> "reserved".equals(o.status())).count();
        // The sub-header starts just past the title's width plus 8 pixels on the same line.
        g.method_51433(this.field_22793,
                "§7Code §e" + code + (title.isBlank() ? "" : " §8· §f" + title) + " §8· §f" + runeCount + "§7 runes · §f"
                        + reserved + "§7 held · §f" + orders.size() + "§7 orders",
                12 + this.field_22793.method_1727("Shop Orders ") + 8, 13, 0xFF8B93A0, false);
        g.method_25294(10, 28, this.field_22789 - 10, 29, 0x33FFAA00);

        // The list ends 58 pixels above the bottom, leaving room for the footer drawn from
        // field_22790 - 50 down.
        int top = 36, bottom = this.field_22790 - 58;
        this.listTop = top;
        this.listBottom = bottom;
        List<Integer> heights = new ArrayList<>();
        int rowH = 22;
        int contentH = orders.size() * rowH;
        // Example: 10 orders of 22 px give 220; with a 150-px span the maximum scroll is 70, and
        // scroll is clamped into 0..70.
        maxScroll = Math.max(0, contentH - (bottom - top));
        scroll = Math.max(0, Math.min(scroll, maxScroll));

        g.method_44379(10, top, this.field_22789 - 10, bottom);
        int y = top - scroll;
        if (orders.isEmpty())
            g.method_25300(this.field_22793, "§8No buy orders yet.", this.field_22789 / 2, top + 16, 0xFFFFFFFF);
        for (CommunityClient.ShopOrder o : orders) {
            // Only rows overlapping the span are drawn and get buttons, so off-screen rows
            // register nothing.
            if (y + rowH > top && y < bottom) {
                // Any status other than "fulfilled" is treated as open and keeps its Free and Sold
                // buttons.
                boolean sold = "fulfilled".equals(o.status());
                g.method_25294(10, y, this.field_22789 - 10, y + rowH - 2, PANEL);
                g.method_25294(10, y, 13, y + rowH - 2, sold ? BORDER : GOLD);
                // The rank suffix appears only for a positive rank.
                String line = (sold ? "§8" : "§f") + o.buyer() + " §7wants §f" + o.name()
                        + (o.rank() > 0 ? " §8R" + o.rank() : "")
                        + (sold ? " §8(sold)" : "");
                g.method_51433(this.field_22793, line, 18, y + 7, 0xFFFFFFFF, false);

                // Buttons are laid right to left: btn returns its left edge and 6 pixels are
                // subtracted for the gap, so Block is rightmost, then Free, then Sold.
                int bx = this.field_22789 - 14;
                bx = btn(g, mx, my, bx, y + 3, "§cBlock", () -> block(o.buyer())) - 6;
                if (!sold) {
                    bx = btn(g, mx, my, bx, y + 3, "§7Free", () -> release(o.rid())) - 6;
                    bx = btn(g, mx, my, bx, y + 3, "§aSold", () -> fulfill(o.rid())) - 6;
                }
            }
            y += rowH;
        }
        g.method_44380();
        // Everything registered so far came from list rows; footer buttons added next fall at or
        // after this index.
        listBtnCount = btnRects.size();

        footer(g, mx, my);
        super.method_25394(g, mx, my, delta);
    }

    private void footer(class_332 g, int mx, int my) {
        int fy = this.field_22790 - 50;
        g.method_25294(10, fy - 2, this.field_22789 - 10, fy - 1, BORDER);
        if (hasShop && !blocked.isEmpty()) {
            g.method_51433(this.field_22793, "§7Blocked:", 12, fy + 1, 0xFF8B93A0, false);
            int bx = 12 + this.field_22793.method_1727("Blocked: ") + 4;
            for (String u : blocked) {
                // The chip covers the name, the unblock label and 14 pixels of padding; the area
                // from just after the name to the chip's right edge is the unblock button.
                int w = this.field_22793.method_1727(u) + this.field_22793.method_1727("  unblock") + 14;
                g.method_25294(bx, fy - 1, bx + w, fy + 10, 0xFF231A1A);
                drawBorder(g, bx, fy - 1, bx + w, fy + 10, 0xFF5A2A2A);
                g.method_51433(this.field_22793, "§c" + u, bx + 4, fy + 1, 0xFFFFFFFF, false);
                int ux = bx + 4 + this.field_22793.method_1727(u) + 4;
                addBtn(new int[]{ux, fy - 1, bx + w, fy + 10}, () -> unblock(u));
                g.method_51433(this.field_22793, "§8unblock", ux, fy + 1, 0xFF6A6A78, false);
                bx += w + 6;
                // Stops once the next chip would start past 120 pixels from the right edge, so a
                // long block list is cut off rather than wrapped.
                if (bx > this.field_22789 - 120) break;
            }
        }

        // delete shop (bottom-right)
        int byy = this.field_22790 - 22, dw = 110;
        if (hasShop) {
            int dx = this.field_22789 - 10 - dw;
            boolean hov = mx >= dx && mx < dx + dw && my >= byy && my < byy + 16;
            g.method_25294(dx, byy, dx + dw, byy + 16, hov ? 0xFF3A2020 : PANEL);
            drawBorder(g, dx, byy, dx + dw, byy + 16, 0xFF5A2A2A);
            g.method_25300(this.field_22793,
                    confirmDelete ? "§cClick again to delete" : "§cDelete Shop",
                    dx + dw / 2, byy + 4, 0xFFFFFFFF);
            // Registered after the list buttons, so it works regardless of scroll position; the
            // first click only arms the confirmation.
            addBtn(new int[]{dx, byy, dx + dw, byy + 16}, () -> {
                if (confirmDelete) deleteShop();
                else confirmDelete = true;
            });
        }
        g.method_25300(this.field_22793,
                "§8Esc closes · click §7Sold §8when you hand a rune over",
                this.field_22789 / 2, this.field_22790 - 10, 0xFF8B909C);
    }

    /** Draws a small text button right-aligned at x, returns its left edge. */
    private int btn(class_332 g, int mx, int my, int right, int y, String label, Runnable action) {
        // Size is label width plus 10 by 14. Example: a 30-pixel label gives a 40-pixel button
        // whose left edge is right - 40.
        int w = this.field_22793.method_1727(label) + 10, x = right - w, h = 14;
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        g.method_25294(x, y, x + w, y + h, hov ? PANEL_SEL : 0xFF1E2636);
        drawBorder(g, x, y, x + w, y + h, hov ? GOLD : BORDER);
        g.method_25300(this.field_22793, label, x + w / 2, y + 3, 0xFFFFFFFF);
        addBtn(new int[]{x, y, x + w, y + h}, action);
        return x;
    }

    private void addBtn(int[] rect, Runnable action) {
        btnRects.add(rect);
        btnActions.add(action);
    }

    /**
     * Four one-pixel strips drawn inside the rectangle's edges.
     */
    private static void drawBorder(class_332 g, int x0, int y0, int x1, int y1, int col) {
        g.method_25294(x0, y0, x1, y0 + 1, col);
        g.method_25294(x0, y1 - 1, x1, y1, col);
        g.method_25294(x0, y0, x0 + 1, y1, col);
        g.method_25294(x1 - 1, y0, x1, y1, col);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button == 0) {
            // The first match in registration order wins, so row buttons are tried before footer
            // buttons.
            for (int i = 0; i < btnRects.size(); i++) {
                int[] r = btnRects.get(i);
                // Any rect registered by a list row counts as a list row button. Its click must
                // also fall inside the list area, so rows clipped by the scissor can't be clicked.
                boolean listBtn = i < listBtnCount;
                // Row buttons are skipped outside the list span, so the clipped part of a partly
                // visible row does not react.
                if (listBtn && (my < listTop || my >= listBottom)) continue;
                if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3]) {
                    btnActions.get(i).run();
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        // Scrolls only when the list overflows and the pointer is over it; otherwise the event
        // goes to the base handler. One unit moves one 22-pixel row.
        if (maxScroll > 0 && my >= listTop && my < listBottom) {
            scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (dy * 22)));
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    @Override
    public void method_25419() {
        // Switches back to parent instead of running the base close when a parent was given.
        if (parent != null)
            class_310.method_1551().method_1507(parent);
        else super.method_25419();
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
