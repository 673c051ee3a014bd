/*
 * Draws the detail view of the quest returned by QuestMenuFeature.detail() and turns clicks into
 * calls back into QuestMenuFeature. Each frame, drawing lays out two panels and a button row. It
 * stores the button edges and the tab hit list in fields, and the click handler reads them, so
 * clicks follow the most recent frame's layout. A Track or Abandon button that is not shown gets
 * -1 edges so it cannot be hit. The armAbandon flag is the only state carried from click to click,
 * and it makes Abandon a two-click action.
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
 * Detail panel for one quest: objectives and rewards with Back / Track /
 * Abandon buttons. Abandon needs a second click to confirm.
 */
@Environment(EnvType.CLIENT)
public class QuestDetailScreen extends class_437 {

    /**
     * Inset in pixels from both side edges; left and right are derived from it.
     */
    private static final int MARGIN = 16;

    private int left, right, bodyTop;
    private int trackX0, trackX1;
    private int abandonX0, abandonX1;
    private int backX0, backX1;
    private int btnY;
    private List<ProfileTabs.Hit> tabHits = new ArrayList<>();
    /**
     * True after the first click on Abandon, so the next click on it abandons; cleared by any
     * other click outside the tab strip and by onDataChanged.
     */
    private boolean armAbandon = false;

    public QuestDetailScreen() { super(class_2561.method_43470("Quest Details")); }

    /** Disarms the abandon confirmation when the quest data changes. */
    public void onDataChanged() { armAbandon = false; }

    @Override
    protected void method_25426() {
        // Only the horizontal bounds and the body top are fixed here; button positions depend on
        // label widths and quest data, so they are set while drawing. A screen width of 400 gives
        // left 16 and right 384.
        left = MARGIN; right = this.field_22789 - MARGIN; bodyTop = 54;
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // The base class's background call is made directly because this class's own override of
        // it draws nothing; the opaque colour that follows covers the whole screen.
        super.method_25420(g, mouseX, mouseY, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);

        // The returned list is kept so the click handler can hand it back to ProfileTabs.click.
        tabHits = ProfileTabs.render(g, this.field_22793, left, right, mouseX, mouseY, ProfileTabs.Active.QUESTS);

        QuestMenuFeature.QuestDetail d = QuestMenuFeature.detail();
        // With no detail only the tab strip is drawn, and the button fields keep the values set by
        // the last frame that had data.
        if (d == null) { super.method_25394(g, mouseX, mouseY, delta); return; }

        g.method_51439(this.field_22793, class_2561.method_43470(d.title()), left, bodyTop, 0xFFFFD24D, true);

        // Two panels: objectives (left), rewards (right).
        int colW = (right - left - 12) / 2;
        // Each panel is half the width left after a 12 px gutter: with left 16 and right 384, colW
        // is (368 - 12) / 2 = 178, so objectives span 16..194 and rewards start at 206. Panels
        // stop 44 px above the bottom, leaving room for the button row.
        int boxTop = bodyTop + 16, boxBottom = this.field_22790 - 44;
        panel(g, left, boxTop, left + colW, boxBottom);
        g.method_51433(this.field_22793, "Objectives", left + 10, boxTop + 8, 0xFF7FB6E8, true);
        int oy = boxTop + 24;
        // Each objective takes a 12 px line and is trimmed to colW - 24 so it fits between the
        // indent and the panel's right border.
        for (String o : d.objectives()) {
            g.method_51433(this.field_22793, "\u2022 " + trim(o, colW - 24), left + 12, oy, 0xFFDDE0E6, true);
            oy += 12;
        }

        int rx = left + colW + 12;
        panel(g, rx, boxTop, right, boxBottom);
        g.method_51433(this.field_22793, "Rewards", rx + 10, boxTop + 8, 0xFFFFD24D, true);
        int ry = boxTop + 24;
        if (d.rewards().isEmpty())
            g.method_51433(this.field_22793, "None listed.", rx + 12, ry, 0xFF6A6A78, true);
        for (String r : d.rewards()) {
            g.method_51433(this.field_22793, "+ " + trim(r, right - rx - 24), rx + 12, ry, 0xFFB8E0B8, true);
            ry += 12;
        }

        // Buttons row.
        btnY = this.field_22790 - 32;
        // Back always sits at the left edge; its right edge backX1 is where Track starts, 8 px
        // further on.
        backX0 = left; backX1 = backX0 + drawBtn(g, backX0, btnY, "Back", 0xFF2A2A34, 0xFFCBD2DA, mouseX, mouseY);
        // A negative slot means the action is not offered; the -1 bounds make the click handler's
        // >= 0 test skip that button.
        if (d.trackSlot() >= 0) {
            trackX0 = backX1 + 8; trackX1 = trackX0 + drawBtn(g, trackX0, btnY, "Track", 0xFF1F3A4A, 0xFF8FD0F0, mouseX, mouseY);
        } else { trackX0 = trackX1 = -1; }
        if (d.abandonSlot() >= 0) {
            String lbl = armAbandon ? "Confirm abandon" : "Abandon";
            // Abandon is right-aligned, so its width is measured first without drawing and the
            // button is then drawn at right - w; the label, and with it the width, changes once
            // the confirm state is armed.
            int w = drawBtn(g, 0, btnY, lbl, armAbandon ? 0xFF5A2020 : 0xFF3A2020, 0xFFE88A8A, mouseX, mouseY, true);
            abandonX1 = right; abandonX0 = right - w;
            drawBtn(g, abandonX0, btnY, lbl, armAbandon ? 0xFF5A2020 : 0xFF3A2020, 0xFFE88A8A, mouseX, mouseY);
        } else { abandonX0 = abandonX1 = -1; }

        super.method_25394(g, mouseX, mouseY, delta);
    }

