// Stand-in for Minecraft's net.minecraft.network.packet.s2c.play.InventoryS2CPacket (class_2649): the full contents of a container.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_2649 implements class_2596<class_2602> {
    private final int field_12146;
    private final int field_34034;
    private final List<class_1799> field_12147;
    private final class_1799 field_34035;

    public class_2649(int syncId, int revision, List<class_1799> contents, class_1799 cursorStack) {
        this.field_12146 = syncId;
        this.field_34034 = revision;
        List<class_1799> copy = new ArrayList<>(contents.size());
        for (class_1799 s : contents) copy.add(s.method_7972());
        this.field_12147 = copy;
        this.field_34035 = cursorStack.method_7972();
    }

    public int method_11440() {
        return field_12146;
    }

    public List<class_1799> method_11441() {
        return field_12147;
    }

    public int method_37438() {
        return field_34034;
    }

    public class_1799 method_37437() {
        return field_34035;
    }

    @Override
    public void method_11054(class_2602 listener) {
        listener.method_11153(this);
    }

    @Override
    public String toString() {
        return "InventoryS2CPacket{syncId=" + field_12146 + ", revision=" + field_34034 + ", contents=" + field_12147 + "}";
    }
}
