/*
 * Draws a full-screen shop with a category rail on the left, a scrollable grid of recipe cards in
 * the middle and a detail panel on the right, all read fresh from ShopFeature on every frame. Each
 * render rebuilds the hit rectangles for rows, cards and buttons, and the mouse handlers test
 * clicks against them, so a click always acts on what the previous frame showed. Clicks and
 * scrolling only change local selection and scroll state or call ShopFeature actions such as
 * scanning, previewing and bulk crafting. Closing the screen notifies ShopFeature and closes the
 * player's open container.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ShopFeature;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public class ShopScreen extends class_437 {

    /**
     * selCat indexes ShopFeature.categories() and is clamped each frame; selSlot is the slot
     * number of the selected entry, or -1 for none; buyAmountIdx indexes both BUY_AMOUNTS and
     * BUY_LABELS.
     */
    private int selCat = 0;
    private int selSlot = -1;
    private int buyAmountIdx = 0;

    /**
     * Rectangles are stored as {x0, y0, x1, y1} and cleared at the start of each render. cardSlots
     * runs parallel to cardRects, giving the entry slot for each card rectangle.
     */
    private final List<int[]> railRects = new ArrayList<>();
    private final List<int[]> cardRects = new ArrayList<>();
    private final List<Integer> cardSlots = new ArrayList<>();
    /**
     * One rectangle per buy-amount button; all four are reset to null each frame and filled only
     * while an entry is selected.
     */
    private final int[][] optRects = new int[4][];
    private int[] buyBtnRect;
    private int[] previewRect;
    private int[] toggleRect;
    private int[] scanRect;

    private int railScroll = 0;                      // category rail scroll (px)
    private int cardScroll = 0;                      // recipe-grid scroll (px)
    /**
     * Band geometry cached by render so the scroll-wheel handler can test the cursor without
     * recomputing the layout.
     */
    private int railX, railW, railTop, railBottom, railMaxScroll;
    private int cardsX, cardsW, cardsTop, cardsBottom, cardMaxScroll;

    /**
     * Parallel to BUY_LABELS and sized to match optRects. The last amount is shown as "Max", and
     * the buy button also prints "Max" for any amount of 1000 or more.
     */
    private static final int[] BUY_AMOUNTS = {1, 10, 32, 100000};
    private static final String[] BUY_LABELS = {"1", "10", "32", "Max"};

    private static final class_1799 COIN = new class_1799(class_1802.field_8397);

    public ShopScreen() {
        super(class_2561.method_43470("Shop"));
    }

    @Override
    protected void method_25426() {
        // Anchored to the bottom-right corner: x is width minus 10 minus the button width, y is
        // height minus 20.
        method_37063(GuideButton.create(this, "npc-shop", this.field_22789 - 10 - GuideButton.W, this.field_22790 - 20));
    }

    /**
     * Nothing to do, because render queries ShopFeature afresh every frame.
     */
    public void onDataChanged() { /* recomputed each frame */ }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    /**
     * Draws in a fixed order: background, header, rail, cards, detail panel, hint, then tooltip.
     * super.method_25394 runs last so added widgets such as the guide button land on top.
     */
    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // Calls the parent background directly, because this class's own override of it is empty.
        super.method_25420(g, mx, my, delta);
        g.method_25294(0, 0, field_22789, field_22790, 0xFF0A0A12);

        // Without clearing, rectangles from the previous frame would keep accepting clicks.
        railRects.clear(); cardRects.clear(); cardSlots.clear();

        List<ShopFeature.Category> cats = ShopFeature.categories();

        // --- Header ---
        String title = ShopFeature.title().replaceAll("\\s*\\(\\d+/\\d+\\)\\s*$", "");
        // The title has a trailing page counter stripped by the regex above, so "Shop (2/5)" is
        // drawn as "Shop".
        g.method_51433(field_22793, "§6§l" + title, 12, 12, 0xFFFFD76B, false);
        // Scanner button beside the title.
        scanRect = null;
        // scanRect stays null while a scan runs, so clicks on the label during a scan fall through
        // to other handlers.
        if (ModConfig.get().shopScanEnabled) {
            boolean scanning = ShopFeature.scanning();
            String slabel = scanning ? "§eScanning " + ShopFeature.scanDone() + "/" + ShopFeature.scanTotal() + "…"
                    : "§b⟳ Scan stats";
            // Width is measured on the text with § codes removed, plus 12 px of padding.
            int slw = field_22793.method_1727(slabel.replaceAll("§.", "")) + 12;
            // The title starts at x = 12, so sX = 16 + title width leaves a 4 px gap after it.
            int sX = 16 + field_22793.method_1727(title), sY = 9, sH = 15;
            boolean shov = !scanning && mx >= sX && mx < sX + slw && my >= sY && my < sY + sH;
            g.method_25294(sX, sY, sX + slw, sY + sH, shov ? 0xFF2A3340 : 0xFF161C27);
            drawBorder(g, sX, sY, sX + slw, sY + sH, shov ? 0xFFFFD76B : 0xFF2A313E);
            g.method_51433(field_22793, slabel, sX + 6, sY + 4, 0xFFFFFFFF, false);
            if (!scanning) scanRect = new int[]{sX, sY, sX + slw, sY + sH};
        }

        float coins = ShopFeature.coins();
        // A negative coin value hides the balance entirely.
        if (coins >= 0f) {
            String c = "§e" + fmt(coins);
            // Right-aligned 12 px from the edge, measured without the "§e" prefix so the colour
            // code adds no width.
            int numX = field_22789 - 12 - field_22793.method_1727(fmt(coins));
            g.method_51433(field_22793, c, numX, 12, 0xFFFFFFFF, false);
            // Push, translate, scale 0.8 and pop, so the coin icon is drawn beside the number
            // without affecting later drawing.
            g.method_51448().method_22903();
            g.method_51448().method_46416(numX - 14, 10.0f, 0.0f);
            g.method_51448().method_22905(0.8f, 0.8f, 1.0f);
            g.method_51427(COIN, -8, -8);
            g.method_51448().method_22909();
        }

        // "Group by type" toggle, centered in the header (only when tiers exist)
        toggleRect = null;
        if (ShopFeature.hasTiers()) {
            String label = "§7View: §f" + ShopFeature.viewLabel() + " §8(⇄)";
            int tw = field_22793.method_1727(label.replaceAll("§.", "")) + 14, th = 15;
            int tx = field_22789 / 2 - tw / 2, ty = 8;
            boolean hov = mx >= tx && mx < tx + tw && my >= ty && my < ty + th;
            g.method_25294(tx, ty, tx + tw, ty + th, hov ? 0xFF2A3340 : 0xFF161C27);
            drawBorder(g, tx, ty, tx + tw, ty + th, hov ? 0xFFFFD76B : 0xFF2A313E);
            g.method_51433(field_22793, label, tx + 7, ty + 4, 0xFFFFFFFF, false);
            toggleRect = new int[]{tx, ty, tx + tw, ty + th};
        }

        // separator line
        g.method_25294(10, 26, field_22789 - 10, 27, 0x33FFAA00);

        // With no categories, the screen shows a loading message and still lets super draw
        // widgets. It returns before the layout, so no rail or card rectangles exist for clicks.
        if (cats.isEmpty()) {
            g.method_25300(field_22793, "§7Loading shop…", field_22789 / 2, field_22790 / 2, 0xFFAAAAAA);
            super.method_25394(g, mx, my, delta);
            return;
        }
        // Keeps the index valid if the category list shrank, e.g. 3 categories with selCat 5 gives
        // 2.
        selCat = Math.max(0, Math.min(cats.size() - 1, selCat));
        ShopFeature.Category cat = cats.get(selCat);

        // --- Geometry ---
        int top = 36, bottom = field_22790 - 24;
        int pad = 10;
        railW = 92; railX = pad; railTop = top; railBottom = bottom;
        // One third of the width, clamped to 170–230; a width of 600 gives 200, and 900 gives 230.
        int detailW = Math.max(170, Math.min(230, field_22789 / 3));
        int detailX = field_22789 - pad - detailW;
        // Recipe grid flexes to the window; category rail keeps a fixed width.
        int cardsX2 = railX + railW + 10;
        int cardsW2 = (detailX - 12) - cardsX2;

        // Category rail — scrollable when the list overflows the visible band.
        railMaxScroll = Math.max(0, cats.size() * 22 - (bottom - top));
        railScroll = Math.max(0, Math.min(railScroll, railMaxScroll));
        g.method_44379(railX, top, railX + railW, bottom);
        int ry = top - railScroll;
        for (int i = 0; i < cats.size(); i++) {
            // Rows outside the band are skipped for drawing, but their rectangles are still added,
            // so railRects indices keep matching category indices.
            if (ry + 20 > top && ry < bottom) {
                boolean sel = i == selCat;
                g.method_25294(railX, ry, railX + railW, ry + 20, sel ? 0xFF2A3340 : 0xFF161C27);
                g.method_25294(railX, ry, railX + 3, ry + 20, sel ? 0xFFFFD76B : 0xFF2A313E);
                g.method_51433(field_22793, (sel ? "§f" : "§7") + cats.get(i).label(), railX + 8, ry + 6, 0xFFFFFFFF, false);
            }
            railRects.add(new int[]{railX, ry, railX + railW, ry + 20});
            ry += 22;
        }
        g.method_44380();
        // The thumb height is track × visible / total with a 14 px floor, and its position is
        // linear in the scroll. With a 400 px track and a max of 260, tH = 242; at scroll 130, tY
        // = top + 158 × 130 / 260 = top + 79. The long casts keep the products from overflowing.
        if (railMaxScroll > 0) {                    // rail scrollbar
            int track = bottom - top, vis2 = track, total2 = vis2 + railMaxScroll;
            int tH = Math.max(14, (int) ((long) track * vis2 / total2));
            int tY = top + (int) ((long) (track - tH) * railScroll / railMaxScroll);
            g.method_25294(railX + railW - 2, tY, railX + railW, tY + tH, 0xFF5A5A6A);
        }

        // Default the selected card to the first item in this category.
        if (selSlot < 0 || entry(selSlot) == null || !inCategory(cat, selSlot)) {
            // Falls back to -1 for an empty category, which leaves the detail panel blank.
            selSlot = cat.items().isEmpty() ? -1 : cat.items().get(0).slot();
        }

        cardsX = cardsX2; cardsW = cardsW2; cardsTop = top; cardsBottom = bottom;
        // Cards are 34 px tall with a 4 px gap, so one step of 38 px matches the scroll-wheel
        // step.
        int ch = 34, step = ch + 4;
        cardMaxScroll = Math.max(0, cat.items().size() * step - (bottom - top));
        cardScroll = Math.max(0, Math.min(cardScroll, cardMaxScroll));
        g.method_44379(cardsX, top, cardsX + cardsW, bottom);
        int cy2 = top - cardScroll;
        for (ShopFeature.ShopEntry e : cat.items()) {
            if (cy2 + ch > top && cy2 < bottom) {
                boolean selc = e.slot() == selSlot;
                boolean hov = mx >= cardsX && mx < cardsX + cardsW && my >= cy2 && my < cy2 + ch;
                g.method_25294(cardsX, cy2, cardsX + cardsW, cy2 + ch, selc ? 0xFF2A3340 : hov ? 0xFF20202C : 0xFF161C27);
                // The border is gold when selected, green when affordable and dark red otherwise.
                drawBorder(g, cardsX, cy2, cardsX + cardsW, cy2 + ch, selc ? 0xFFFFD76B : (e.affordable() ? 0xFF2E7D4F : 0xFF6E3A3A));
                icon(g, e, cardsX + 19, cy2 + ch / 2, 1.3f);
                // Character budgets scale with card width: at cardsW 300, names get (300 − 90) / 6
                // = 35 chars and summaries get (300 − 90) / 5 = 42.
                g.method_51433(field_22793, trim(e.name(), (cardsW - 90) / 6), cardsX + 36, cy2 + 7, 0xFFFFFFFF, false);
                String sum = cardSummary(e);
                if (sum != null) g.method_51433(field_22793, trim2(sum, (cardsW - 90) / 5), cardsX + 36, cy2 + 19, 0xFF8B93A0, false);
                // A negative coin value means the entry has no coin price, so none is shown. The
                // price is right-aligned using the width of the text without its colour code.
                if (e.coin() >= 0) {                      // coin price on the right
                    String cost = (e.coinAffordable() ? "§a" : "§c") + "$" + fmt(e.coin());
                    g.method_51433(field_22793, cost, cardsX + cardsW - 8 - field_22793.method_1727("$" + fmt(e.coin())), cy2 + 13, 0xFFFFFFFF, false);
                }
            }
            cardRects.add(new int[]{cardsX, cy2, cardsX + cardsW, cy2 + ch});
            cardSlots.add(e.slot());
            cy2 += step;
        }
        g.method_44380();
        if (cardMaxScroll > 0) {
            int track = bottom - top, vis = track, total = vis + cardMaxScroll;
            int tH = Math.max(14, (int) ((long) track * vis / total));
            int tY = top + (int) ((long) (track - tH) * cardScroll / cardMaxScroll);
            g.method_25294(cardsX + cardsW - 2, tY, cardsX + cardsW, tY + tH, 0xFF44506A);
        }

        // --- Detail panel ---
        g.method_25294(detailX, top, detailX + detailW, bottom, 0xFF12161F);
        drawBorder(g, detailX, top, detailX + detailW, bottom, 0xFF2A313E);
        ShopFeature.ShopEntry sel = entry(selSlot);
        // Reset so that only buttons drawn this frame, which requires a selected entry, can take
        // clicks.
        previewRect = null; buyBtnRect = null;
        for (int i = 0; i < 4; i++) optRects[i] = null;
        if (sel != null) {
            boolean ok = sel.affordable();
            int dx = detailX + 12, dw = detailW - 24, dy = top + 12;
            icon(g, sel, detailX + detailW / 2, dy + 14, 2.0f);
            dy += 32;
            g.method_25300(field_22793, sel.name(), detailX + detailW / 2, dy, 0xFFFFFFFF);
            dy += 16;
            for (String line : markedLore(sel)) {
                g.method_51433(field_22793, line, dx, dy, 0xFFCDD3DC, false);
                // Each lore line advances by the font's line height plus 2 px.
                dy += field_22793.field_2000 + 2;
            }
            dy += 6;
            // Buy-amount selector
            g.method_51433(field_22793, "§7Buy amount", dx, dy, 0xFF9AA3B0, false);
            dy += 12;
            // Four buttons with three 3 px gaps fill dw; for dw 176, bw = (176 − 9) / 4 = 41.
            int bw = (dw - 9) / 4;
            for (int i = 0; i < 4; i++) {
                int bx = dx + i * (bw + 3);
                boolean selOpt = i == buyAmountIdx;
                boolean hovOpt = mx >= bx && mx < bx + bw && my >= dy && my < dy + 18;
                g.method_25294(bx, dy, bx + bw, dy + 18, selOpt ? 0xFF3A4655 : (hovOpt ? 0xFF2A3340 : 0xFF1A1F2A));
                drawBorder(g, bx, dy, bx + bw, dy + 18, selOpt ? 0xFFFFD76B : 0xFF2A313E);
                g.method_25300(field_22793, (selOpt ? "§f" : "§9") + BUY_LABELS[i], bx + bw / 2, dy + 5, 0xFFFFFFFF);
                optRects[i] = new int[]{bx, dy, bx + bw, dy + 18};
            }
            dy += 26;
            // Buy button — purchases the selected amount
            boolean hovBuy = mx >= dx && mx < dx + dw && my >= dy && my < dy + 20;
            // An unaffordable entry gets greyed colours, but its rectangle is still registered;
            // the click handler checks affordability again before crafting.
            g.method_25294(dx, dy, dx + dw, dy + 20, !ok ? 0xFF2C2C33 : (hovBuy ? 0xFF36784A : 0xFF2A5E3A));
            drawBorder(g, dx, dy, dx + dw, dy + 20, !ok ? 0xFF44444C : 0xFF4FBF77);
            g.method_25300(field_22793, (ok ? "§f" : "§8") + "Buy "
                    + (BUY_AMOUNTS[buyAmountIdx] >= 1000 ? "Max" : "×" + BUY_AMOUNTS[buyAmountIdx]),
                    dx + dw / 2, dy + 6, 0xFFFFFFFF);
            buyBtnRect = new int[]{dx, dy, dx + dw, dy + 20};
            dy += 26;
            // Preview recipe
            boolean hovPrev = mx >= dx && mx < dx + dw && my >= dy && my < dy + 18;
            g.method_25294(dx, dy, dx + dw, dy + 18, hovPrev ? 0xFF2E3A48 : 0xFF222A36);
            drawBorder(g, dx, dy, dx + dw, dy + 18, hovPrev ? 0xFF6BA8E0 : 0xFF2A313E);
            g.method_25300(field_22793, "§bPreview recipe", dx + dw / 2, dy + 5, 0xFFFFFFFF);
            previewRect = new int[]{dx, dy, dx + dw, dy + 18};
            // The crafting status is pinned near the bottom of the panel, whatever the lore
            // length.
            if (ShopFeature.crafting())
                g.method_25300(field_22793, "§ecrafting " + ShopFeature.queued() + "…",
                        detailX + detailW / 2, bottom - 14, 0xFFFFD76B);
        }

        // Persistent hint for the basic interactions.
        g.method_25300(field_22793,
                "§7Pick a category · click a recipe · 1/10/32/Max to craft · right-click preview · Esc closes",
                field_22789 / 2, field_22790 - 12, 0xFF8B909C);

        // Tooltip for the hovered recipe card.
        ShopFeature.ShopEntry hovEntry = hoveredCard(mx, my);
        // Uses the same hit test as clicks, so a card scrolled out of the band shows no tooltip.
        if (hovEntry != null) g.method_51446(field_22793, hovEntry.stack(), mx, my);

        super.method_25394(g, mx, my, delta);
    }

    /**
     * Linear scan over all entries; returns null once a slot is no longer present, which callers
     * use to drop a stale selection.
     */
    private static ShopFeature.ShopEntry entry(int slot) {
        for (ShopFeature.ShopEntry e : ShopFeature.entries()) if (e.slot() == slot) return e;
        return null;
    }

    private static boolean inCategory(ShopFeature.Category cat, int slot) {
        for (ShopFeature.ShopEntry e : cat.items()) if (e.slot() == slot) return true;
        return false;
    }

    /** The recipe card under the cursor, or null. */
    private ShopFeature.ShopEntry hoveredCard(int mx, int my) {
        // The band test is needed because cards scrolled partly or fully out of view still have
        // rectangles.
        if (my < cardsTop || my >= cardsBottom) return null;
        for (int i = 0; i < cardRects.size(); i++) {
            int[] r = cardRects.get(i);
            if (mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3])
                return entry(cardSlots.get(i));
        }
        return null;
    }

    /** One short tag line for a card: the "Requires X" gate if present, else the first non-coin tag. */
    private static String cardSummary(ShopFeature.ShopEntry e) {
        // Only coloured status lines from markedLore are considered, and those mentioning coins
        // are skipped. A yellow (⚠) line wins at once, e.g. "⚠ Item requires Combat 5 to use."
        // becomes "§eRequires Combat 5". Otherwise the first remaining line is used, kept red for
        // ✖ and dimmed to dark grey for ✔.
        String fallback = null;
        for (String l : markedLore(e)) {
            String plain = l.replaceAll("§.", "").replaceAll("^[✔✖⚠]\\s*", "").trim();
            if (plain.isEmpty() || plain.toLowerCase().contains("coin")) continue;
            if (l.startsWith("§e")) {                           // the "Requires X" gate
                plain = plain.replaceFirst("^Item requires ", "Requires ").replaceFirst("\\s*to use\\.?$", "");
                return "§e" + plain;
            }
            if (fallback == null) fallback = (l.startsWith("§c") ? "§c" : "§8") + plain;
        }
        return fallback;
    }

    /** ✔/✖/⚠ status lines parsed straight off the item's vanilla lore. */
    private static List<String> markedLore(ShopFeature.ShopEntry e) {
        // Returns an empty list when the stack has no lore component. Only lines starting with ✔,
        // ✖ or ⚠ are kept, after existing § codes are stripped, and they are recoloured green, red
        // or yellow.
        List<String> out = new ArrayList<>();
        class_9290 lore = e.stack().method_57824(class_9334.field_49632);
        if (lore == null) return out;
        for (class_2561 line : lore.comp_2400()) {
            String s = line.getString().replaceAll("§.", "").trim();
            if (s.startsWith("✔")) out.add("§a" + s);
            else if (s.startsWith("✖")) out.add("§c" + s);
            else if (s.startsWith("⚠")) out.add("§e" + s);
        }
        return out;
    }

    /**
     * Translating to (cx, cy) before scaling and drawing the 16 px item at −8, −8 centres it on
     * that point at any scale.
     */
    private void icon(class_332 g, ShopFeature.ShopEntry e, int cx, int cy, float scale) {
        g.method_51448().method_22903();
        g.method_51448().method_46416(cx, cy, 0.0f);
        g.method_51448().method_22905(scale, scale, 1.0f);
        g.method_51427(e.stack(), -8, -8);
        g.method_51448().method_22909();
    }

    private static String fmt(double v) {
        // Whole values print without decimals, e.g. 1500.0 gives "1500" and 12.5 gives "12.50";
        // String.format uses the default locale.
        return v == Math.floor(v) ? String.valueOf((long) v) : String.format("%.2f", v);
    }

    /** Strips color codes and trims the text to a char budget. */
    private static String trim(String s, int max) {
        s = s.replaceAll("§.", "");
        if (s.length() <= max) return s;
        // With max 5, "Diamond" becomes "Diam…". The Math.max keeps at least one character when
        // the budget is 1 or less, which also avoids a negative substring end on narrow windows.
        return s.substring(0, Math.max(1, max - 1)) + "…";
    }

    /** Trim a colored string to a visible-char budget while keeping a leading color code. */
    private static String trim2(String s, int max) {
        // Only the first two characters count as the kept colour code; any later § codes in the
        // body are removed.
        String prefix = s.length() >= 2 && s.charAt(0) == '§' ? s.substring(0, 2) : "";
        String body = (prefix.isEmpty() ? s : s.substring(2)).replaceAll("§.", "");
        if (body.length() > max) body = body.substring(0, Math.max(1, max - 1)) + "…";
        return prefix + body;
    }

    /**
     * Fills four 1 px strips along the inside edges of the box.
     */
    private static void drawBorder(class_332 g, int x0, int y0, int x1, int y1, int col) {
        g.method_25294(x0, y0, x1, y0 + 1, col);
        g.method_25294(x0, y1 - 1, x1, y1, col);
        g.method_25294(x0, y0, x0 + 1, y1, col);
        g.method_25294(x1 - 1, y0, x1, y1, col);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (scanRect != null && in(scanRect, mx, my)) { ShopFeature.startScan(); return true; }
        if (toggleRect != null && in(toggleRect, mx, my)) {
            ShopFeature.setGroupByType(!ShopFeature.groupByType());
            // Switching the grouping changes the category list, so selection and both scroll
            // offsets restart from the top.
            selCat = 0; selSlot = -1; railScroll = 0; cardScroll = 0; return true;
        }

        for (int i = 0; i < railRects.size(); i++) {
            int[] r = railRects.get(i);
            // Checking the rail band stops hidden, scrolled-away rows from taking clicks.
            if (in(r, mx, my) && my >= railTop && my < railBottom) { selCat = i; selSlot = -1; cardScroll = 0; return true; }
        }
        for (int i = 0; i < cardRects.size(); i++) {
            int[] r = cardRects.get(i);
            if (in(r, mx, my) && my >= cardsTop && my < cardsBottom) {
                selSlot = cardSlots.get(i);
                // A left click only selects the card; a right click also sends a click on that
                // slot.
                if (button == 1) ShopFeature.click(selSlot, 1); // right-click: instant preview recipe
                return true;
            }
        }
        for (int i = 0; i < 4; i++)
            if (optRects[i] != null && in(optRects[i], mx, my)) { buyAmountIdx = i; return true; }
        if (buyBtnRect != null && in(buyBtnRect, mx, my)) {
            ShopFeature.ShopEntry sel = entry(selSlot);
            // "Max" sends 100000 as the count; the craft runs only for an existing, affordable
            // entry, but the click is consumed either way.
            if (sel != null && sel.affordable()) ShopFeature.craftMany(selSlot, BUY_AMOUNTS[buyAmountIdx]);
            return true;
        }
        // Sends the same click used by a right click on a card.
        if (previewRect != null && in(previewRect, mx, my)) { ShopFeature.click(selSlot, 1); return true; }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double hAmount, double vAmount) {
        // A positive vAmount scrolls toward the top; one notch moves one rail row (22 px) or one
        // card (38 px), clamped to the range computed in the last render.
        if (railMaxScroll > 0 && mx >= railX && mx < railX + railW && my >= railTop && my < railBottom) {
            railScroll = Math.max(0, Math.min(railMaxScroll, railScroll - (int) (vAmount * 22)));
            return true;
        }
        if (cardMaxScroll > 0 && mx >= cardsX && mx < cardsX + cardsW && my >= cardsTop && my < cardsBottom) {
            cardScroll = Math.max(0, Math.min(cardMaxScroll, cardScroll - (int) (vAmount * 38)));
            return true;
        }
        return super.method_25401(mx, my, hAmount, vAmount);
    }

    private static boolean in(int[] r, double mx, double my) {
        return r != null && mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3];
    }

    @Override
    public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // ShopFeature is told first, then the player's container is closed if a player exists, and
        // super finishes closing the screen.
        ShopFeature.onScreenClosed();
        // Close the server-side container too.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_7346();
        super.method_25419();
    }
}
