// Stand-in for Minecraft's net.minecraft.client.gui.widget.ClickableWidget (class_339): position, size, message, active/visible/focused state and click handling.
package net.minecraft;

public abstract class class_339 implements class_4068, class_364 {
    protected int field_22758;
    protected int field_22759;
    private int field_22760;
    private int field_22761;
    private class_2561 field_22754;
    protected boolean field_22762;
    public boolean field_22763 = true;
    public boolean field_22764 = true;
    private boolean field_22756;

    public class_339(int x, int y, int width, int height, class_2561 message) {
        this.field_22760 = x;
        this.field_22761 = y;
        this.field_22758 = width;
        this.field_22759 = height;
        this.field_22754 = message;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (!field_22764) return;
        field_22762 = method_25405(mouseX, mouseY);
        method_48579(context, mouseX, mouseY, delta);
    }

    /** renderWidget: draws the message in the middle. */
    protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
        class_327 tr = class_310.method_1551().field_1772;
        context.method_27534(tr, field_22754, field_22760 + field_22758 / 2, field_22761 + (field_22759 - 8) / 2,
                field_22763 ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    public void method_25348(double mouseX, double mouseY) {
    }

    public void method_25357(double mouseX, double mouseY) {
    }

    public void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
    }

    protected boolean method_25351(int button) { return button == 0; }

    /** clicked: active, visible and under the mouse. */
    protected boolean method_25361(double mouseX, double mouseY) {
        return method_25405(mouseX, mouseY);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!method_25351(button) || !method_25361(mouseX, mouseY)) return false;
        // Minecraft plays the button click sound before calling onClick; this stub plays none.
        method_25348(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (!method_25351(button)) return false;
        method_25357(mouseX, mouseY);
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!method_25351(button)) return false;
        method_25349(mouseX, mouseY, deltaX, deltaY);
        return true;
    }

    @Override
    public boolean method_25405(double mouseX, double mouseY) {
        return field_22763 && field_22764 && mouseX >= field_22760 && mouseY >= field_22761
                && mouseX < field_22760 + field_22758 && mouseY < field_22761 + field_22759;
    }

    @Override
    public void method_25365(boolean focused) { this.field_22756 = focused; }

    @Override
    public boolean method_25370() { return field_22756; }

    public void method_25355(class_2561 message) { this.field_22754 = message; }

    public class_2561 method_25369() { return field_22754; }

    public int method_46426() { return field_22760; }

    public int method_46427() { return field_22761; }

    public void method_46421(int x) { this.field_22760 = x; }

    public void method_46419(int y) { this.field_22761 = y; }

    public int method_25368() { return field_22758; }

    public int method_25364() { return field_22759; }

    public void method_25358(int width) { this.field_22758 = width; }

    public void method_53533(int height) { this.field_22759 = height; }
}