    /**
     * Paints the rectangle in a near-opaque dark colour, then four 1 px strips just inside its
     * edges as a border.
     */
    private void panel(class_332 g, int x0, int y0, int x1, int y1) {
        g.method_25294(x0, y0, x1, y1, 0xF0121218);
        int edge = 0xFF2F2F3A;
        g.method_25294(x0, y0, x1, y0 + 1, edge); g.method_25294(x0, y1 - 1, x1, y1, edge);
        g.method_25294(x0, y0, x0 + 1, y1, edge); g.method_25294(x1 - 1, y0, x1, y1, edge);
    }

    private int drawBtn(class_332 g, int x, int y, String label, int bg, int fg, int mouseX, int mouseY) {
        return drawBtn(g, x, y, label, bg, fg, mouseX, mouseY, false);
    }

    /**
     * Buttons are 16 px tall with 9 px padding on each side, so the width is the label width + 18.
     * With measureOnly the width is returned before anything is drawn. Hover uses half-open
     * bounds, matching the click tests.
     */
    private int drawBtn(class_332 g, int x, int y, String label, int bg, int fg, int mouseX, int mouseY, boolean measureOnly) {
        int pad = 9, w = this.field_22793.method_1727(label) + pad * 2, h = 16;
        if (measureOnly) return w;
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        g.method_25294(x, y, x + w, y + h, hover ? brighten(bg) : bg);
        g.method_51433(this.field_22793, label, x + pad, y + 4, fg, false);
        return w;
    }

    /**
     * Adds 24 to each of red, green and blue, capped at 255, and forces full alpha; 0xFF2A2A34
     * becomes 0xFF42424C.
     */
    private int brighten(int c) {
        int r = Math.min(255, ((c >> 16) & 0xFF) + 24), gg = Math.min(255, ((c >> 8) & 0xFF) + 24),
                b = Math.min(255, (c & 0xFF) + 24);
        return 0xFF000000 | (r << 16) | (gg << 8) | b;
    }

    /**
     * Returns the text unchanged if it fits in maxW pixels; otherwise it drops trailing characters
     * until the text plus an ellipsis fits. It stops at one character, so the result can still be
     * wider than a very small maxW.
     */
    private String trim(String text, int maxW) {
        if (this.field_22793.method_1727(text) <= maxW) return text;
        while (text.length() > 1 && this.field_22793.method_1727(text + "...") > maxW)
            text = text.substring(0, text.length() - 1);
        return text + "...";
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Tab clicks are handled first and return before the disarm below, so they leave the
        // confirm state as it was.
        if (ProfileTabs.click(mx, my, button, tabHits, ProfileTabs.Active.QUESTS)) return true;
        // Only left clicks inside the 16 px button row reach the button tests; Back needs no
        // availability check because it is always drawn.
        if (button == 0 && my >= btnY && my < btnY + 16) {
            if (mx >= backX0 && mx < backX1) { QuestMenuFeature.detailBack(); return true; }
            if (trackX0 >= 0 && mx >= trackX0 && mx < trackX1) { QuestMenuFeature.detailTrack(); return true; }
            if (abandonX0 >= 0 && mx >= abandonX0 && mx < abandonX1) {
                // The first click only arms. The next one, made while the label reads Confirm
                // abandon, calls detailAbandon.
                if (armAbandon) QuestMenuFeature.detailAbandon();
                else armAbandon = true;
                return true;
            }
        }
        armAbandon = false;                       // any other click disarms confirm
        return super.method_25402(mx, my, button);
    }

    @Override public boolean method_25421() { return false; }

    @Override
    public void method_25419() {
        // QuestMenuFeature is told about the close before the base class handles it.
        QuestMenuFeature.onScreenClosed();
        super.method_25419();
    }
}
