// Stand-in for Minecraft's net.minecraft.entity.player.HungerManager (class_1702): the food level as a plain field.
package net.minecraft;

public class class_1702 {
    public int foodLevel = 20;

    public int method_7586() {
        return foodLevel;
    }
}
