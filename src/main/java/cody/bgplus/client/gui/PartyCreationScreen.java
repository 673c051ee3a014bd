/*
 * Shows a centred panel for a player with no party, offering three buttons that forward to
 * PartyMenuFeature: create, browse, or go back. Init works out the panel origin from the screen
 * size and places the buttons relative to it. Render reuses that origin to draw the frame and text
 * before the base render draws the buttons. Closing notifies PartyMenuFeature before the base
 * close runs.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.features.PartyMenuFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Native GUI for creating a Party. */
@Environment(EnvType.CLIENT)
public class PartyCreationScreen extends class_437 {

    private static final int PANEL_W = 260;
    private static final int PANEL_H = 140;

    private int panelX;
    private int panelY;

    public PartyCreationScreen() {
        super(class_2561.method_43470("Party Creation"));
    }

    @Override
    protected void method_25426() {
        // Centres the panel; for example, a 400-wide screen gives (400 - 260) / 2 = 70.
        panelX = (this.field_22789 - PANEL_W) / 2;
        panelY = (this.field_22790 - PANEL_H) / 2;
        int bx = panelX + 30;
        // Buttons leave a 30-pixel margin on each side, so they are 260 - 60 = 200 wide.
        int bw = PANEL_W - 60;
        // The first button sits below the title (at +14) and subtitle (at +28); the rest step down
        // by 28.
        int y = panelY + 42;
        method_37063(new FlatButton(bx, y, bw, 22, class_2561.method_43470("Create a Party"),
                b -> PartyMenuFeature.creationCreate()));
        method_37063(new FlatButton(bx, y + 28, bw, 22, class_2561.method_43470("Browse Parties"),
                b -> PartyMenuFeature.creationBrowse()));
        method_37063(new FlatButton(bx, y + 56, bw, 20, class_2561.method_43470("Back"),
                b -> PartyMenuFeature.creationBack()));
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partial) {
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partial) {
        super.method_25420(graphics, mouseX, mouseY, partial);

        // Translucent fill extending 4 pixels past the panel, then 1-pixel border strips along the
        // top and bottom.
        graphics.method_25294(panelX - 4, panelY - 4, panelX + PANEL_W + 4, panelY + PANEL_H + 4, 0xF00E0E12);
        graphics.method_25294(panelX - 4, panelY - 4, panelX + PANEL_W + 4, panelY - 3, 0xFF404048);
        graphics.method_25294(panelX - 4, panelY + PANEL_H + 3, panelX + PANEL_W + 4, panelY + PANEL_H + 4, 0xFF404048);

        graphics.method_27534(this.field_22793,
                class_2561.method_43470("Party Creation").method_27692(class_124.field_1065),
                this.field_22789 / 2, panelY + 14, 0xFFFFD700);
        graphics.method_25300(this.field_22793, "You're not in a party yet.",
                this.field_22789 / 2, panelY + 28, 0xFFA8A8B8);

        // Runs last so the buttons draw over the panel.
        super.method_25394(graphics, mouseX, mouseY, partial);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        PartyMenuFeature.onScreenClosed();
        super.method_25419();
    }
}
