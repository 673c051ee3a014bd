// Stand-in for Minecraft's net.minecraft.entity.JumpingMount (class_1316): a mount whose jump the player charges.
package net.minecraft;

public interface class_1316 {
}
