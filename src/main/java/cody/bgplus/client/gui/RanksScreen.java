/*
 * Builds a scrollable list of rank cards from RanksFeature.ranks(), each drawn by drawRank with a
 * status-dependent theme, perk chips and a right-hand button or status label. Every frame clears
 * and refills buyHits and tooltip while drawing, so the click handler only sees rows that were
 * affordable and visible in the last frame; a click inside one calls RanksFeature.buy with its
 * slot. The balance parsed from CoinTracker.balance feeds both the header and the affordability
 * test, with -1 meaning unknown. Scroll is clamped to maxScroll at setup and on every wheel step,
 * and closing notifies RanksFeature.onScreenClosed before the base close runs.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.CoinTracker;
import cody.bgplus.client.features.RanksFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The ranks menu, drawn from parsed server data. Each rank is a card: name, perks, and a
 * state + action button — Buy, Current, Owned, or Locked with what it needs.
 */
@Environment(EnvType.CLIENT)
public class RanksScreen extends class_437 {
    /**
     * Inset of the list from both sides and from the bottom: left is MARGIN, right and listBottom
     * are the screen extents minus MARGIN.
     */
    private static final int MARGIN = 16;
    /**
     * Vertical pitch of one card; the card itself is 4 pixels shorter so a gap shows, and one
     * wheel unit scrolls by exactly this much.
     */
    private static final int ROW_H = 40;

    /** Screen-space y range of an affordable row and the slot it buys. */
    private @Environment(EnvType.CLIENT)
    record BuyHit(int y0, int y1, int slot) {
    }

    /**
     * List bounds, set in method_25426 and reused by drawing, hit tests and maxScroll.
     */
    private int left;
    private int right;
    private int listTop;
    private int listBottom;
    /**
     * Pixel offset of the list, kept in 0..maxScroll(); it survives a re-run of method_25426,
     * which only clamps it.
     */
    private int scroll = 0;
    /**
     * Tab hit areas from the last ProfileTabs.render call, handed back to ProfileTabs.click.
     */
    private List<ProfileTabs.Hit> tabHits = new ArrayList<>();

    /**
     * Only affordable rows that were drawn get an entry, so locked, owned, unaffordable or
     * scrolled-off rows can never trigger a purchase.
     */
    private final List<BuyHit> buyHits = new ArrayList<>();
    /**
     * Set by drawRank when the pointer is over the extra-perks chip and drawn after everything
     * else so it sits on top; null means no tooltip.
     */
    private String tooltip = null;

    public RanksScreen() {
        super(class_2561.method_43470("Ranks"));
    }

    /** Refreshes when data is (re)parsed. */
    public void onDataChanged() {
        // Skipped while field_22787 is null, so a data callback arriving at that point does
        // nothing.
        if (this.field_22787 != null) this.method_41843();
    }

    @Override
    protected void method_25426() {
        this.left = MARGIN;
        this.right = this.field_22789 - MARGIN;
        this.listTop = 64;
        this.listBottom = this.field_22790 - MARGIN;
        // Clamps a scroll carried over from an earlier layout, for example after the rank list
        // shrinks or the list area grows.
        this.scroll = Math.max(0, Math.min(this.scroll, maxScroll()));
    }

