// Stand-in for Minecraft's net.minecraft.network.packet.s2c.play.GameMessageS2CPacket (class_7439): a system chat line or action-bar line (overlay).
package net.minecraft;

public record class_7439(class_2561 comp_763, boolean comp_906) implements class_2596<class_2602> {
    @Override
    public void method_11054(class_2602 listener) {
        listener.method_43596(this);
    }
}
