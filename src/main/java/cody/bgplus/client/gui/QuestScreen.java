/*
 * Lists either the active quests or the completed-quest history from QuestMenuFeature, whichever
 * view it reports, in a scrollable viewport below the tab strip and two sub-tab pills. Each frame
 * rebuilds the card hit list and the pill bounds while drawing. The click handler tests against
 * that last frame's layout, so a click relies on the frame drawn before it. Scroll is a pixel
 * offset shared by drawing, wheel handling and the data and view callbacks, and it is bounded by
 * maxScroll, which uses the current view's row count and row height.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.features.QuestMenuFeature;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * Quests page: a list of active quest cards and a two-column history of
 * completed quests, switched by two sub-tabs.
 */
@Environment(EnvType.CLIENT)
public class QuestScreen extends class_437 {

    private static final int MARGIN = 16;
    /**
     * Row pitch in pixels for active cards; each card is drawn 4 px shorter, leaving a gap.
     */
    private static final int ROW_ACTIVE = 50;
    /**
     * Row pitch for history rows, each holding up to two cards side by side.
     */
    private static final int ROW_HIST = 46;

    private int left, right, listTop, listBottom;
    /**
     * Pixel offset of the list content above listTop, kept within 0..maxScroll().
     */
    private int scroll = 0;
    private List<ProfileTabs.Hit> tabHits = new ArrayList<>();

    @Environment(EnvType.CLIENT)
    private record QHit(int x0, int y0, int x1, int y1, int slot, String name, boolean active) {}
    /**
     * Cleared and refilled every frame with only the cards drawn inside the viewport.
     */
    private final List<QHit> hits = new ArrayList<>();

    // Sub-view toggle (Active / History) drawn as two pills.
    private int subActiveX0, subActiveX1, subHistX0, subHistX1, subY;

    public QuestScreen() { super(class_2561.method_43470("Quests")); }

    /** Fresh data arrived -- re-clamp scroll against the new row count. */
    public void onDataChanged() {
        // Only lowers scroll; it stays at 0 or above because both scroll and maxScroll are
        // non-negative.
        if (this.field_22787 != null) scroll = Math.min(scroll, maxScroll());
    }

    /** Active/History sub-view switched -- reset scroll to the top. */
    public void onViewChanged() { scroll = 0; }

    @Override
    protected void method_25426() {
        left = MARGIN; right = this.field_22789 - MARGIN;
        // The viewport starts 22 px below the pills, at y 69, and ends MARGIN above the bottom;
        // scroll is re-clamped because a new size changes the viewport height.
        subY = 47; listTop = subY + 22; listBottom = this.field_22790 - MARGIN;
        scroll = Math.max(0, Math.min(scroll, maxScroll()));
    }

    private int rowH() { return QuestMenuFeature.view() == QuestMenuFeature.View.ACTIVE ? ROW_ACTIVE : ROW_HIST; }

    /** Two-column history rows vs single-column active rows. */
    private int rowCount() {
        // History shows two cards per row, so the row count rounds up: 5 completed quests make (5
        // + 1) / 2 = 3 rows.
        return QuestMenuFeature.view() == QuestMenuFeature.View.ACTIVE
                ? QuestMenuFeature.active().size()
                : (QuestMenuFeature.history().size() + 1) / 2;
    }

    private int maxScroll() {
        // Content height minus viewport height, floored at 0: 6 active quests at 50 px are 300 px,
        // so with a 200 px viewport scroll can reach 100.
        return Math.max(0, rowCount() * rowH() - (listBottom - listTop));
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25420(g, mouseX, mouseY, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);

        tabHits = ProfileTabs.render(g, this.field_22793, left, right, mouseX, mouseY, ProfileTabs.Active.QUESTS);
        renderSubTabs(g, mouseX, mouseY);   // Active / History pills

        // Must be cleared before drawing, since each drawn card appends its own entry.
        hits.clear();
        g.method_44379(left, listTop, right, listBottom);   // clip cards to viewport
        if (QuestMenuFeature.view() == QuestMenuFeature.View.ACTIVE) renderActive(g, mouseX, mouseY);
        else renderHistory(g, mouseX, mouseY);
        g.method_44380();

        super.method_25394(g, mouseX, mouseY, delta);
    }

    private void renderSubTabs(class_332 g, int mouseX, int mouseY) {
        boolean activeSel = QuestMenuFeature.view() == QuestMenuFeature.View.ACTIVE;
        String aLbl = "Active \u00b7 " + QuestMenuFeature.active().size();
        String hLbl = "History \u00b7 " + QuestMenuFeature.history().size();

        // Each pill is its label width plus 10 px padding on each side, with a 6 px gap between
        // pills. The labels include list counts, so the bounds are recomputed every frame.
        subActiveX0 = left;  subActiveX1 = subActiveX0 + this.field_22793.method_1727(aLbl) + 20;
        subHistX0 = subActiveX1 + 6; subHistX1 = subHistX0 + this.field_22793.method_1727(hLbl) + 20;

        pill(g, subActiveX0, subActiveX1, aLbl, activeSel, 0xFF7FB6E8, 0xFF1B2630, 0xFF29455C);
        pill(g, subHistX0, subHistX1, hLbl, !activeSel, 0xFFFFD24D, 0xFF23231D, 0xFF4A4327);
        String esc = "Esc to close";
        g.method_51433(this.field_22793, esc, right - this.field_22793.method_1727(esc), subY + 4, 0xFF6A6A78, true);
    }

