// Stand-in for Minecraft's net.minecraft.screen.GenericContainerScreenHandler (class_1707): a chest-like container of 9 x rows slots above the player's inventory.
package net.minecraft;

public class class_1707 extends class_1703 {
    private final class_1263 field_17495;
    private final int field_17496;

    public class_1707(class_3917<?> type, int syncId, class_1661 playerInventory, int rows) {
        super(type, syncId);
        this.field_17495 = new class_1277(9 * rows);
        this.field_17496 = rows;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) method_7621(new class_1735(field_17495, col + row * 9, 8 + col * 18, 18 + row * 18));
        }
        int shift = (rows - 4) * 18;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) method_7621(new class_1735(playerInventory, col + row * 9 + 9, 8 + col * 18, 103 + row * 18 + shift));
        }
        for (int col = 0; col < 9; col++) method_7621(new class_1735(playerInventory, col, 8 + col * 18, 161 + shift));
    }

    public static class_1707 method_19248(int syncId, class_1661 playerInventory) {
        return new class_1707(class_3917.field_17326, syncId, playerInventory, 3);
    }

    public static class_1707 method_19249(int syncId, class_1661 playerInventory) {
        // The 4-row and 5-row factories pass a null type, where Minecraft passes its GENERIC_9X4
        // and GENERIC_9X5 handler types.
        return new class_1707(null, syncId, playerInventory, 4);
    }

    public static class_1707 method_19250(int syncId, class_1661 playerInventory) {
        return new class_1707(null, syncId, playerInventory, 5);
    }

    public static class_1707 method_19251(int syncId, class_1661 playerInventory) {
        return new class_1707(class_3917.field_17327, syncId, playerInventory, 6);
    }

    /** Container slots go to the player's inventory, the player's slots go into the container. */
    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        int containerSlots = field_17496 * 9;
        // Stacks leaving the container fill player slots from the first onward, where Minecraft
        // starts at the last hotbar slot. This returns the leftover, where Minecraft returns a
        // copy of the moved stack or empty.
        if (slot < containerSlots) moveInto(slot, containerSlots, field_7761.size());
        else moveInto(slot, 0, containerSlots);
        return field_7761.get(slot).method_7677();
    }
}
