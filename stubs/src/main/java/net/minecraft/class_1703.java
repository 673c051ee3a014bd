// Stand-in for Minecraft's net.minecraft.screen.ScreenHandler (class_1703): the slots of an open container, the cursor stack, and slot clicks applied to them.
package net.minecraft;

import java.util.List;

public abstract class class_1703 {
    /**
     * Every item stacks to 64 here; Minecraft caps a stack by its item's maximum count and the
     * slot's limit.
     */
    private static final int MAX_STACK = 64;

    public final class_2371<class_1735> field_7761 = class_2371.method_10211();
    public final int field_7763;
    private final class_3917<?> field_17493;
    private class_1799 field_29205 = class_1799.field_8037;
    private int field_34024;

    protected class_1703(class_3917<?> type, int syncId) {
        this.field_17493 = type;
        this.field_7763 = syncId;
    }

    protected class_1735 method_7621(class_1735 slot) {
        slot.field_7874 = field_7761.size();
        field_7761.add(slot);
        return slot;
    }

    /** getStacks: the stack of every slot, in slot order. */
    public class_2371<class_1799> method_7602() {
        class_2371<class_1799> stacks = class_2371.method_10211();
        for (class_1735 slot : field_7761) stacks.add(slot.method_7677());
        return stacks;
    }

    public class_1799 method_34255() {
        return field_29205;
    }

    public int method_37421() {
        return field_34024;
    }

    /** Puts the contents of an inventory packet into the slots and the cursor. */
    public void method_7610(int revision, List<class_1799> stacks, class_1799 cursor) {
        for (int i = 0; i < stacks.size() && i < field_7761.size(); i++) field_7761.get(i).method_7673(stacks.get(i).method_7972());
        field_29205 = cursor.method_7972();
        field_34024 = revision;
    }

    /** Moves the stack in {@code slot} to the other part of the handler; returns what is left behind. */
    public abstract class_1799 method_7601(class_1657 player, int slot);

    /**
     * A click on slot {@code slotIndex} (-999: outside the window): PICKUP takes, places, merges or
     * swaps with the cursor (button 1 takes half / places one), QUICK_MOVE shift-moves the stack,
     * SWAP exchanges the slot with hotbar slot {@code button} of the player's inventory.
     */
    public void method_7593(int slotIndex, int button, class_1713 action, class_1657 player) {
        if (action == class_1713.field_7790) {
            if (slotIndex == -999) {
                // Outside the window the cursor is only emptied or reduced here; Minecraft drops
                // those items into the world.
                if (button == 0) field_29205 = class_1799.field_8037;
                else if (!field_29205.method_7960()) field_29205 = withCount(field_29205, field_29205.method_7947() - 1);
                return;
            }
            if (slotIndex < 0 || slotIndex >= field_7761.size()) return;
            pickup(field_7761.get(slotIndex), button);
        } else if (action == class_1713.field_7794) {
            if (slotIndex >= 0 && slotIndex < field_7761.size()) method_7601(player, slotIndex);
        } else if (action == class_1713.field_7791) {
            if (slotIndex < 0 || slotIndex >= field_7761.size()) return;
            class_1263 inv = player.method_31548();
            class_1735 slot = field_7761.get(slotIndex);
            class_1799 fromInventory = inv.method_5438(button);
            inv.method_5447(button, slot.method_7677());
            slot.method_7673(fromInventory);
        }
    }

    private void pickup(class_1735 slot, int button) {
        class_1799 inSlot = slot.method_7677();
        class_1799 cursor = field_29205;
        if (inSlot.method_7960() && cursor.method_7960()) return;
        if (inSlot.method_7960()) {
            int n = button == 0 ? cursor.method_7947() : 1;
            slot.method_7673(withCount(cursor, n));
            field_29205 = withCount(cursor, cursor.method_7947() - n);
        } else if (cursor.method_7960()) {
            int n = button == 0 ? inSlot.method_7947() : (inSlot.method_7947() + 1) / 2;
            field_29205 = withCount(inSlot, n);
            slot.method_7673(withCount(inSlot, inSlot.method_7947() - n));
        } else if (class_1799.method_31577(inSlot, cursor)) {
            int n = Math.min(button == 0 ? cursor.method_7947() : 1, MAX_STACK - inSlot.method_7947());
            if (n <= 0) return;
            slot.method_7673(withCount(inSlot, inSlot.method_7947() + n));
            field_29205 = withCount(cursor, cursor.method_7947() - n);
        } else {
            slot.method_7673(cursor);
            field_29205 = inSlot;
        }
    }

    /** Moves the stack of slot {@code index} into slots [{@code from}, {@code to}): first onto equal stacks, then into empty slots. */
    protected void moveInto(int index, int from, int to) {
        class_1735 source = field_7761.get(index);
        class_1799 moving = source.method_7677();
        int left = moving.method_7947();
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int i = from; i < to && left > 0; i++) {
                class_1735 target = field_7761.get(i);
                class_1799 there = target.method_7677();
                if (pass == 0 && !there.method_7960() && class_1799.method_31577(there, moving)) {
                    int n = Math.min(left, MAX_STACK - there.method_7947());
                    if (n > 0) {
                        target.method_7673(withCount(there, there.method_7947() + n));
                        left -= n;
                    }
                } else if (pass == 1 && there.method_7960()) {
                    target.method_7673(withCount(moving, left));
                    left = 0;
                }
            }
        }
        source.method_7673(withCount(moving, left));
    }

    private static class_1799 withCount(class_1799 stack, int count) {
        if (count <= 0) return class_1799.field_8037;
        class_1799 copy = stack.method_7972();
        copy.method_7939(count);
        return copy;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{type=" + field_17493 + ", syncId=" + field_7763 + ", slots=" + field_7761.size() + "}";
    }
}
