// Stand-in for Minecraft's net.minecraft.block.entity.ShulkerBoxBlockEntity (class_2627): a shulker box with its 27 slots.
package net.minecraft;

public class class_2627 extends class_2586 implements class_1263 {
    private final class_2371<class_1799> field_12054 = class_2371.method_10213(27, class_1799.field_8037);

    public class_2627(class_2338 pos, class_2680 state) {
        super(pos, state);
    }

    @Override
    public int method_5439() {
        return field_12054.size();
    }

    @Override
    public class_1799 method_5438(int slot) {
        return field_12054.get(slot);
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        // Stores the stack as given; the game's setStack also caps its count and marks the block
        // dirty.
        field_12054.set(slot, stack);
    }
}
