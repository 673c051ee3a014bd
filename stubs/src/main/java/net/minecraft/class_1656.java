// Stand-in for Minecraft's net.minecraft.entity.player.PlayerAbilities (class_1656): the creative flag.
package net.minecraft;

public class class_1656 {
    public boolean field_7477;
}
