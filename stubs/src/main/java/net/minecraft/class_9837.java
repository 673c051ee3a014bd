// Stand-in for Minecraft's net.minecraft.network.packet.c2s.play.BundleItemSelectedC2SPacket (class_9837): which stack of a bundle is selected.
package net.minecraft;

/**
 * No codec or handler here; Minecraft's packet is encoded and applied by the server listener.
 */
public record class_9837(int slotId, int selectedItemIndex) implements class_2596<class_2547> {
}