    /**
     * The unselected pill gets a faint translucent white fill and grey text; the selected one gets
     * its own fill, a 1 px border and its accent colour.
     */
    private void pill(class_332 g, int x0, int x1, String label, boolean sel, int fg, int bgSel, int border) {
        g.method_25294(x0, subY, x1, subY + 16, sel ? bgSel : 0x22FFFFFF);
        if (sel) {
            g.method_25294(x0, subY, x1, subY + 1, border); g.method_25294(x0, subY + 15, x1, subY + 16, border);
            g.method_25294(x0, subY, x0 + 1, subY + 16, border); g.method_25294(x1 - 1, subY, x1, subY + 16, border);
        }
        g.method_51433(this.field_22793, label, x0 + 10, subY + 4, sel ? fg : 0xFF8A8A98, true);
    }

    private void renderActive(class_332 g, int mouseX, int mouseY) {
        List<QuestMenuFeature.ActiveQuest> list = QuestMenuFeature.active();
        if (list.isEmpty()) {
            String m = "No active quests."; String s = "Visit a quest-giver to start one.";
            g.method_51433(this.field_22793, m, left + (right - left - this.field_22793.method_1727(m)) / 2, listTop + 40, 0xFFAEB4C2, true);
            g.method_51433(this.field_22793, s, left + (right - left - this.field_22793.method_1727(s)) / 2, listTop + 54, 0xFF6A6A78, true);
            return;
        }
        // Cards start at listTop shifted up by scroll. Only cards overlapping the viewport are
        // drawn and added to hits, but y advances for every card so positions stay fixed.
        int y = listTop - scroll;
        for (QuestMenuFeature.ActiveQuest q : list) {
            if (y + ROW_ACTIVE > listTop && y < listBottom) drawActiveCard(g, q, y, mouseX, mouseY);
            y += ROW_ACTIVE;
        }
    }

    private void drawActiveCard(class_332 g, QuestMenuFeature.ActiveQuest q, int y, int mouseX, int mouseY) {
        int x0 = left, x1 = right, y1 = y + ROW_ACTIVE - 4;
        // Hover is tested only over the part of the card inside the viewport, so a card partly
        // scrolled out does not react to the pointer beyond the list area.
        boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= Math.max(y, listTop) && mouseY < Math.min(y1, listBottom);
        g.method_25294(x0, y, x1, y1, hover ? 0xFF1B1B24 : 0xFF16161E);
        box(g, x0, y, x1, y1, 0xFF2C2C36);
        g.method_25294(x0, y, x0 + 3, y1, 0xFF5FBF6A);                 // accent bar

        g.method_51427(q.icon(), x0 + 8, y + 7);
        int tx = x0 + 30;
        g.method_51433(this.field_22793, q.name(), tx, y + 7, 0xFFEEF0F4, true);
        if (!q.objective().isBlank())
            g.method_51433(this.field_22793, trim(q.objective(), x1 - tx - 12), tx, y + 19, 0xFF9AA0AC, true);

        // The bar is shown only when the maximum is positive, which also keeps the division
        // defined. The fill fraction is capped at 1: 3 of 10 on a 220 px bar fills 66 px, and 12
        // of 10 fills it all. The bar's width is capped at 220 px and leaves at least 70 px for
        // the count.
        if (q.progressMax() > 0) {
            int barX = tx, barW = Math.min(220, x1 - tx - 70), barY = y + 32, h = 6;
            float f = Math.min(1f, (float)q.progressCur() / q.progressMax());
            g.method_25294(barX, barY, barX + barW, barY + h, 0xFF23232D);
            g.method_25294(barX, barY, barX + (int)(barW * f), barY + h, 0xFF5FBF6A);
            String cnt = q.progressCur() + " / " + q.progressMax();
            g.method_51433(this.field_22793, cnt, barX + barW + 6, barY - 1, 0xFFCBD2DA, true);
        }
        if (hover) {
            // Hint the right-click shortcut on the hovered card.
            String hint = "L: details  R: track";
            g.method_51433(this.field_22793, hint, x1 - 8 - this.field_22793.method_1727(hint), y + 7, 0xFF6A6A78, false);
        }
        // These bounds cover the whole card, including any part scrolled out of view; the click
        // handler's own listTop/listBottom check rules out those parts.
        hits.add(new QHit(x0, y, x1, y1, q.slot(), q.name(), true));
    }

