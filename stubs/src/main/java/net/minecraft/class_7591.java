// Stand-in for Minecraft's net.minecraft.client.gui.hud.MessageIndicator (class_7591): the marker shown beside a chat line (system, single player ...).
package net.minecraft;

public record class_7591(int comp_898, class_2561 comp_900, String comp_901) {
}