    private int maxScroll() {
        // Content height minus visible height, floored at 0. Example: 12 ranks give 480 px; with
        // listTop 64 and listBottom 400 the visible span is 336, so the maximum scroll is 144.
        return Math.max(0, RanksFeature.ranks().size() * ROW_H - (listBottom - listTop));
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // Calls the base background directly because this class's own override is empty, then
        // covers the whole screen with a solid fill.
        super.method_25420(g, mouseX, mouseY, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);

        // Tabs are drawn first and their hit areas kept for the click handler, which checks them
        // before any buy row.
        tabHits = ProfileTabs.render(g, this.field_22793, left, right, mouseX, mouseY,
                ProfileTabs.Active.RANKS);

        int headY = 47;
        String cur = RanksFeature.currentRank();
        if (!cur.isBlank())
            g.method_51433(this.field_22793, "Current rank: [" + cur + "]", left, headY, 0xFFFFD24D, true);
        long bal = balance();
        // A negative value marks an unknown balance, shown as dashes rather than a number.
        String balStr = bal < 0 ? "Balance: ---" : "Balance: " + fmt(bal);
        g.method_51433(this.field_22793, balStr,
                right - this.field_22793.method_1727(balStr), headY, 0xFFFFE08A, true);

        List<RanksFeature.RankEntry> list = RanksFeature.ranks();
        // Reset before the loop so hits and tooltip describe only this frame.
        buyHits.clear();
        tooltip = null;

        // Clips drawing to the list area, so rows straddling listTop or listBottom are cut off.
        g.method_44379(left, listTop, right, listBottom);
        int y = listTop - scroll;
        for (RanksFeature.RankEntry r : list) {
            // Only rows overlapping the visible span are drawn, but y advances for every row so
            // positions stay consistent. Example: with scroll 80, the third row starts exactly at
            // listTop.
            if (y + ROW_H > listTop && y < listBottom) drawRank(g, r, y, mouseX, mouseY, bal);
            y += ROW_H;
        }
        g.method_44380();

        // Base drawing runs after the list and before the tooltip, keeping the tooltip as the
        // topmost layer.
        super.method_25394(g, mouseX, mouseY, delta);
        if (tooltip != null)
            g.method_51438(this.field_22793, class_2561.method_43470(tooltip), mouseX, mouseY);
    }

    /**
     * Draws one card from y to y + ROW_H - 4 and, as side effects, may add a buy hit and set the
     * tooltip.
     */
    private void drawRank(class_332 g, RanksFeature.RankEntry r, int y, int mouseX, int mouseY, long bal) {
        RanksFeature.Status s = r.status();
        boolean buyable = s == RanksFeature.Status.PURCHASABLE;
        // An unknown (negative) balance counts as affordable; otherwise the balance must reach the
        // cost. Example: balance 500 and cost 800 give an unaffordable row labelled "Need 300
        // more".
        boolean affordable = buyable && (bal < 0 || bal >= r.cost());

        int x0 = left, x1 = right, y1 = y + ROW_H - 4;
        // Theme the whole card by state so status is readable at a glance.
        int bg, border, accent, nameColor;
        switch (s) {
            case CURRENT -> {
                bg = 0xFF1C1A14;
                border = 0xFFFFD24D;
                accent = 0xFFFFD24D;
                nameColor = 0xFFFFD24D;
            }
            case PURCHASABLE -> {
                bg = 0xFF15201A;
                border = 0xFF2F4F39;
                accent = 0xFF5FBF6A;
                nameColor = 0xFFEEF0F4;
            }
            case OWNED -> {
                bg = 0xFF17171F;
                border = 0xFF2A2A34;
                accent = 0xFF3A6D56;
                nameColor = 0xFFAEB4C2;
            }
            default -> {
                bg = 0xFF14141A;
                border = 0xFF24242E;
                accent = 0xFF2A2A34;
                nameColor = 0xFF606070;
            }
        }
        g.method_25294(x0, y, x1, y1, bg);
        int bw = (s == RanksFeature.Status.CURRENT) ? 2 : 1;  // Thicker border on the current rank's card.
        g.method_25294(x0, y, x1, y + bw, border);                  // top
        g.method_25294(x0, y1 - bw, x1, y1, border);                        // bottom
        g.method_25294(x0, y, x0 + bw, y1, border);                         // left
        g.method_25294(x1 - bw, y, x1, y1, border);                         // right
        // The fill is drawn first, then the four border edges, then the 3-pixel strip, which
        // overdraws the left edge.
        g.method_25294(x0, y, x0 + 3, y1, accent);                  // left accent strip

        int tx = x0 + 10;
        String name = (s == RanksFeature.Status.CURRENT ? "★ " : "") + "[" + r.name() + "]";
        g.method_51433(this.field_22793, name, tx, y + 5, nameColor, true);

        // Perks as compact chips for an at-a-glance "what do I get" line.
        int cx = tx, cy = y + 19;
        // chip returns its width plus 4 pixels of spacing, so cx always lands where the next chip
        // starts.
        cx += chip(g, cx, cy, "Auctions " + r.auctions(), 0xFF21212B, 0xFF9AA0AC);
        cx += chip(g, cx, cy, "Shops " + r.chestShops(), 0xFF21212B, 0xFF9AA0AC);
        if (!r.backpack().isBlank())
            cx += chip(g, cx, cy, "Backpack " + r.backpack(), 0xFF21212B, 0xFF9AA0AC);
        if (!r.commands().isEmpty()) {
            int w = chip(g, cx, cy, "+" + r.commands().size() + " perks", 0xFF26261F, 0xFFCBB36A);
            // The hit test uses w - 4 to exclude the spacing, and mouseY >= listTop keeps a chip
            // clipped above the list from showing a tooltip.
            if (mouseX >= cx && mouseX < cx + w - 4 && mouseY >= cy && mouseY < cy + 11 && mouseY >= listTop)
                tooltip = String.join(", ", r.commands());
            cx += w;
        }

        // Right-hand status / action button.
        if (buyable) {
            String label = affordable ? "Buy \u00b7 " + fmt(r.cost())           // "Buy · cost"
                    : "Need " + fmt(r.cost() - bal) + " more";
            int pad = 8;
            int bwid = this.field_22793.method_1727(label) + pad * 2;
            // The button is right-aligned 6 pixels inside the card and spans y + 11 to y + 25.
            int bx0 = x1 - 6 - bwid, by0 = y + 11, by1 = by0 + 14;
            // Hover only shows inside the list span, matching where the click handler accepts
            // clicks.
            boolean hover = affordable && mouseX >= bx0 && mouseX < bx0 + bwid
                    && mouseY >= by0 && mouseY < by1 && mouseY >= listTop && mouseY < listBottom;
            g.method_25294(bx0, by0, bx0 + bwid, by1, affordable ? (hover ? 0xFF2A5A30 : 0xFF1F3A24) : 0xFF3A2020);
            g.method_51433(this.field_22793, label, bx0 + pad, by0 + 3, affordable ? 0xFF9FFF9F : 0xFFE88A8A,
                    false);
            // The hit spans the whole card height, and the click handler accepts any x from left
            // to right, so clicking anywhere on an affordable card buys.
            if (affordable) buyHits.add(new BuyHit(y, y1, r.slot()));
        } else {
            String right;
            int rc;
            switch (s) {
                case CURRENT -> {
                    right = "Current";
                    rc = 0xFFFFD24D;
                }
                case OWNED -> {
                    right = "Owned";
                    rc = 0xFF6FBF6F;
                }
                default -> {
                    // Locked rows without requirement text fall back to the plain word.
                    right = r.requirement().isBlank() ? "Locked" : "Needs " + r.requirement();
                    rc = 0xFF8A6A6A;
                }
            }
            g.method_51433(this.field_22793, right, x1 - 8 - this.field_22793.method_1727(right),
                    y + 13, rc, true);
        }
    }

