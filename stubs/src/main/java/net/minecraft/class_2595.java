// Stand-in for Minecraft's net.minecraft.block.entity.ChestBlockEntity (class_2595): a chest's block entity with its 27 slots and lid progress.
package net.minecraft;

public class class_2595 extends class_2586 implements class_1263 {
    private final class_2371<class_1799> inventory = class_2371.method_10213(27, class_1799.field_8037);
    /** How far the lid is open, 0..1; nothing opens it here. */
    protected float lidProgress;

    public class_2595(class_2338 pos, class_2680 state) {
        super(pos, state);
    }

    @Override
    public int method_5439() {
        return inventory.size();
    }

    @Override
    public class_1799 method_5438(int slot) {
        return inventory.get(slot);
    }

    @Override
    public void method_5447(int slot, class_1799 stack) {
        inventory.set(slot, stack);
    }

    /** getAnimationProgress: the lid's openness for this frame. */
    public float method_11274(float tickDelta) {
        // tickDelta is ignored here; the game interpolates with it.
        return lidProgress;
    }
}
