/*
 * Draws a scrollable changelog. It shows a title, then the installed version with either the
 * latest version or an up-to-date note from NotificationFeed. After that come each feed entry's
 * version and title, with its lines bulleted and wrapped to the screen width. The layout is
 * rebuilt every frame from the scroll offset, which the mouse wheel alone changes.
 */
package cody.bgplus.client.notify;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/** "What's New": the current and latest version, then the changelog (feed, else bundled). Wheel scrolls. */
@Environment(EnvType.CLIENT)
public class NewsScreen extends class_437 {
    /**
     * Pixel offset subtracted from every line's y; kept at zero or above.
     */
    private int scroll = 0;

    public NewsScreen() {
        super(class_2561.method_43470("What's New"));
    }

    /** No vanilla background: the base render would draw it over this screen's own content. */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, 0xFF101014);
        // A 20-pixel margin on each side; w is the wrap width for changelog lines.
        int x = 20, w = field_22789 - 40, y = 12 - scroll;
        g.method_51433(field_22793, "§lWhat's New", x, y, 0xFFFFD24D, true);
        y += 14;
        String cur = NotificationFeed.currentVersion();
        g.method_51433(field_22793, "§7Installed: §fv" + cur + (NotificationFeed.updateAvailable()
                ? "  §eLatest: v" + NotificationFeed.latestVersion() : "  §a(up to date)"), x, y, 0xFFFFFFFF, false);
        y += 18;
        for (NotificationFeed.Entry e : NotificationFeed.entries()) {
            g.method_51433(field_22793, "§ev" + e.version + " §f" + (e.title == null ? "" : e.title), x, y, 0xFFFFFFFF, true);
            y += 12;
            for (String l : e.lines) {
                // Each bullet wraps into as many rows as it needs, each row moving y down by font
                // height plus one.
                for (class_5481 line : field_22793.method_1728(class_2561.method_43470("• " + l), w)) {
                    g.method_51430(field_22793, line, x + 6, y, 0xFFCBD2DA, false);
                    y += field_22793.field_2000 + 1;
                }
            }
            y += 8;
        }
        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // One wheel step of 1.0 moves 12 pixels; scrolling down (a negative amount) raises the
        // offset, so scroll 0 with amount -1 becomes 12.
        scroll = Math.max(0, scroll - (int) (verticalAmount * 12));
        return true;
    }
}
