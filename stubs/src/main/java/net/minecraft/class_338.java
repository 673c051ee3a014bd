// Stand-in for Minecraft's net.minecraft.client.gui.hud.ChatHud (class_338): records every chat line added; renders the recent ones as text.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_338 {
    /** One chat message as added, with the HUD tick it arrived at. */
    public record Line(class_2561 content, int addedTick, class_7469 signature, class_7591 indicator) {
    }

    /** Chat width in scaled pixels (the game's default). */
    private static final int WIDTH = 320;
    private final class_310 field_2062;
    private final List<Line> messages = new CopyOnWriteArrayList<>();

    public class_338(class_310 client) {
        this.field_2062 = client;
    }

    /** Host side: every message added, oldest first. */
    public List<Line> messages() { return Collections.unmodifiableList(messages); }

    /** addMessage(Text): a system line. */
    public void method_1812(class_2561 message) {
        method_44811(message, null, null);
    }

    public void method_44811(class_2561 message, class_7469 signature, class_7591 indicator) {
        // Every line is kept with no cap, unlike Minecraft, which drops messages past 100.
        messages.add(new Line(message, field_2062.field_1705.ticks(), signature, indicator));
    }

    /** The wrapped lines shown, newest first: 20 when the chat is open, else 10 from the last 200 ticks. */
    private List<class_5481> visibleLines(int currentTick, boolean focused) {
        class_327 tr = field_2062.field_1772;
        List<class_5481> out = new ArrayList<>();
        int max = focused ? 20 : 10;
        for (int i = messages.size() - 1; i >= 0 && out.size() < max; i--) {
            Line m = messages.get(i);
            if (!focused && currentTick - m.addedTick() >= 200) break;
            List<class_5481> wrapped = tr.method_1728(m.content(), WIDTH);
            for (int j = wrapped.size() - 1; j >= 0 && out.size() < max; j--) out.add(wrapped.get(j));
        }
        return out;
    }

    private int bottom() {
        return field_2062.method_22683().method_4502() - 40;
    }

    /** render: each visible line is drawn at x 4, bottom up from 40 px above the window's bottom. */
    public void method_1805(class_332 context, int currentTick, int mouseX, int mouseY, boolean focused) {
        List<class_5481> lines = visibleLines(currentTick, focused);
        class_327 tr = field_2062.field_1772;
        for (int i = 0; i < lines.size(); i++) {
            // Chat scale, opacity and spacing settings are ignored here, unlike Minecraft, which
            // applies them.
            context.method_35720(tr, lines.get(i), 4, bottom() - (i + 1) * tr.field_2000, 0xFFFFFFFF);
        }
    }

    /** getTextStyleAt: the style of the character under the mouse in the open chat, or null. */
    public class_2583 method_1816(double x, double y) {
        List<class_5481> lines = visibleLines(field_2062.field_1705.ticks(), true);
        int row = (int) Math.floor((bottom() - y) / field_2062.field_1772.field_2000);
        if (y > bottom() || row < 0 || row >= lines.size() || x < 4) return null;
        int col = (int) ((x - 4) / class_327.CHAR_WIDTH);
        class_2583[] found = new class_2583[1];
        int[] n = {0};
        lines.get(row).accept((index, style, cp) -> {
            if (n[0]++ == col) {
                found[0] = style;
                return false;
            }
            return true;
        });
        return found[0];
    }
}
