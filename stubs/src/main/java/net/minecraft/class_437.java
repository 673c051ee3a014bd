// Stand-in for Minecraft's net.minecraft.client.gui.screen.Screen (class_437): title, size, children and focus, with mouse/key/char input routed to the children.
package net.minecraft;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;

import java.util.ArrayList;
import java.util.List;

public abstract class class_437 implements class_364, class_4068 {
    protected final class_2561 field_22785;
    private final List<class_364> field_22786 = new ArrayList<>();
    private final List<class_4068> field_33816 = new ArrayList<>();
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    private class_364 focused;
    private boolean dragging;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() { return field_22785; }

    /** init(client, width, height): what setScreen and a resize call; the screen is built afresh. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        method_41843();
    }

    /** resize: new size, built afresh. */
    public void method_25410(class_310 client, int width, int height) {
        method_25423(client, width, height);
    }

    protected void method_25426() {
    }

    public void method_25432() {
    }

    public boolean method_25421() { return true; }

    public boolean method_25422() { return true; }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    /** Host side: the screen's children (widgets), in the order they were added. */
    public List<class_364> method_25396() { return field_22786; }

    protected <T extends class_364> T method_37063(T child) {
        if (child instanceof class_4068 d) field_33816.add(d);
        field_22786.add(child);
        return child;
    }

    protected <T extends class_364> T method_25429(T child) {
        field_22786.add(child);
        return child;
    }

    protected void method_37066(class_364 child) {
        field_22786.remove(child);
        if (child instanceof class_4068 d) field_33816.remove(d);
        // Clearing focus here is this stub's own step; Minecraft's remove leaves the focused
        // element set.
        if (focused == child) method_25395(null);
    }

    protected void method_37067() {
        field_22786.clear();
        field_33816.clear();
    }

    /** clearAndInit: children dropped, focus cleared, init run again. */
    protected void method_41843() {
        method_37067();
        method_25395(null);
        method_25426();
    }

    protected void method_48265(class_364 element) {
        method_25395(element);
    }

    public void method_25395(class_364 element) {
        if (focused == element) return;
        if (focused != null) focused.method_25365(false);
        focused = element;
        if (element != null) element.method_25365(true);
    }

    @Override
    public void method_25365(boolean focused) {
    }

    @Override
    public boolean method_25370() { return false; }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        method_25420(context, mouseX, mouseY, delta);
        for (class_4068 d : List.copyOf(field_33816)) d.method_25394(context, mouseX, mouseY, delta);
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
    }

    /**
     * mouseClicked. Fabric asks the screen's allowMouseClick listeners from the mouse handler before
     * the screen sees the click; the stand-in has no mouse handler, so the screen asks them here.
     */
    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (!ScreenMouseEvents.allowMouseClick(this).invoker().allowMouseClick(this, mouseX, mouseY, button)) return true;
        for (class_364 child : List.copyOf(field_22786)) {
            if (child.method_25402(mouseX, mouseY, button)) {
                method_25395(child);
                if (button == 0) dragging = true;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        if (button == 0 && dragging) {
            dragging = false;
            if (focused != null) return focused.method_25406(mouseX, mouseY, button);
        }
        // Without a drag, Minecraft passes the release to the child under the mouse; this stub
        // returns false.
        return false;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return focused != null && dragging && button == 0 && focused.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (class_364 child : List.copyOf(field_22786)) {
            if (child.method_25405(mouseX, mouseY)) return child.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        return false;
    }

    /** keyPressed: Escape closes the screen (when allowed); other keys go to the focused child. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        // Tab and arrow-key focus navigation are missing; Minecraft's Screen moves focus with them
        // when no child takes the key.
        return focused != null && focused.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char chr, int modifiers) {
        return focused != null && focused.method_25400(chr, modifiers);
    }

    public static boolean method_25441() {
        // Control is always checked; on macOS Minecraft checks the Super keys (343, 347) instead.
        return class_3675.method_15987(0L, 341) || class_3675.method_15987(0L, 345);
    }

    public static boolean method_25442() {
        return class_3675.method_15987(0L, 340) || class_3675.method_15987(0L, 344);
    }

    public static boolean method_25443() {
        return class_3675.method_15987(0L, 342) || class_3675.method_15987(0L, 346);
    }

    /** getTooltipFromItem: the item's name, then its lore lines; then Fabric's ItemTooltipCallback, as ItemStack.getTooltip fires it. */
    public static List<class_2561> method_25408(class_310 client, class_1799 stack) {
        List<class_2561> lines = new ArrayList<>();
        lines.add(stack.method_7964());
        class_9290 lore = stack.method_57824(class_9334.field_49632);
        if (lore != null) lines.addAll(lore.comp_2400());
        // The callback gets null for context and type; Minecraft passes the world's context and
        // the basic or advanced type, and its tooltip also lists lines such as enchantments.
        ItemTooltipCallback.EVENT.invoker().getTooltip(stack, null, null, lines);
        return lines;
    }
}
