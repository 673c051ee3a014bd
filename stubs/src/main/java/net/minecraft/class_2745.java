// Stand-in for Minecraft's net.minecraft.block.enums.ChestType (class_2745): single chest or one half of a double chest.
package net.minecraft;

public enum class_2745 {
    field_12569,
    field_12574,
    field_12571
}
