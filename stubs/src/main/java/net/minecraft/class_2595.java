// Stand-in for Minecraft's net.minecraft.block.entity.ChestBlockEntity (class_2595): a chest's block entity with its lid progress.
package net.minecraft;

public class class_2595 extends class_2586 {
    /** How far the lid is open, 0..1; nothing opens it here. */
    protected float lidProgress;

    public class_2595(class_2338 pos, class_2680 state) {
        super(pos, state);
    }

    /** getAnimationProgress: the lid's openness for this frame. */
    public float method_11274(float tickDelta) {
        return lidProgress;
    }
}
