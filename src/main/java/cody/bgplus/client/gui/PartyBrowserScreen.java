/*
 * Shows the party list held by PartyMenuFeature in a centred panel, with a clipped, scrollable row
 * area and six control buttons beneath it. Init computes the layout and builds the buttons with
 * enabled flags read from the feature at that moment, so onDataChanged must re-run init for paging
 * or search state to show. Render draws the visible rows and records each one's y-range and slot
 * in hits. A click then joins the slot whose range contains the pointer, using the layout of the
 * last drawn frame. Closing notifies the feature before the screen closes.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.features.PartyMenuFeature;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/** Paged, searchable list of open parties. The data and all
 *  actions (paging, search, join) go through {@link PartyMenuFeature}. */
@Environment(EnvType.CLIENT)
public class PartyBrowserScreen extends class_437 {
    private static final int PANEL_W = 460;
    private static final int HEADER_H = 30;
    private static final int ROW_H = 22;
    private static final int PAD = 10;

    /**
     * All set in init from the current screen size.
     */
    private int panelX, panelY, panelW, panelH, listTop, listBottom, controlsY;
    /**
     * Pixel offset of the list. It survives re-inits and is re-clamped in each one.
     */
    private int scroll = 0;

    /** Y-range → entry slot, rebuilt every frame for click
     *  hit-testing of the rendered rows. */
    @Environment(EnvType.CLIENT)
    private record EntryHit(int y0, int y1, int slot) {}
    /**
     * Cleared and refilled by every render, and read by the click handler.
     */
    private final List<EntryHit> hits = new ArrayList<>();

    public PartyBrowserScreen() {
        super(class_2561.method_43470("Party Browser"));
    }

    /** Rebuilds the widgets when the screen is open. */
    public void onDataChanged() {
        // Does nothing before the screen has been opened, while field_22787 is still null.
        if (this.field_22787 != null) this.method_41843();
    }

    @Override
    protected void method_25426() {
        // The panel is at most 460 wide, with at least 20 pixels of margin per side on narrow
        // screens, and sits 40 pixels from the top and bottom.
        panelW = Math.min(PANEL_W, this.field_22789 - 40);
        panelX = (this.field_22789 - panelW) / 2;
        panelY = 40;
        panelH = this.field_22790 - 80;
        listTop = panelY + HEADER_H;
        // Controls sit 26 pixels above the panel bottom, and the list ends 8 pixels above them.
        controlsY = panelY + panelH - 26;
        listBottom = controlsY - 8;
        // Re-clamps the scroll because the entry count or screen height may have changed since the
        // last init.
        scroll = Math.max(0, Math.min(scroll, maxScroll()));

        // Six equal-width controls; enabled flags come from the feature.
        int n = 6, gap = 4;
        // Width left after padding and five gaps, split six ways; for panelW 460 that is
        // (460-20-20)/6 = 70.
        int bw = (panelW - 20 - gap * (n - 1)) / n;
        int x = panelX + PAD;
        addControl(x, class_2561.method_43470("◀ Prev"), PartyMenuFeature.hasPrev(),
                b -> PartyMenuFeature.browserPrev(), bw);
        addControl(x += bw + gap, class_2561.method_43470("Next ▶"), PartyMenuFeature.hasNext(),
                b -> PartyMenuFeature.browserNext(), bw);
        addControl(x += bw + gap, class_2561.method_43470("Refresh"), PartyMenuFeature.hasRefresh(),
                b -> PartyMenuFeature.browserRefresh(), bw);
        addControl(x += bw + gap, class_2561.method_43470("Search"), PartyMenuFeature.hasSearch(),
                b -> PartyMenuFeature.browserSearch(), bw);
        // Clear uses the same enabled flag as Search.
        addControl(x += bw + gap, class_2561.method_43470("Clear"), PartyMenuFeature.hasSearch(),
                b -> PartyMenuFeature.browserClearSearch(), bw);
        addControl(x += bw + gap, class_2561.method_43470("Back"), true,
                b -> PartyMenuFeature.browserBack(), bw);
    }

    private void addControl(int x, class_2561 label, boolean active, class_4185.class_4241 onPress, int bw) {
        FlatButton btn = new FlatButton(x, controlsY, bw, 20, label, onPress);
        // A button whose feature flag is false is still added, but inactive.
        btn.field_22763 = active;
        this.method_37063(btn);
    }

