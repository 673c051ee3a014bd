// Stand-in for Minecraft's net.minecraft.client.gui.DrawContext (class_332): draws nothing, records every text it is asked to draw.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * Records each text it is asked to draw, as its visible string, position and colour, and draws
 * nothing. Minecraft's DrawContext renders fills, borders, scissor areas, sprites and items to the
 * screen; in this stub those methods have empty bodies.
 */
public class class_332 {
    /** One text drawn: its visible string (no § codes), position and colour. */
    public record DrawnText(String text, int x, int y, int color) {
    }

    private final class_310 field_44656;
    private final class_4587 field_44657 = new class_4587();
    private final List<DrawnText> drawn = new ArrayList<>();

    public class_332(class_310 client) {
        this.field_44656 = client;
    }

    /** Host side: every text drawn, in drawing order. */
    public List<DrawnText> drawnTexts() {
        return Collections.unmodifiableList(drawn);
    }

    private int record(class_327 renderer, String visible, int x, int y, int color) {
        drawn.add(new DrawnText(visible, x, y, color));
        return x + renderer.method_1727(visible);
    }

    public int method_51421() { return field_44656.method_22683().method_4486(); }

    public class_4587 method_51448() { return field_44657; }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_49601(int x, int y, int width, int height, int color) {
    }

    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    public void method_44380() {
    }

    public void method_25302(Function<class_2960, class_1921> renderLayers, class_2960 sprite, int x, int y, float u, float v,
                             int width, int height, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void method_51427(class_1799 stack, int x, int y) {
    }

    public int method_51433(class_327 renderer, String text, int x, int y, int color, boolean shadow) {
        return record(renderer, class_327.visible(text), x, y, color);
    }

    public int method_51439(class_327 renderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return record(renderer, class_327.plain(text), x, y, color);
    }

    public int method_51430(class_327 renderer, class_5481 text, int x, int y, int color, boolean shadow) {
        return record(renderer, class_327.plain(text), x, y, color);
    }

    public int method_25303(class_327 renderer, String text, int x, int y, int color) {
        return method_51433(renderer, text, x, y, color, true);
    }

    public int method_35720(class_327 renderer, class_5481 text, int x, int y, int color) {
        return method_51430(renderer, text, x, y, color, true);
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        String v = class_327.visible(text);
        record(renderer, v, centerX - renderer.method_1727(v) / 2, y, color);
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        String v = class_327.plain(text);
        record(renderer, v, centerX - renderer.method_1727(v) / 2, y, color);
    }

    /** drawTooltip: lines start 12 px right of and 12 px above the mouse, one per 10 px. */
    public void method_51434(class_327 renderer, List<class_2561> lines, int x, int y) {
        // Unlike Minecraft, which shifts a tooltip that would run off the screen, this stub always
        // places it at the mouse offset, even past the window's edge.
        for (int i = 0; i < lines.size(); i++) {
            record(renderer, class_327.plain(lines.get(i)), x + 12, y - 12 + i * 10, 0xFFFFFFFF);
        }
    }

    public void method_51438(class_327 renderer, class_2561 text, int x, int y) {
        method_51434(renderer, List.of(text), x, y);
    }

    public void method_51446(class_327 renderer, class_1799 stack, int x, int y) {
        method_51434(renderer, class_437.method_25408(field_44656, stack), x, y);
    }

    /** drawHoverEvent: the item tooltip or the wrapped hover text of the style's hover event. */
    public void method_51441(class_327 renderer, class_2583 style, int x, int y) {
        if (style == null || style.method_10969() == null) return;
        class_2568 hover = style.method_10969();
        class_2568.class_5249 item = hover.method_10891(class_2568.class_5247.field_24343);
        if (item != null) {
            method_51446(renderer, item.method_27683(), x, y);
            return;
        }
        class_2561 text = hover.method_10891(class_2568.class_5247.field_24342);
        if (text == null) return;
        List<class_5481> lines = renderer.method_1728(text, Math.max(method_51421() / 2, 200));
        for (int i = 0; i < lines.size(); i++) {
            record(renderer, class_327.plain(lines.get(i)), x + 12, y - 12 + i * 10, 0xFFFFFFFF);
        }
    }
}
