package cody.bgplus.client.gui;

import cody.bgplus.client.help.HelpScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/** The uniform "? Guide" button.
 *  One definition so every screen's button looks and reads identically. */
@Environment(EnvType.CLIENT)
public final class GuideButton {
    /**
     * Shared size, so every screen can reserve the same space for the button.
     */
    public static final int W = 52;
    public static final int H = 14;

    private GuideButton() {}

    /** Creates a guide button at (x, y) that opens the help page
     *  {@code pageId}, returning to {@code owner}. */
    public static FlatButton create(class_437 owner, String pageId, int x, int y) {
        // The help screen gets the owner so closing it returns to the screen that opened it.
        return new FlatButton(x, y, W, H, class_2561.method_43470("§b? Guide"), b ->
                class_310.method_1551().method_1507(new HelpScreen(owner, pageId)));
    }
}
