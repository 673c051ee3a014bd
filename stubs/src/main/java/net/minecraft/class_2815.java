// Stand-in for Minecraft's net.minecraft.network.packet.c2s.play.CloseHandledScreenC2SPacket (class_2815): the client closes a container.
package net.minecraft;

public record class_2815(int syncId) implements class_2596<class_2547> {
}
