// Stand-in for Minecraft's net.minecraft.entity.player.PlayerInventory (class_1661): 36 main slots (0-8 hotbar) and the offhand (slot 36).
package net.minecraft;

public class class_1661 implements class_1263 {
    public final class_2371<class_1799> field_7547 = class_2371.method_10213(36, class_1799.field_8037);
    public final class_2371<class_1799> field_7544 = class_2371.method_10213(1, class_1799.field_8037);
    public int field_7545;
    public final class_1657 field_7546;

    public class_1661(class_1657 player) {
        this.field_7546 = player;
    }

    @Override
    public int method_5439() {
        return field_7547.size() + field_7544.size();
    }

    @Override
    public class_1799 method_5438(int slot) {
        if (slot >= 0 && slot < field_7547.size()) return field_7547.get(slot);
        // The offhand is slot 36 here. Minecraft's player inventory has armour at 36-39 and the
        // offhand at 40.
        if (slot == field_7547.size()) return field_7544.get(0);
        return class_1799.field_8037;
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        if (slot >= 0 && slot < field_7547.size()) field_7547.set(slot, stack);
        else if (slot == field_7547.size()) field_7544.set(0, stack);
    }

    public class_1799 method_7391() {
        return field_7545 >= 0 && field_7545 < 9 ? field_7547.get(field_7545) : class_1799.field_8037;
    }
}
