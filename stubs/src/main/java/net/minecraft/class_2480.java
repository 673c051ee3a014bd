// Stand-in for Minecraft's net.minecraft.block.ShulkerBoxBlock (class_2480): a shulker box block.
package net.minecraft;

public class class_2480 extends class_2248 {
    public class_2480(class_2960 id) {
        super(id, false, false);
    }
}
