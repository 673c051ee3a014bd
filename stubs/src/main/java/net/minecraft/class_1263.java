// Stand-in for Minecraft's net.minecraft.inventory.Inventory (class_1263): numbered slots holding item stacks.
package net.minecraft;

public interface class_1263 {
    int method_5439();

    class_1799 method_5438(int slot);

    void method_5447(int slot, class_1799 stack);
}
