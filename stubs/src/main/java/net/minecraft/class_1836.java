// Stand-in for Minecraft's net.minecraft.item.tooltip.TooltipType (class_1836): basic or advanced tooltips; the mod reads nothing of it.
package net.minecraft;

public interface class_1836 {
}