    /** Draws a small perk chip; returns its width plus spacing. */
    private int chip(class_332 g, int x, int y, String text, int bg, int fg) {
        int w = this.field_22793.method_1727(text) + 8;
        g.method_25294(x, y, x + w, y + 11, bg);
        g.method_51433(this.field_22793, text, x + 4, y + 2, fg, false);
        return w + 4;
    }

    private static long balance() {
        String b = CoinTracker.balance;
        // Null or the placeholder yields -1, which the rest of this class treats as unknown.
        if (b == null || b.equals("---")) return -1;
        try {
            // Commas are stripped and the value parsed as a double then truncated, so "1,234.9"
            // becomes 1234; anything unparsable also yields -1.
            return (long) Double.parseDouble(b.replace(",", ""));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String fmt(long n) {
        // Locale.ROOT keeps the grouping separator a comma whatever the player's locale, e.g.
        // 1234567 becomes "1,234,567".
        return String.format(Locale.ROOT, "%,d", n);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (ProfileTabs.click(mx, my, button, tabHits, ProfileTabs.Active.RANKS)) return true;
        // Only button 0 inside the list span can buy, so the clipped part of a partly visible row
        // is not clickable.
        if (button == 0 && my >= listTop && my < listBottom) {
            for (BuyHit h : buyHits) {
                if (my >= h.y0() && my < h.y1() && mx >= left && mx <= right) {
                    RanksFeature.buy(h.slot());
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        if (my >= listTop && my < listBottom) {
            // One wheel unit moves one row and a positive dy scrolls up. Example: dy 1 at scroll
            // 100 gives 60, then clamped to 0..maxScroll().
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (dy * ROW_H)));
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    @Override
    public boolean method_25421() {
        return false;
    }   // no pause freeze

    @Override
    public void method_25419() {
        RanksFeature.onScreenClosed();
        super.method_25419();
    }
}
