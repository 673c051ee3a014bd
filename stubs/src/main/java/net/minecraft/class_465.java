// Stand-in for Minecraft's net.minecraft.client.gui.screen.ingame.HandledScreen (class_465): a screen over a screen handler; slot under the mouse, slot clicks sent through the interaction manager.
package net.minecraft;

/** Implements the mod's accessor mixin on it, as the mixin loader would. */
public abstract class class_465<T extends class_1703> extends class_437 implements cody.bgplus.client.mixin.AbstractContainerScreenAccessor {
    protected final T field_2797;
    protected int field_2792 = 176;
    protected int field_2779 = 166;
    protected int field_2776;
    protected int field_2800;
    /** The slot under the mouse at the last render (null: none). */
    protected class_1735 field_2787;

    public class_465(T handler, class_1661 inventory, class_2561 title) {
        super(title);
        this.field_2797 = handler;
    }

    @Override
    public class_1735 bgplus$hoveredSlot() { return field_2787; }

    /** getScreenHandler. */
    public T method_17577() { return field_2797; }

    @Override
    protected void method_25426() {
        field_2776 = (field_22789 - field_2792) / 2;
        field_2800 = (field_22790 - field_2779) / 2;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        field_2787 = method_64240(mouseX, mouseY);
        context.method_51439(field_22793, field_22785, field_2776 + 8, field_2800 + 6, 0xFF404040, false);
        method_2380(context, mouseX, mouseY);
    }

    /** drawMouseoverTooltip: the hovered slot's item tooltip, when nothing is on the cursor. */
    protected void method_2380(class_332 context, int x, int y) {
        if (field_2787 != null && field_2787.method_7681() && field_2797.method_34255().method_7960())
            context.method_51446(field_22793, field_2787.method_7677(), x, y);
    }

    /** getSlotAt: slots are 16x16 at their offset from the screen's corner. */
    protected class_1735 method_64240(double mouseX, double mouseY) {
        // Unlike the game, disabled slots are not skipped here.
        for (class_1735 slot : field_2797.field_7761) {
            int sx = field_2776 + slot.field_7873;
            int sy = field_2800 + slot.field_7872;
            if (mouseX >= sx - 1 && mouseX < sx + 17 && mouseY >= sy - 1 && mouseY < sy + 17) return slot;
        }
        return null;
    }

    /** onMouseClick: through the interaction manager, as the game does. */
    protected void method_2383(class_1735 slot, int slotId, int button, class_1713 actionType) {
        if (slot != null) slotId = slot.field_7874;
        field_22787.field_1761.method_2906(field_2797.field_7763, slotId, button, actionType, field_22787.field_1724);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        if (super.method_25402(mouseX, mouseY, button)) return true;
        class_1735 slot = method_64240(mouseX, mouseY);
        boolean outside = mouseX < field_2776 || mouseY < field_2800
                || mouseX >= field_2776 + field_2792 || mouseY >= field_2800 + field_2779;
        if (slot == null && !outside) return true;
        int slotId = slot != null ? slot.field_7874 : -999;
        class_1713 action = slot != null && method_25442() ? class_1713.field_7794 : class_1713.field_7790;
        method_2383(slot, slotId, button, action);
        return true;
    }

    /** keyPressed: the inventory key or Escape closes; 1-9 over a slot swaps it with that hotbar slot. */
    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (super.method_25404(keyCode, scanCode, modifiers)) return true;
        // The game matches the inventory and hotbar key bindings rather than fixed key codes, so
        // rebinding has no effect here.
        if (keyCode == 69) {
            method_25419();
            return true;
        }
        if (field_2787 != null && keyCode >= 49 && keyCode <= 57) {
            method_2383(field_2787, field_2787.field_7874, keyCode - 49, class_1713.field_7791);
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25421() { return false; }

    /** close: the player closes the handler (telling the server), then the screen goes. */
    @Override
    public void method_25419() {
        field_22787.field_1724.method_7346();
        super.method_25419();
    }
}
