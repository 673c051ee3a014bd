// Stand-in for Minecraft's net.minecraft.inventory.SimpleInventory (class_1277): a fixed number of slots in a list.
package net.minecraft;

public class class_1277 implements class_1263 {
    private final class_2371<class_1799> stacks;

    public class_1277(int size) {
        this.stacks = class_2371.method_10213(size, class_1799.field_8037);
    }

    @Override
    public int method_5439() {
        return stacks.size();
    }

    @Override
    public class_1799 method_5438(int slot) {
        // An out-of-range slot throws here, where Minecraft's SimpleInventory returns the empty
        // stack.
        return stacks.get(slot);
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        stacks.set(slot, stack);
    }

    @Override
    public String toString() {
        return stacks.toString();
    }
}
