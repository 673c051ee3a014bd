// Stand-in for Minecraft's net.minecraft.network.packet.c2s.play.UpdateSelectedSlotC2SPacket (class_2868): the selected hotbar slot.
package net.minecraft;

public record class_2868(int selectedSlot) implements class_2596<class_2547> {
}
