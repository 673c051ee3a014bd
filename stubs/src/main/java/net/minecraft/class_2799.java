// Stand-in for Minecraft's net.minecraft.network.packet.c2s.play.ClientStatusC2SPacket (class_2799): a respawn request.
package net.minecraft;

public record class_2799(class_2800 mode) implements class_2596<class_2547> {
    public enum class_2800 {
        field_12774
    }
}
