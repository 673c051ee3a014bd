// Stand-in for Minecraft's net.minecraft.client.gui.widget.EditBoxWidget (class_7529): a multi-line text box holding its text and limit, answering typing.
package net.minecraft;

public class class_7529 extends class_339 {
    private final class_327 field_39507;
    private final class_2561 field_39508;
    private String text = "";
    private int maxLength = Integer.MAX_VALUE;

    public class_7529(class_327 textRenderer, int x, int y, int width, int height, class_2561 placeholder, class_2561 message) {
        super(x, y, width, height, message);
        this.field_39507 = textRenderer;
        this.field_39508 = placeholder;
    }

    public void method_44402(int maxLength) {
        this.maxLength = maxLength;
        if (text.length() > maxLength) method_44400(text);
    }

    public String method_44405() { return text; }

    public void method_44400(String newText) {
        text = newText.length() > maxLength ? newText.substring(0, maxLength) : newText;
    }

    private void insert(String s) {
        int room = maxLength - text.length();
        if (room <= 0 || s.isEmpty()) return;
        method_44400(text + (s.length() > room ? s.substring(0, room) : s));
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        if (!field_22764 || !method_25370() || chr == '\u00a7' || chr < ' ' || chr == 127) return false;
        // Typed characters always go at the end of the text; Minecraft's edit box inserts them at
        // its cursor.
        insert(String.valueOf(chr));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!field_22764 || !method_25370()) return false;
        if (keyCode == 257 || keyCode == 335) {
            insert("\n");
            return true;
        }
        if (keyCode == 259) {
            // Removes only the last character, as there is no cursor or selection here.
            if (!text.isEmpty()) method_44400(text.substring(0, text.length() - 1));
            return true;
        }
        if (keyCode == 86 && (modifiers & 2) != 0) {
            insert(class_310.method_1551().field_1774.method_1460());
            return true;
        }
        return false;
    }

    /** renderWidget: the wrapped lines of the text, or the placeholder while empty. */
    @Override
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        int x = method_46426() + 4;
        int y = method_46427() + 4;
        if (text.isEmpty()) {
            if (field_39508 != null) context.method_51439(field_39507, field_39508, x, y, 0xFF707070, false);
            return;
        }
        for (class_5481 line : field_39507.method_1728(class_2561.method_43470(text), field_22758 - 8)) {
            context.method_51430(field_39507, line, x, y, 0xFFE0E0E0, false);
            y += field_39507.field_2000;
        }
    }
}
