// Stand-in for Minecraft's net.minecraft.network.listener.PacketListener (class_2547): something that packets are applied to.
package net.minecraft;

public interface class_2547 {
}
