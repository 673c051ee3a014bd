/*
 * Renders a client-side character profile screen with a shared tab strip on top and one of two
 * bodies chosen by ProfileMenuFeature's active tab. The Profile body has an identity header with a
 * level bar, a row of seven buff slots, and three stat columns that share one height and one
 * scroll offset; any other tab shows a vertical list of progression cards. Every frame pulls its
 * data from ProfileMenuFeature. Render writes per-frame state (tab hit boxes, the hovered buff,
 * the column bounds and the scroll limit), and the click and wheel handlers read it back. Closing
 * the screen notifies ProfileMenuFeature before the base close runs.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.features.PartyFeature;
import cody.bgplus.client.features.ProfileMenuFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7532;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/** Read-only character profile. The tab strip and Profile panel render at the
 *  top; switching to a progression tab swaps the body to a scrollable card view. */
@Environment(EnvType.CLIENT)
public class ProfileScreen extends class_437 {

    /**
     * ProfileTabs draws the strip at its own TOP (16) with height H (22), not at this screen's
     * top, so MARGIN and TABS_H must stay equal to those constants or the body will misalign with
     * the strip.
     */
    private static final int MARGIN = 16;
    private static final int TABS_H = 22;
    private static final int GAP = 8;

    /**
     * Set only in init from the screen size; bodyTop = 16 + 22 + 10 = 48 is where both bodies
     * start.
     */
    private int left, right, top, bottom, bodyTop;
    private int scroll = 0;          // progression body scroll
    private int profileScroll = 0;   // Profile columns scroll
    /**
     * Written by renderProfile and read by the wheel handler, so scrolling uses the bounds from
     * the last drawn frame.
     */
    private int profColTop, profBoxBottom, profMaxScroll;
    /**
     * Reset to the empty stack before each body render and set only when the cursor is over a
     * filled buff slot, so the tooltip never outlives the hover or shows on the cards view.
     */
    private class_1799 hoverBuff = class_1799.field_8037;
    /**
     * Replaced every frame so clicks are tested against the strip as it was last drawn.
     */
    private List<ProfileTabs.Hit> tabHits = new ArrayList<>();

    public ProfileScreen() { super(class_2561.method_43470("Character Profile")); }

    /** Resets both scroll positions and re-inits the screen when the shown data changes. */
    public void onDataChanged() {
        // Both offsets return to the top because the new data may be shorter than the old scroll
        // position.
        scroll = 0;
        profileScroll = 0;
        // Re-init happens only when the screen already holds a client reference.
        if (field_22787 != null) method_41843();
    }

    @Override
    protected void method_25426() {
        // Runs again whenever the screen is re-initialised, so the bounds follow the current
        // window size.
        left = MARGIN;
        right = this.field_22789 - MARGIN;
        top = MARGIN;
        bottom = this.field_22790 - MARGIN;
        bodyTop = top + TABS_H + 10;
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // The background is drawn here because this class's own background override is empty.
        super.method_25420(g, mouseX, mouseY, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);
        renderTabs(g, mouseX, mouseY);
        hoverBuff = class_1799.field_8037;
        if (ProfileMenuFeature.activeTab() == ProfileMenuFeature.Tab.PROFILE) {
            renderProfile(g, mouseX, mouseY);
        } else {
            renderCards(g, mouseX, mouseY);
        }
        // Base render runs after the body, and the buff tooltip comes last so it draws over
        // everything else.
        super.method_25394(g, mouseX, mouseY, delta);
        if (!hoverBuff.method_7960()) renderBuffTooltip(g, mouseX, mouseY);
    }

    // ── tabs (shared with every character scene) ───────────────────────

    private void renderTabs(class_332 g, int mouseX, int mouseY) {
        tabHits = ProfileTabs.render(g, this.field_22793, left, right, mouseX, mouseY,
            ProfileTabs.of(ProfileMenuFeature.activeTab()));
    }