    private void renderHistory(class_332 g, int mouseX, int mouseY) {
        List<QuestMenuFeature.HistoryQuest> list = QuestMenuFeature.history();
        if (list.isEmpty()) {
            String m = "No completed quests yet.";
            g.method_51433(this.field_22793, m, left + (right - left - this.field_22793.method_1727(m)) / 2, listTop + 40, 0xFFAEB4C2, true);
            return;
        }
        // Two columns share the width, with an 8 px gutter; card i goes to column i % 2 of row i /
        // 2, so index 3 is in the right column of row 1, at y = listTop - scroll + 46.
        int colW = (right - left - 8) / 2;
        for (int i = 0; i < list.size(); i++) {
            int col = i % 2, rowIdx = i / 2;
            int x0 = left + col * (colW + 8), x1 = x0 + colW, y = listTop - scroll + rowIdx * ROW_HIST;
            if (y + ROW_HIST > listTop && y < listBottom) drawHistoryCard(g, list.get(i), x0, x1, y, mouseX, mouseY);
        }
    }

    private void drawHistoryCard(class_332 g, QuestMenuFeature.HistoryQuest q, int x0, int x1, int y, int mouseX, int mouseY) {
        int y1 = y + ROW_HIST - 4;
        boolean hover = mouseX >= x0 && mouseX < x1 && mouseY >= Math.max(y, listTop) && mouseY < Math.min(y1, listBottom);
        g.method_25294(x0, y, x1, y1, hover ? 0xFF1B1B24 : 0xFF16161E);
        box(g, x0, y, x1, y1, 0xFF2C2C36);

        g.method_51427(q.icon(), x0 + 7, y + 7);
        int tx = x0 + 29;
        // With a level present, two spaces are added to the name, and the name is trimmed to leave
        // 36 px on the right, where the level label is drawn right-aligned.
        String name = q.name() + (q.level().isBlank() ? "" : "  ");
        g.method_51433(this.field_22793, trim(name, x1 - tx - 36), tx, y + 6, 0xFFEEF0F4, true);
        if (!q.level().isBlank()) {
            int lx = tx + this.field_22793.method_1727(trim(name, x1 - tx - 36)) - 30;
            String lv = "Lv " + q.level();
            // Level is right-aligned on the card.
            g.method_51433(this.field_22793, lv, x1 - 8 - this.field_22793.method_1727(lv), y + 6, 0xFF9AA0AC, true);
        }
        if (!q.location().isBlank())
            g.method_51433(this.field_22793, trim(q.location(), x1 - tx - 8), tx, y + 18, 0xFF9AA0AC, false);
        // One-time quests show a tick; repeatable ones show their completion count, for example
        // Completed ×3.
        String done = q.oneTime() ? "\u2714 Completed" : "Completed \u00d7" + q.completed();
        g.method_51433(this.field_22793, done, tx, y + 30, 0xFF5FBF6A, true);

        hits.add(new QHit(x0, y, x1, y1, q.slot(), q.name(), false));
    }

    private void box(class_332 g, int x0, int y0, int x1, int y1, int c) {
        g.method_25294(x0, y0, x1, y0 + 1, c); g.method_25294(x0, y1 - 1, x1, y1, c);
        g.method_25294(x0, y0, x0 + 1, y1, c); g.method_25294(x1 - 1, y0, x1, y1, c);
    }

    private String trim(String text, int maxW) {
        if (this.field_22793.method_1727(text) <= maxW) return text;
        while (text.length() > 1 && this.field_22793.method_1727(text + "...") > maxW)
            text = text.substring(0, text.length() - 1);
        return text + "...";
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Tab strip clicks are checked before anything else on the page.
        if (ProfileTabs.click(mx, my, button, tabHits, ProfileTabs.Active.QUESTS)) return true;

        // A click on the pill that is already selected is consumed without calling
        // QuestMenuFeature.
        if (button == 0 && my >= subY && my < subY + 16) {
            if (mx >= subActiveX0 && mx < subActiveX1) {
                if (QuestMenuFeature.view() == QuestMenuFeature.View.HISTORY) QuestMenuFeature.backToActive();
                return true;
            }
            if (mx >= subHistX0 && mx < subHistX1) {
                if (QuestMenuFeature.view() == QuestMenuFeature.View.ACTIVE) QuestMenuFeature.openHistory();
                return true;
            }
        }
        // Left-click a card = open details. Right-click on an ACTIVE card = track it.
        if ((button == 0 || button == 1) && my >= listTop && my < listBottom) {
            // Only cards drawn in the last frame are tested, and the first match wins.
            for (QHit h : hits) {
                if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) {
                    // A right click on a history card falls to the else branch and opens its
                    // details, just as a left click does.
                    if (button == 1 && h.active()) QuestMenuFeature.track(h.slot());
                    else QuestMenuFeature.openDetail(h.slot(), h.name());
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        if (my >= listTop && my < listBottom) {
            // One wheel step moves one row height, and a positive dy moves toward the top: on the
            // active view, a dy of -1 adds 50 px, then the value is clamped to 0..maxScroll().
            // Wheel input outside the list goes to the base class.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int)(dy * rowH())));
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // QuestMenuFeature is told about the close before the base class handles it.
        QuestMenuFeature.onScreenClosed();
        super.method_25419();
    }
}
