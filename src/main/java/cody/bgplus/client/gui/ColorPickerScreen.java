/*
 * Lets the user pick an RGB color from a fixed palette grid or a six-digit hex field, both editing
 * one shared current value. Pressing a swatch sets current and rewrites the field; typing exactly
 * six hex digits sets current. "Done" passes current to onChoose and "Use Default" (present only
 * when onReset is non-null) runs onReset; both then return to parent. Closing also returns to
 * parent without calling either callback. Swatch hit rectangles are rebuilt during render and read
 * by the press handler, so clicks match the last drawn grid.
 */
package cody.bgplus.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Generic color picker: a palette of preset swatches plus a live hex field.
 * The chosen color is passed to {@code onChoose} when "Done" is pressed.
 */
@Environment(EnvType.CLIENT)
public class ColorPickerScreen extends class_437 {

    /**
     * Colors are stored without alpha; opaque alpha is OR'd in when drawn. 24 entries at 8 per row
     * make 3 rows.
     */
    private static final int[] PALETTE = {
            0xFF5555, 0xFF8C1A, 0xFFD24D, 0xFFF555, 0xB6FF4D, 0x55FF55, 0x4DFFB6, 0x55FFFF,
            0x55AAFF, 0x5577FF, 0x8A55FF, 0xC355FF, 0xFF55FF, 0xFF7FBF, 0xFFFFFF, 0xC8C8D0,
            0x9090A0, 0x606070, 0xFF0000, 0x00B050, 0x0070FF, 0xFFD700, 0x00E5E5, 0x8B5A2B
    };
    /**
     * SW is the cell pitch; each swatch is drawn SW-4 = 20 px wide, leaving a 4 px gap.
     */
    private static final int COLS = 8, SW = 24;

    private final class_437 parent;
    private final IntConsumer onChoose;
    private final Runnable onReset;

    private int current;
    private int panelX, panelY, panelW, panelH, gridX, gridY;
    private class_342 hexBox;
    /**
     * One entry per swatch: {x0, y0, x1 exclusive, y1 exclusive, rgb}.
     */
    private final List<int[]> swatchHits = new ArrayList<>(); // x0,y0,x1,y1,rgb

    /**
     * @param onReset optional; when non-null, shows a "Use Default" button
     */
    public ColorPickerScreen(class_437 parent, String title, int initialRgb, IntConsumer onChoose, Runnable onReset) {
        super(class_2561.method_43470(title));
        this.parent = parent;
        // The mask drops any alpha, so 0x80FF5555 becomes 0xFF5555 and matches palette entries
        // exactly.
        this.current = initialRgb & 0xFFFFFF;
        this.onChoose = onChoose;
        this.onReset = onReset;
    }

    @Override
    protected void method_25426() {
        // Ceiling division: (24 + 7) / 8 = 3 rows.
        int rows = (PALETTE.length + COLS - 1) / COLS;
        panelW = 216;
        // With 3 rows: 40 + 72 + 64 = 176.
        panelH = 40 + rows * SW + 64;
        panelX = (this.field_22789 - panelW) / 2;
        panelY = (this.field_22790 - panelH) / 2;
        gridX = panelX + 12;
        gridY = panelY + 30;

        int formY = gridY + rows * SW + 12;
        hexBox = new class_342(this.field_22793, panelX + 12 + 14, formY, 80, 16, class_2561.method_43470("hex"));
        hexBox.method_1880(6);
        // Zero-padded uppercase, so 0x00FF00 shows as "00FF00".
        hexBox.method_1852(String.format("%06X", current));
        // Only a six-character parse updates current; shorter or unparseable text keeps the last
        // valid value, which is what "Done" commits. The mask keeps the result within 24 bits.
        hexBox.method_1863(v -> {
            try {
                if (v.length() == 6) {
                    current = Integer.parseInt(v, 16) & 0xFFFFFF;
                }
            } catch (NumberFormatException ignored) {
            }
        });
        this.method_37063(hexBox);

        int btnY = panelY + panelH - 26;
        if (onReset != null) {
            this.method_37063(new FlatButton(panelX + 12, btnY, 110, 18,
                    class_2561.method_43470("Use Default"), b -> {
                onReset.run();
                back();
            }));
        }
        // Right-aligned: 216 - 12 - 90 puts "Done" at panelX + 114.
        this.method_37063(new FlatButton(panelX + panelW - 12 - 90, btnY, 90, 18,
                class_2561.method_43470("Done"), b -> {
            onChoose.accept(current);
            back();
        }));
    }

    private void back() {
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mouseX, int mouseY, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        super.method_25420(g, mouseX, mouseY, delta);
        g.method_25294(panelX - 4, panelY - 4, panelX + panelW + 4, panelY + panelH + 4, 0xF00E0E12);
        g.method_25294(panelX - 4, panelY - 4, panelX + panelW + 4, panelY - 3, 0xFF404048);
        g.method_25294(panelX - 4, panelY + panelH + 3, panelX + panelW + 4, panelY + panelH + 4, 0xFF404048);
        g.method_51439(this.field_22793, this.field_22785, panelX + 12, panelY + 11, 0xFFFFD700, true);

        // Rebuilt every frame so hit rectangles follow the current layout; before the first render
        // the list is empty and presses fall through to the base handler.
        swatchHits.clear();
        for (int i = 0; i < PALETTE.length; i++) {
            int cx = gridX + (i % COLS) * SW;
            int cy = gridY + (i / COLS) * SW;
            int rgb = PALETTE[i];
            g.method_25294(cx, cy, cx + SW - 4, cy + SW - 4, 0xFF000000 | rgb);
            // Only an exact palette match is outlined white; a custom hex value highlights no
            // swatch.
            boolean sel = rgb == current;
            boolean hover = mouseX >= cx && mouseX < cx + SW - 4 && mouseY >= cy && mouseY < cy + SW - 4;
            int border = sel ? 0xFFFFFFFF : hover ? 0xFFB0B0B0 : 0xFF000000;
            drawBorder(g, cx, cy, SW - 4, SW - 4, border);
            swatchHits.add(new int[]{cx, cy, cx + SW - 4, cy + SW - 4, rgb});
        }

        g.method_51433(this.field_22793, "#", panelX + 12, hexBox.method_46427() + 4, 0xFFB0B0B0, true);
        // The preview sits 8 px right of the 80 px hex field, at panelX + 114.
        int pvX = panelX + 12 + 14 + 80 + 8;
        int pvY = hexBox.method_46427() - 1;
        g.method_25294(pvX, pvY, pvX + 18, pvY + 18, 0xFF000000 | current);
        drawBorder(g, pvX, pvY, 18, 18, 0xFFFFFFFF);

        super.method_25394(g, mouseX, mouseY, delta);
    }

    private static void drawBorder(class_332 g, int x, int y, int w, int h, int c) {
        g.method_25294(x, y, x + w, y + 1, c);
        g.method_25294(x, y + h - 1, x + w, y + h, c);
        g.method_25294(x, y, x + 1, y + h, c);
        g.method_25294(x + w - 1, y, x + w, y + h, c);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        if (button == 0) {
            for (int[] s : swatchHits) {
                // Swatches never overlap, so at most one entry matches.
                if (mx >= s[0] && mx < s[2] && my >= s[1] && my < s[3]) {
                    current = s[4];
                    hexBox.method_1852(String.format("%06X", current));
                    return true;
                }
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
        // Leaves without committing, discarding any pick made since opening.
        back();
    }
}
