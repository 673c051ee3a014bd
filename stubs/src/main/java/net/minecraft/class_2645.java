// Stand-in for Minecraft's net.minecraft.network.packet.s2c.play.CloseScreenS2CPacket (class_2645): the server closes a container.
package net.minecraft;

public record class_2645(int syncId) implements class_2596<class_2602> {
    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11102(this);
    }
}
