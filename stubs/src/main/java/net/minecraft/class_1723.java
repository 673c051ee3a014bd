// Stand-in for Minecraft's net.minecraft.screen.PlayerScreenHandler (class_1723): the player's own inventory screen (sync id 0).
package net.minecraft;

public class class_1723 extends class_1703 {
    /**
     * Slots 0-8 (crafting result, crafting grid, armour) sit on a small inventory of their own,
     * as the stand-in's player inventory has no armour or crafting slots; 9-35 are the main
     * inventory, 36-44 the hotbar and 45 the offhand (the player inventory's last slot).
     */
    public class_1723(class_1661 inventory, boolean onServer, class_1657 owner) {
        super(null, 0);
        class_1263 craftingAndArmor = new class_1277(9);
        method_7621(new class_1735(craftingAndArmor, 0, 154, 28));
        for (int i = 0; i < 4; i++) method_7621(new class_1735(craftingAndArmor, 1 + i, 98 + i % 2 * 18, 18 + i / 2 * 18));
        for (int i = 0; i < 4; i++) method_7621(new class_1735(craftingAndArmor, 5 + i, 8, 8 + i * 18));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) method_7621(new class_1735(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
        }
        for (int col = 0; col < 9; col++) method_7621(new class_1735(inventory, col, 8 + col * 18, 142));
        method_7621(new class_1735(inventory, inventory.method_5439() - 1, 77, 62));
    }

    /** Main inventory goes to the hotbar and the other slots into the main inventory. */
    @Override
    public class_1799 method_7601(class_1657 player, int slot) {
        if (slot >= 9 && slot < 36) moveInto(slot, 36, 45);
        else moveInto(slot, 9, 36);
        return field_7761.get(slot).method_7677();
    }
}
