// Stand-in for Minecraft's net.minecraft.client.gui.widget.TextFieldWidget (class_342): a one-line text box holding its text, cursor, limit and filter, answering typing.
package net.minecraft;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class class_342 extends class_339 {
    private final class_327 field_2105;
    private String field_2092 = "";
    private int field_2108 = 32;
    private int cursor;
    private boolean field_2094 = true;
    private Consumer<String> field_2088;
    private Predicate<String> field_2104 = Objects::nonNull;
    private class_2561 field_41100;
    private int field_2100 = 0xE0E0E0;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 message) {
        super(x, y, width, height, message);
        this.field_2105 = textRenderer;
    }

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_342 copyFrom, class_2561 message) {
        this(textRenderer, x, y, width, height, message);
        if (copyFrom != null) method_1852(copyFrom.method_1882());
    }

    public void method_1863(Consumer<String> listener) { this.field_2088 = listener; }

    public void method_1890(Predicate<String> predicate) { this.field_2104 = predicate; }

    public void method_47404(class_2561 placeholder) { this.field_41100 = placeholder; }

    public void method_1868(int color) { this.field_2100 = color; }

    public void method_1862(boolean visible) { this.field_22764 = visible; }

    public boolean method_1885() { return field_22764; }

    public String method_1882() { return field_2092; }

    /** setText: refused when the filter says no; cut to the length limit; the cursor goes to the end. */
    public void method_1852(String text) {
        if (!field_2104.test(text)) return;
        field_2092 = text.length() > field_2108 ? text.substring(0, field_2108) : text;
        cursor = field_2092.length();
        method_1874(field_2092);
    }

    public void method_1880(int maxLength) {
        this.field_2108 = maxLength;
        if (field_2092.length() > maxLength) {
            field_2092 = field_2092.substring(0, maxLength);
            cursor = Math.min(cursor, maxLength);
            method_1874(field_2092);
        }
    }

    private void method_1874(String newText) {
        if (field_2088 != null) field_2088.accept(newText);
    }

    /** write: insert at the cursor, dropping § and control characters and what does not fit. */
    public void method_1867(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c != '\u00a7' && c >= ' ' && c != 127) clean.append(c);
        }
        int room = field_2108 - field_2092.length();
        if (room <= 0) return;
        String ins = clean.length() > room ? clean.substring(0, room) : clean.toString();
        String next = field_2092.substring(0, cursor) + ins + field_2092.substring(cursor);
        if (!field_2104.test(next)) return;
        field_2092 = next;
        cursor += ins.length();
        method_1874(field_2092);
    }

    private void erase(int from, int to) {
        if (from < 0 || to > field_2092.length() || from >= to) return;
        String next = field_2092.substring(0, from) + field_2092.substring(to);
        if (!field_2104.test(next)) return;
        field_2092 = next;
        cursor = from;
        method_1874(field_2092);
    }

    /** isActive: visible, focused and editable. */
    public boolean method_20315() {
        return field_22764 && method_25370() && field_2094;
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!method_20315()) return false;
        if (chr == '\u00a7' || chr < ' ' || chr == 127) return false;
        method_1867(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!method_20315()) return false;
        boolean ctrl = (modifiers & 2) != 0;
        switch (keyCode) {
            // Backspace removes one character; Minecraft's field removes a word while Ctrl is held
            // and deletes any selection first.
            case 259 -> erase(cursor - 1, cursor);
            case 261 -> erase(cursor, cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(field_2092.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = field_2092.length();
            case 86 -> {
                if (!ctrl) return false;
                method_1867(class_310.method_1551().field_1774.method_1460());
            }
            case 67 -> {
                if (!ctrl) return false;
                // Copies the whole text, since the stub has no selection; Minecraft copies the
                // selected text and also handles Ctrl+A and Ctrl+X.
                class_310.method_1551().field_1774.method_1455(field_2092);
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        // A fixed glyph width is used and scrolling is ignored; Minecraft measures the visible
        // text with the font.
        int col = (int) ((mouseX - method_46426() - 4) / class_327.CHAR_WIDTH);
        cursor = Math.max(0, Math.min(field_2092.length(), col));
    }

    /** renderWidget: the text, or the placeholder while empty and unfocused. */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        // Only the text or placeholder is drawn, unclipped; Minecraft also draws the cursor,
        // selection, suggestion and, when enabled, the background.
        int y = method_46427() + (field_22759 - 8) / 2;
        if (field_2092.isEmpty() && !method_25370() && field_41100 != null) {
            context.method_51439(field_2105, field_41100, method_46426() + 4, y, 0xFF707070, true);
        } else {
            context.method_51433(field_2105, field_2092, method_46426() + 4, y, field_2094 ? 0xFF000000 | field_2100 : 0xFF707070, true);
        }
    }
}
