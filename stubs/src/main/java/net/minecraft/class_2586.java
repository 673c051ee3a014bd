// Stand-in for Minecraft's net.minecraft.block.entity.BlockEntity (class_2586): extra state of a block at a position.
package net.minecraft;

public class class_2586 {
    protected final class_2338 field_11867;
    protected class_2680 field_11866;

    public class_2586(class_2338 pos, class_2680 state) {
        this.field_11867 = pos;
        this.field_11866 = state;
    }

    public class_2338 method_11016() {
        return field_11867;
    }
}