    // ── Profile ────────────────────────────────────────────────────────
    private void renderProfile(class_332 g, int mouseX, int mouseY) {
        int x = left;
        int y = bodyTop;

        ProfileMenuFeature.Identity id = ProfileMenuFeature.identity();
        // Local player's face, framed.
        if (field_22787 != null && field_22787.field_1724 != null) {
            class_7532.method_52722(g, field_22787.field_1724.method_52814(), x, y, 32);
            PartyFeature.faceFrame(g, x, y, 32);
        }
        int tx = x + 40;
        // Name falls back from the identity record to the local player's profile name, then to an
        // empty string when neither exists.
        String nm = id != null ? id.name()
            : (field_22787 != null && field_22787.field_1724 != null ? field_22787.field_1724.method_7334().getName() : "");
        g.method_51439(this.field_22793, class_2561.method_43470(nm).method_27692(class_124.field_1065), tx, y + 1, 0xFFFFD24D, true);
        if (id != null) {
            g.method_51433(this.field_22793, id.clazz() + "   \u00b7   Level " + id.level()
                + (id.prestige() > 0 ? "   \u00b7   Prestige " + id.prestige() : ""), tx, y + 13, 0xFFBFC4D2, true);
            int barX = tx, barW = right - tx, barY = y + 26;
            g.method_25294(barX, barY, barX + barW, barY + 7, 0xFF23232D);
            // Fill width is clamped to the bar. With barW 300 and pct 42.5, the fill is 127px; a
            // pct above 100 fills the whole bar.
            g.method_25294(barX, barY, barX + (int) (barW * Math.min(1f, id.pct() / 100f)), barY + 7, 0xFF5DB0E8);
            // Locale.ROOT grouping gives output like 12345 -> "12,345" whatever the user's locale.
            String pr = fmt(id.cur()) + " / " + fmt(id.max()) + "   (" + String.format(Locale.ROOT, "%.1f", id.pct()) + "%)";
            g.method_51433(this.field_22793, pr, barX, barY + 10, 0xFF8A8E9A, true);
        }

        // Buffs — 7 slots in a row, anchored to the right edge.
        List<class_1799> bf = ProfileMenuFeature.buffs();
        final int N = 7, STEP = 20, SZ = 18;
        // Row width is N*STEP minus the trailing gap: 7*20 - 2 = 138px, so the last slot ends
        // exactly at right.
        int bx0 = right - (N * STEP - (STEP - SZ)), by = y;
        g.method_51433(this.field_22793, "Buffs", bx0 - this.field_22793.method_1727("Buffs") - 6, by + 5, 0xFF8A8E9A, true);
        for (int i = 0; i < N; i++) {
            int sx = bx0 + i * STEP, sy = by;
            g.method_25294(sx, sy, sx + SZ, sy + SZ, 0xFF181820);
            PartyFeature.faceFrame(g, sx + 1, sy + 1, 16);
            // Slots past the buff list size stay as empty frames, and buffs after the seventh are
            // not shown.
            if (i < bf.size()) {
                g.method_51427(bf.get(i), sx + 1, sy + 1);
                if (mouseX >= sx && mouseX < sx + SZ && mouseY >= sy && mouseY < sy + SZ) hoverBuff = bf.get(i);
            }
        }

        // Stat columns — box height fits the content up to the bottom edge;
        // overflowing content is clipped and scrollable. All-zero rows drop to
        // the bottom, dimmed.
        int colTop = y + 52;
        int availBottom = bottom - 6;
        // Three equal columns with two gaps. A 400px span gives (400 - 16) / 3 = 128px, and any
        // remainder pixels are dropped.
        int colW = (right - left - GAP * 2) / 3;
        // The tallest column sets a common content height, so all three boxes share one bottom
        // edge and one scroll range.
        int contentH = Math.max(measureContent(ProfileMenuFeature.offense()),
            Math.max(measureContent(ProfileMenuFeature.defense()),
                     measureContent(ProfileMenuFeature.profBlock())));
        // 19px is the title strip. Example: colTop 100, contentH 200, availBottom 250 gives
        // boxBottom 250, visibleH 131 and profMaxScroll 69.
        int boxBottom = Math.min(availBottom, colTop + 19 + contentH);
        int visibleH = boxBottom - colTop - 19;
        profColTop = colTop;
        profBoxBottom = boxBottom;
        profMaxScroll = Math.max(0, contentH - visibleH);
        // Clamps again in case the content shrank since the last scroll.
        profileScroll = Math.max(0, Math.min(profileScroll, profMaxScroll));

        statBox(g, left, colTop, colW, boxBottom, "Offense", 0xFFE89A6A, ProfileMenuFeature.offense(), true, mouseX, mouseY);
        statBox(g, left + colW + GAP, colTop, colW, boxBottom, "Defense", 0xFF6FA8D8, ProfileMenuFeature.defense(), true, mouseX, mouseY);
        statBox(g, left + 2 * (colW + GAP), colTop, colW, boxBottom, "Professions", 0xFF8FD08F,
            ProfileMenuFeature.profBlock(), false, mouseX, mouseY);

        // Slim scrollbar when content overflows.
        if (profMaxScroll > 0) {
            int trackX = right - 2, trackTop = colTop + 17, trackH = boxBottom - trackTop - 1;
            // Thumb length is proportional to the visible share, with a 12px minimum; the long
            // cast keeps the product from overflowing. Continuing the example: trackH 132 gives
            // 132 * 131 / 200 = 86px.
            int thumbH = Math.max(12, (int) ((long) trackH * visibleH / (visibleH + profMaxScroll)));
            // Maps the scroll offset onto the free track, so offset 0 puts the thumb at the top
            // and profMaxScroll puts it at the bottom.
            int thumbY = trackTop + (int) ((long) (trackH - thumbH) * profileScroll / profMaxScroll);
            g.method_25294(trackX, thumbY, trackX + 2, thumbY + thumbH, 0xFF5A5A6A);
        }
    }

