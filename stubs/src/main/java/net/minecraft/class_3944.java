// Stand-in for Minecraft's net.minecraft.network.packet.s2c.play.OpenScreenS2CPacket (class_3944): the server opens a container screen.
package net.minecraft;

/**
 * Only holds its fields; unlike Minecraft's packet, it has no codec to read or write it.
 */
public final class class_3944 implements class_2596<class_2602> {
    private final int field_17436;
    private final class_3917<?> field_17437;
    private final class_2561 field_17438;

    public class_3944(int syncId, class_3917<?> type, class_2561 name) {
        this.field_17436 = syncId;
        this.field_17437 = type;
        this.field_17438 = name;
    }

    public int method_17592() {
        return field_17436;
    }

    public class_3917<?> method_17593() {
        return field_17437;
    }

    public class_2561 method_17594() {
        return field_17438;
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_17587(this);
    }

    @Override
    public String toString() {
        return "OpenScreenS2CPacket{syncId=" + field_17436 + ", type=" + field_17437 + ", name=" + field_17438.getString() + "}";
    }
}
