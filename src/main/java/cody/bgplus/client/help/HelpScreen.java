package cody.bgplus.client.help;

import cody.bgplus.client.gui.FlatButton;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * The in-game guide: the page list on the left, the selected page on the right (title, wrapped
 * text, then its image when {@link HelpMedia} has one). Opened on a page by the "? Guide" links;
 * closing returns to the screen that opened it.
 */
@Environment(EnvType.CLIENT)
public class HelpScreen extends class_437 {
    private static final int LIST_W = 120, TOP = 30;

    private final class_437 parent;
    /** Null (or an id no page has) shows the list with no page open. */
    private String pageId;
    private int scroll = 0;

    public HelpScreen() {
        this(null, null);
    }

    public HelpScreen(class_437 parent, String pageId) {
        super(class_2561.method_43470("Blockgame+ Guide"));
        this.parent = parent;
        this.pageId = pageId;
    }

    @Override
    protected void method_25426() {
        List<HelpEntry> pages = HelpContent.pages();
        for (int i = 0; i < pages.size(); i++) {
            HelpEntry e = pages.get(i);
            String label = (e.id.equals(pageId) ? "§e" : "§f") + e.title;
            method_37063(new FlatButton(10, TOP + i * 16, LIST_W, 14, class_2561.method_43470(label), b -> {
                pageId = e.id;
                scroll = 0;
                method_41843();
            }));
        }
    }

    /** No vanilla background: the base render would draw it over this screen's own content. */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        g.method_25294(0, 0, field_22789, field_22790, 0xFF101014);
        g.method_51433(field_22793, "§lBlockgame+ Guide", 10, 10, 0xFFFFD24D, true);
        super.method_25394(g, mouseX, mouseY, delta);

        int x = 20 + LIST_W, w = field_22789 - x - 10;
        HelpEntry page = HelpContent.get(pageId);
        if (page == null) {
            g.method_51433(field_22793, "Pick a page on the left.", x, TOP, 0xFF8A8E9A, false);
            return;
        }
        int y = TOP - scroll;
        g.method_51433(field_22793, page.title, x, y, 0xFFFFD24D, true);
        y += 16;
        for (String para : (page.body == null ? "" : page.body).split("\n")) {
            for (class_5481 line : field_22793.method_1728(class_2561.method_43470(para), w)) {
                g.method_51430(field_22793, line, x, y, 0xFFE8E8EE, false);
                y += field_22793.field_2000 + 1;
            }
            y += 4;
        }
        HelpMedia.Image img = HelpMedia.image(page.media);
        if (img != null) {
            // Scaled down to the column width, never up.
            int dw = Math.min(w, img.w()), dh = img.h() * dw / img.w();
            g.method_25302(class_1921::method_62277, img.id(), x, y, 0, 0, dw, dh, img.w(), img.h(), img.w(), img.h());
        }
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        scroll = Math.max(0, scroll - (int) (verticalAmount * 12));
        return true;
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