    /** One stat panel with zebra rows, hover highlight, and a clip window that
     *  scrolls content (profileScroll) when it overflows. With {@code dimZeros}
     *  it reorders all-zero rows to the bottom in a muted color. */
    private void statBox(class_332 g, int x, int y, int w, int boxBottom, String title, int titleColor,
                         List<String> lines, boolean dimZeros, int mouseX, int mouseY) {
        int h = boxBottom - y;
        g.method_25294(x, y, x + w, y + h, 0xF0121218);
        g.method_25294(x, y, x + w, y + 1, 0xFF2F2F3A);
        g.method_25294(x, y + h - 1, x + w, y + h, 0xFF2F2F3A);
        g.method_25294(x, y, x + 1, y + h, 0xFF2F2F3A);
        g.method_25294(x + w - 1, y, x + w, y + h, 0xFF2F2F3A);
        g.method_51433(this.field_22793, title, x + 8, y + 6, titleColor, true);

        // Reorder: zero rows last (muted). list preserves in-group order.
        List<String> ordered = lines;
        // Stable partition: non-zero rows keep their order, followed by the zero rows in their own
        // order.
        if (dimZeros) {
            ordered = new ArrayList<>();
            List<String> zeros = new ArrayList<>();
            for (String l : lines) (isZeroStat(l) ? zeros : ordered).add(l);
            ordered.addAll(zeros);
        }

        // The clip excludes the border and the 17px title strip, so scrolled rows never draw over
        // the header.
        g.method_44379(x + 1, y + 17, x + w - 1, y + h - 1);
        // All three columns use the same profileScroll, which is why contentH is taken as their
        // maximum.
        int ly = y + 18 - profileScroll;
        int rowIdx = 0;
        // Rows scrolled outside the clip still have coordinates, so hover is allowed only while
        // the cursor is inside the visible window.
        boolean inBox = mouseX >= x + 1 && mouseX < x + w - 1 && mouseY >= y + 17 && mouseY < y + h - 1;
        for (String line : ordered) {
            // A blank line is a 5px spacer and does not advance rowIdx, so zebra striping
            // continues unbroken across it.
            if (line.isEmpty()) { ly += 5; continue; }
            boolean zero = dimZeros && isZeroStat(line);
            boolean hov = inBox && mouseY >= ly - 1 && mouseY < ly + 9;
            if (hov) g.method_25294(x + 1, ly - 1, x + w - 1, ly + 9, 0x22FFFFFF);
            else if ((rowIdx & 1) == 1) g.method_25294(x + 1, ly - 1, x + w - 1, ly + 9, 0x14FFFFFF);
            int c = line.indexOf(':');
            // Splits at the first colon; a line without one, or starting with one, is drawn whole
            // in the label position.
            if (c > 0) {
                String label = line.substring(0, c), val = line.substring(c + 1).trim();
                g.method_51433(this.field_22793, label, x + 8, ly, zero ? 0xFF55585F : 0xFF8A8E9A, false);
                // Values are right-aligned 8px inside the box edge.
                g.method_51433(this.field_22793, val, x + w - 8 - this.field_22793.method_1727(val), ly, zero ? 0xFF55585F : 0xFFCDD3DF, false);
            } else {
                g.method_51433(this.field_22793, line, x + 8, ly, zero ? 0xFF55585F : 0xFF9AA0AC, false);
            }
            ly += 10;
            rowIdx++;
        }
        g.method_44380();
    }

