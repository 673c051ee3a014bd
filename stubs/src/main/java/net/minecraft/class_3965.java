// Stand-in for Minecraft's net.minecraft.util.hit.BlockHitResult (class_3965): a hit on a block face.
package net.minecraft;

public class class_3965 extends class_239 {
    private final class_2338 field_17589;
    private final boolean field_17590;
    private final boolean field_17591;

    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        this(false, pos, side, blockPos, insideBlock);
    }

    /**
     * The side is taken but not kept, so there is no getSide; Minecraft stores the face.
     */
    private class_3965(boolean missed, class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        super(pos);
        this.field_17590 = missed;
        this.field_17589 = blockPos;
        this.field_17591 = insideBlock;
    }

    public static class_3965 method_17778(class_243 pos, class_2350 side, class_2338 blockPos) {
        return new class_3965(true, pos, side, blockPos, false);
    }

    public class_2338 method_17777() {
        return field_17589;
    }

    @Override
    public class_239.class_240 method_17783() {
        return field_17590 ? class_239.class_240.field_1333 : class_239.class_240.field_1332;
    }
}