    /**
     * For example, 12 entries (264 pixels) in a 200-pixel list allow 64 pixels of scroll.
     */
    private int maxScroll() {
        int content = PartyMenuFeature.browserEntries().size() * ROW_H;
        return Math.max(0, content - (listBottom - listTop));
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        // The empty override stops the base render from drawing a second background, so it is
        // drawn here once.
        super.method_25420(g, mouseX, mouseY, delta);

        g.method_25294(panelX - 4, panelY - 4, panelX + panelW + 4, panelY + panelH + 4, 0xF00E0E12);
        g.method_25294(panelX - 4, panelY - 4, panelX + panelW + 4, panelY - 3, 0xFF404048);
        g.method_25294(panelX - 4, panelY + panelH + 3, panelX + panelW + 4, panelY + panelH + 4, 0xFF404048);

        g.method_51439(this.field_22793, class_2561.method_43470("Party Browser").method_27692(class_124.field_1065),
                panelX + PAD, panelY + 11, 0xFFFFD700, true);
        String page = PartyMenuFeature.browserPage();
        if (!page.isBlank()) {
            String p = "Page " + page;
            g.method_51433(this.field_22793, p, panelX + panelW - PAD - this.field_22793.method_1727(p), panelY + 11,
                    0xFFA8A8B8, true);
        }

        List<PartyMenuFeature.BrowserEntry> entries = PartyMenuFeature.browserEntries();
        // On an empty list it stays empty, so clicks join nothing.
        hits.clear();

        if (entries.isEmpty()) {
            g.method_25300(this.field_22793, "No parties found - try Refresh or Search.",
                    panelX + panelW / 2, (listTop + listBottom) / 2 - 4, 0xFF8A8A98);
            // Widgets are still drawn on the empty-list path.
            super.method_25394(g, mouseX, mouseY, delta);
            return;
        }

        g.method_44379(panelX, listTop, panelX + panelW, listBottom);
        int y = listTop - scroll;
        for (PartyMenuFeature.BrowserEntry e : entries) {
            // Partly visible rows count as visible. Hover also requires the pointer inside the
            // list area, so the clipped-off part of a row does not highlight.
            boolean visible = y + ROW_H > listTop && y < listBottom;
            boolean hover = visible && mouseX >= panelX + PAD && mouseX <= panelX + panelW - PAD
                    && mouseY >= y && mouseY < y + ROW_H && mouseY >= listTop && mouseY < listBottom;
            if (visible) {
                if (hover) g.method_25294(panelX + PAD - 2, y, panelX + panelW - PAD + 2, y + ROW_H - 2, 0x33FFFFFF);
                g.method_51433(this.field_22793, e.name(), panelX + PAD + 2, y + 2, hover ? 0xFFFFFFFF : 0xFFE0E0E8, true);
                if (!e.sub().isBlank())
                    g.method_51433(this.field_22793, e.sub(), panelX + PAD + 2, y + 11, 0xFFA0A0B0, true);
                String join = "Join ▶";
                g.method_51433(this.field_22793, join, panelX + panelW - PAD - this.field_22793.method_1727(join), y + 6,
                        hover ? 0xFF7FE07F : 0xFF509050, true);
                // Only visible rows are recorded. A partly clipped row's range may extend past the
                // list, but the click handler also checks the list bounds.
                hits.add(new EntryHit(y, y + ROW_H, e.slot()));
            }
            y += ROW_H;
        }
        g.method_44380();

        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button == 0 && my >= listTop && my < listBottom) {
            for (EntryHit h : hits) {
                // The x range matches the hover test in render.
                if (my >= h.y0() && my < h.y1() && mx >= panelX + PAD && mx <= panelX + panelW - PAD) {
                    PartyMenuFeature.browserJoin(h.slot());
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double dx, double dy) {
        if (my >= listTop && my < listBottom) {
            // One scroll unit moves one row (22 pixels), clamped to 0..maxScroll. Scrolling
            // outside the list goes to super.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) (dy * ROW_H)));
            return true;
        }
        return super.method_25401(mx, my, dx, dy);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // The feature is told first, then the base close runs.
        PartyMenuFeature.onScreenClosed();
        super.method_25419();
    }
}
