// Stand-in for Minecraft's net.minecraft.screen.slot.SlotActionType (class_1713): the kinds of slot click the mod sends.
package net.minecraft;

public enum class_1713 {
    field_7790,
    field_7794,
    field_7791
}
