// Stand-in for Minecraft's net.minecraft.client.gui.screen.ingame.GenericContainerScreen (class_476): the chest-like container screen opened for generic 9xN handlers.
package net.minecraft;

public class class_476 extends class_465<class_1707> {
    public class_476(class_1707 handler, class_1661 inventory, class_2561 title) {
        super(handler, inventory, title);
        int rows = (handler.field_7761.size() - 36) / 9;
        this.field_2779 = 114 + rows * 18;
    }
}
