// Stand-in for Minecraft's net.minecraft.component.type.EquippableComponent (class_10192): the equipment slot an item goes in.
package net.minecraft;

public record class_10192(class_1304 comp_3174) {
}
