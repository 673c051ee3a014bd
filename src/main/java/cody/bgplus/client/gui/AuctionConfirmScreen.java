/*
 * Draws a buy or remove confirmation panel from the state that AuctionFeature.confirm() returns,
 * read fresh on every render pass. A button press inside the action or back rectangle sends that
 * state's actionSlot or backSlot to AuctionFeature.clickSlot. Render recomputes both button
 * rectangles each frame and stores them in fields that the press handler reads, so presses only
 * match where the last frame drew. With a null state the purchase title and buttons still draw,
 * but presses on them fall through to the base handler. Closing notifies
 * AuctionFeature.onScreenClosed before the base close runs.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.features.AuctionFeature;

import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/**
 * The buy/remove confirmation prompt: item, price, then
 * Buy/Remove or Back. Driven entirely by AuctionFeature.confirm().
 */
@Environment(EnvType.CLIENT)
public class AuctionConfirmScreen extends class_437 {

    /**
     * Panel rectangle, computed in method_25426 from the screen size and reused by every render.
     */
    private int panelX, panelY, panelW, panelH;
    /**
     * Button bounds, with x0/y0 inclusive and x1/y1 exclusive; they stay zero until the first
     * render, so an earlier press can satisfy neither mx >= 0 && mx < 0 nor its y test.
     */
    private int actX0, actX1, actY0, actY1;
    private int backX0, backX1, backY0, backY1;

    public AuctionConfirmScreen() {
        super(class_2561.method_43470("Confirm"));
    }

    public void onDataChanged() {
        /* the confirm layout is derived live from the state */
    }

    @Override
    protected void method_25426() {
        // The width caps at 300 but keeps a 20 px margin on each side: a screen 280 wide gives
        // panelW 240 and panelX (280-240)/2 = 20.
        panelW = Math.min(300, this.field_22789 - 40);
        panelH = 150;
        panelX = (this.field_22789 - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25420(g, mouseX, mouseY, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF101014);

        AuctionFeature.Confirm c = AuctionFeature.confirm();
        g.method_25294(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0121218);
        box(g, panelX, panelY, panelX + panelW, panelY + panelH, 0xFF2F2F3A);

        // A missing state is styled as a purchase.
        boolean buy = c == null || c.buy();
        String title = buy ? "Purchase this item?" : "Remove this listing?";
        g.method_51439(this.field_22793, class_2561.method_43470(title).method_27692(class_124.field_1065),
                panelX + 12, panelY + 10, 0xFFFFD24D, true);

        if (c != null) {
            int iy = panelY + 30;
            g.method_51427(c.icon(), panelX + 14, iy);
            int tx = panelX + 38;
            g.method_51433(this.field_22793, c.name(), tx, iy + 1, 0xFFEEF0F4, true);
            if (!c.seller().isBlank()) {
                g.method_51433(this.field_22793, "Seller: " + c.seller(), tx, iy + 13, 0xFF9AA0AC, false);
            }
            String price = (buy ? "Price: " : "Listed at: ") + fmt(c.price()) + "$";
            g.method_51439(this.field_22793, class_2561.method_43470(price), panelX + 14, panelY + 58, 0xFFFFD24D, true);
            if (!c.expire().isBlank()) {
                g.method_51433(this.field_22793, "Expires: " + c.expire(), panelX + 14, panelY + 70, 0xFF8A8E9A, false);
            }
        }

        int by = panelY + panelH - 26;
        // Two equal buttons with 10 px gaps: panelW 300 gives bw 135, action at panelX+10..145 and
        // back at panelX+155..290, leaving 10 px on the right.
        int bw = (panelW - 30) / 2;
        actX0 = panelX + 10;
        actX1 = actX0 + bw;
        actY0 = by;
        actY1 = by + 16;
        backX0 = actX1 + 10;
        backX1 = backX0 + bw;
        backY0 = by;
        backY1 = by + 16;
        // The price suffix appears only when a state exists, so with no state the label is just
        // "Buy".
        String actLabel = buy ? ("Buy" + (c != null ? " · " + fmt(c.price()) + "$" : "")) : "Remove";
        boolean actHover = hovering(actX0, actY0, actX1, actY1, mouseX, mouseY);
        g.method_25294(actX0, actY0, actX1, actY1, buy ? (actHover ? 0xFF2A5A30 : 0xFF1F3A24) : (actHover ? 0xFF5A2A2A : 0xFF3A2020));
        center(g, actLabel, actX0, actX1, actY0 + 4, buy ? 0xFF9FFF9F : 0xFFE88A8A);

        boolean backHover = hovering(backX0, backY0, backX1, backY1, mouseX, mouseY);
        g.method_25294(backX0, backY0, backX1, backY1, backHover ? 0xFF2A2A34 : 0xFF1B1B24);
        center(g, "Back", backX0, backX1, backY0 + 4, 0xFFCBD2DA);

        super.method_25394(g, mouseX, mouseY, delta);
    }

    private boolean hovering(int x0, int y0, int x1, int y1, int mx, int my) {
        // Half-open test, matching the press handler's bounds checks.
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    private void center(class_332 g, String s, int x0, int x1, int y, int color) {
        // Offsets by half the leftover width; text wider than the span gives a negative offset and
        // starts left of x0.
        g.method_51433(this.field_22793, s, x0 + (x1 - x0 - this.field_22793.method_1727(s)) / 2, y, color, false);
    }

    private void box(class_332 g, int x0, int y0, int x1, int y1, int c) {
        // Four one-pixel strips along the inside edges of the rectangle.
        g.method_25294(x0, y0, x1, y0 + 1, c);
        g.method_25294(x0, y1 - 1, x1, y1, c);
        g.method_25294(x0, y0, x0 + 1, y1, c);
        g.method_25294(x1 - 1, y0, x1, y1, c);
    }

    private static String fmt(long n) {
        // A negative price prints as "?"; otherwise ROOT grouping gives 1234567 -> "1,234,567".
        return n < 0 ? "?" : String.format(Locale.ROOT, "%,d", n);
    }

    /* ---- input ---------------------------------------------------- */

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button == 0) {
            AuctionFeature.Confirm c = AuctionFeature.confirm();
            // Without a state neither button acts, and the press goes to the base handler.
            if (c != null && mx >= actX0 && mx < actX1 && my >= actY0 && my < actY1) {
                AuctionFeature.clickSlot(c.actionSlot());
                return true;
            }
            if (c != null && mx >= backX0 && mx < backX1 && my >= backY0 && my < backY1) {
                AuctionFeature.clickSlot(c.backSlot());
                return true;
            }
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // The feature is told first, then the base close runs.
        AuctionFeature.onScreenClosed();
        super.method_25419();
    }
}