    /** Total pixel height of a stat box's entries (10px per line, 5px per blank). */
    private static int measureContent(List<String> lines) {
        int hh = 0;
        // Must match statBox's advance (10 per row, 5 per blank), or the scroll range and box
        // height drift from what is drawn.
        for (String l : lines) hh += l.isEmpty() ? 5 : 10;
        return hh;
    }

    /** True if the value part of a "Label: value" string has at least one
     *  number and every number in it is 0 (e.g. "Dual Wielding Chance: 0.00%"). */
    private static boolean isZeroStat(String line) {
        int c = line.indexOf(':');
        // Only the text after the first colon is checked. "Armor: 0 / 5" returns false because of
        // the 5, and "Speed: -" returns false because it contains no number.
        String val = c > 0 ? line.substring(c + 1) : line;
        Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?").matcher(val);
        boolean sawNum = false;
        while (m.find()) {
            sawNum = true;
            try { if (Double.parseDouble(m.group()) != 0) return false; }
            catch (NumberFormatException ignored) { }
        }
        return sawNum;
    }

    /** Tooltip for a hovered buff icon. "for Ns" durations in the lore count
     *  down from the time the buffs were read. */
    private void renderBuffTooltip(class_332 g, int mouseX, int mouseY) {
        long base = ProfileMenuFeature.buffReadMs();
        // A zero timestamp means no read time is known, so no time is subtracted; elapsed time is
        // truncated to whole seconds.
        long elapsed = base == 0 ? 0 : (System.currentTimeMillis() - base) / 1000L;
        List<class_2561> tip = new ArrayList<>();
        tip.add(hoverBuff.method_7964());
        class_9290 lore = hoverBuff.method_57824(class_9334.field_49632);
        // Items without a lore component get a tooltip with just their name.
        if (lore != null) {
            for (class_2561 c : lore.comp_2400())
                tip.add(class_2561.method_43470(liveDurations(c.getString(), elapsed)).method_27692(class_124.field_1080));
        }
        g.method_51434(this.field_22793, tip, mouseX, mouseY);
    }

    /** Strip formatting codes and replace each "for Ns" in a lore line with the
     *  time left after {@code elapsedSecs}, clamped at 0. */
    private static String liveDurations(String line, long elapsedSecs) {
        // Formatting codes are stripped before matching so a code inside "for 30s" cannot break
        // the match. Every lore line then gets one uniform color in the tooltip.
        Matcher m = Pattern.compile("for (\\d+)s").matcher(line.replaceAll("\u00a7.", ""));
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            // Example: "for 90s" with 30 seconds elapsed leaves 60, which is rendered as "for 1m
            // 0s".
            int remain = (int) Math.max(0, Long.parseLong(m.group(1)) - elapsedSecs);
            // quoteReplacement makes the text literal, so '$' or '\' are never read as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement("for " + fmtDur(remain)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static String fmtDur(int secs) {
        // Hours drop the seconds: 3725 gives "1h 2m", while 125 gives "2m 5s" and 59 gives "59s".
        if (secs >= 3600)  return (secs / 3600) + "h " + ((secs % 3600) / 60) + "m";
        if (secs >= 60)    return (secs / 60) + "m " + (secs % 60) + "s";
        return secs + "s";
    }

    // ── progression cards (scrollable) ─────────────────────────────────

    private static int cardHeight(ProfileMenuFeature.ProgEntry e) { return 44 + e.perks().size() * 10; }

    private int totalCardsH() {
        int t = 0;
        // Each card adds a 5px gap, including the last one. Two cards with 3 and 0 perks total 74
        // + 5 + 44 + 5 = 128.
        for (ProfileMenuFeature.ProgEntry e : ProfileMenuFeature.entries()) t += cardHeight(e) + 5;
        return t;
    }

