// Stand-in for Minecraft's net.minecraft.block.ShulkerBoxBlock (class_2480): a shulker box block; a world keeps a shulker box block entity for it.
package net.minecraft;

public class class_2480 extends class_2248 {
    public class_2480(class_2960 id) {
        super(id, false, false);
    }

    @Override
    public class_2586 blockEntity(class_2338 pos, class_2680 state) {
        return new class_2627(pos, state);
    }
}
