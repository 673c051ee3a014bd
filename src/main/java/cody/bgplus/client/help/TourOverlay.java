package cody.bgplus.client.help;

import cody.bgplus.client.gui.FlatButton;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Walks through a {@link HelpTour} one step at a time: step title and text in a panel, with
 * Back / Next (Done on the last step), and "Open page" when the step names a guide page. The
 * page opens over the tour and returns to it.
 */
@Environment(EnvType.CLIENT)
public class TourOverlay extends class_437 {
    private static final int PANEL_W = 260, PANEL_H = 130;

    private final class_437 parent;
    private final HelpTour tour;
    private int step = 0;

    public TourOverlay(class_437 parent, HelpTour tour) {
        super(class_2561.method_43470(tour.title));
        this.parent = parent;
        this.tour = tour;
    }

    @Override
    protected void method_25426() {
        int x = (field_22789 - PANEL_W) / 2, by = (field_22790 + PANEL_H) / 2 - 20;
        boolean last = step >= tour.steps.size() - 1;
        FlatButton back = method_37063(new FlatButton(x + 8, by, 60, 14, class_2561.method_43470("Back"), b -> go(-1)));
        back.field_22763 = step > 0;
        method_37063(new FlatButton(x + PANEL_W - 68, by, 60, 14,
                class_2561.method_43470(last ? "Done" : "Next"), b -> { if (last) method_25419(); else go(1); }));
        String page = tour.steps.isEmpty() ? null : tour.steps.get(step).page;
        if (page != null) {
            method_37063(new FlatButton(x + (PANEL_W - 80) / 2, by, 80, 14, class_2561.method_43470("§bOpen page"),
                    b -> field_22787.method_1507(new HelpScreen(this, page))));
        }
    }

    private void go(int d) {
        step = Math.max(0, Math.min(tour.steps.size() - 1, step + d));
        method_41843();
    }

    /** No vanilla background: the base render would draw it over this screen's own content. */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        int x = (field_22789 - PANEL_W) / 2, y = (field_22790 - PANEL_H) / 2;
        g.method_25294(x, y, x + PANEL_W, y + PANEL_H, 0xF0121218);
        g.method_49601(x, y, PANEL_W, PANEL_H, 0xFF2F2F3A);
        if (!tour.steps.isEmpty()) {
            HelpTour.Step s = tour.steps.get(step);
            g.method_51433(field_22793, "§7" + tour.title + " · " + (step + 1) + "/" + tour.steps.size(), x + 8, y + 8, 0xFFFFFFFF, false);
            g.method_51433(field_22793, s.title, x + 8, y + 22, 0xFFFFD24D, true);
            int ly = y + 38;
            for (class_5481 line : field_22793.method_1728(class_2561.method_43470(s.text), PANEL_W - 16)) {
                g.method_51430(field_22793, line, x + 8, ly, 0xFFE8E8EE, false);
                ly += field_22793.field_2000 + 1;
            }
        }
        super.method_25394(g, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