    private void renderCards(class_332 g, int mouseX, int mouseY) {
        // The limit is recomputed every frame, so a shrinking entry list pulls the scroll back
        // into range.
        int maxScroll = Math.max(0, totalCardsH() - (bottom - bodyTop));
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        g.method_44379(left, bodyTop, right, bottom);
        int y = bodyTop - scroll;
        for (ProfileMenuFeature.ProgEntry e : ProfileMenuFeature.entries()) {
            int h = cardHeight(e);
            // Only cards that overlap the body are drawn; partly visible ones are trimmed by the
            // clip.
            if (y + h > bodyTop && y < bottom) drawCard(g, e, y, h);
            y += h + 5;
        }
        g.method_44380();
    }

    private void drawCard(class_332 g, ProfileMenuFeature.ProgEntry e, int y, int h) {
        int x0 = left, x1 = right, y1 = y + h;
        g.method_25294(x0, y, x1, y1, 0xFF16161E);
        g.method_25294(x0, y, x1, y + 1, 0xFF2C2C36);
        g.method_25294(x0, y1 - 1, x1, y1, 0xFF2C2C36);
        g.method_25294(x0, y, x0 + 1, y1, 0xFF2C2C36);
        g.method_25294(x1 - 1, y, x1, y1, 0xFF2C2C36);

        g.method_51427(e.icon(), x0 + 8, y + 8);
        int tx = x0 + 32;
        g.method_51433(this.field_22793, e.name(), tx, y + 7, 0xFFE8E8EE, true);
        String lv = "Lv " + e.level() + (e.prestige() > 0 ? "   \u00b7   Prestige " + e.prestige() : "");
        g.method_51433(this.field_22793, lv, x1 - 10 - this.field_22793.method_1727(lv), y + 7, 0xFFFFD24D, true);

        int barX = tx, barW = (x1 - 10) - tx, barY = y + 20;
        g.method_25294(barX, barY, barX + barW, barY + 5, 0xFF23232D);
        g.method_25294(barX, barY, barX + (int) (barW * Math.min(1f, e.pct() / 100f)), barY + 5, 0xFF5DB06A);
        String pr = fmt(e.cur()) + " / " + fmt(e.max()) + "   (" + String.format(Locale.ROOT, "%.1f", e.pct()) + "%)";
        g.method_51433(this.field_22793, pr, barX, barY + 7, 0xFF8A8E9A, false);

        // Perks start 40px down, which is why cardHeight's base is 44 plus 10px per perk.
        int py = y + 40;
        for (String perk : e.perks()) {
            int c = perk.indexOf(':');
            if (c > 0) {
                g.method_51433(this.field_22793, perk.substring(0, c), tx, py, 0xFF8FB0C0, false);
                String val = perk.substring(c + 1).trim();
                // Values sit in a fixed column 150px right of the label start.
                g.method_51433(this.field_22793, val, tx + 150, py, 0xFFB8D0DC, false);
            } else {
                g.method_51433(this.field_22793, perk, tx, py, 0xFF8FB0C0, false);
            }
            py += 10;
        }
    }

    private static String fmt(long n) { return String.format(Locale.ROOT, "%,d", n); }

    // ── input ──────────────────────────────────────────────────────────

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The tab strip gets the click first; other clicks pass to the base handler.
        if (ProfileTabs.click(mx, my, button, tabHits, ProfileTabs.of(ProfileMenuFeature.activeTab()))) return true;
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        if (ProfileMenuFeature.activeTab() == ProfileMenuFeature.Tab.PROFILE) {
            // The wheel scrolls the columns only when their content overflows and the cursor is
            // within their vertical band.
            if (profMaxScroll > 0 && my >= profColTop && my < profBoxBottom) {
                // Each wheel unit moves 24px; a positive dy scrolls toward the top, and the result
                // is clamped to [0, profMaxScroll].
                profileScroll = Math.max(0, Math.min(profMaxScroll, profileScroll - (int) (dy * 24)));
                return true;
            }
            return super.method_25401(mx, my, dx, dy);
        }
        if (my >= bodyTop && my < bottom) {
            int maxScroll = Math.max(0, totalCardsH() - (bottom - bodyTop));
            scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (dy * 24)));
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    @Override
    public boolean method_25421() { return false; }

    /**
     * The feature is notified before the base close runs.
     */
    @Override
    public void method_25419() { ProfileMenuFeature.onScreenClosed(); super.method_25419(); }
}
