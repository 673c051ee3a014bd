// Stand-in for Minecraft's net.minecraft.block.ChestBlock (class_2281): a chest, with its facing and chest type properties; a world keeps a chest block entity for it.
package net.minecraft;

public class class_2281 extends class_2248 {
    public static final class_2754<class_2350> field_10768 = class_2754.method_11850("facing", class_2350.class);
    public static final class_2754<class_2745> field_10770 = class_2754.method_11850("type", class_2745.class);

    public class_2281(class_2960 id) {
        super(id, false, false);
    }

    @Override
    protected class_2680 createDefaultState() {
        // Facing stays unset here; Minecraft's default chest faces north.
        return super.createDefaultState().method_11657(field_10770, class_2745.field_12569);
    }

    @Override
    public class_2586 blockEntity(class_2338 pos, class_2680 state) {
        return new class_2595(pos, state);
    }

    /** The direction the chest faces (set with {@code method_11657(field_10768, ...)}). */
    public static class_2350 method_9758(class_2680 state) {
        return state.method_11654(field_10768);
    }
}
