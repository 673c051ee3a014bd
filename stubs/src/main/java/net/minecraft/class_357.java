// Stand-in for Minecraft's net.minecraft.client.gui.widget.SliderWidget (class_357): a 0..1 value set by clicking, dragging or the arrow keys.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 text, double value) {
        super(x, y, width, height, text);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    /** setValueFromMouse: the handle is 8 px wide. */
    private void method_25345(double mouseX) {
        method_25347((mouseX - (method_46426() + 4)) / (field_22758 - 8));
    }

    /** setValue: clamped to 0..1; applied when it changed; the message is always refreshed. */
    private void method_25347(double value) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, value));
        if (old != field_22753) method_25344();
        method_25346();
    }

    @Override
    public void method_25348(double mouseX, double mouseY) {
        method_25345(mouseX);
    }

    @Override
    public void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
        method_25345(mouseX);
        super.method_25349(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Arrows move the value at once, unlike Minecraft, where Enter or Space first toggles the
        // slider for arrow input.
        if (keyCode != 263 && keyCode != 262) return false;
        float step = keyCode == 263 ? -1.0f : 1.0f;
        method_25347(field_22753 + step / (field_22758 - 8));
        return true;
    }
}
