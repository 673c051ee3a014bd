// Stand-in for Minecraft's net.minecraft.entity.decoration.ArmorStandEntity (class_1531): flags and part poses as plain fields.
package net.minecraft;

public class class_1531 extends class_1309 {
    /**
     * Setting small or marker leaves the width and height at 0.5 by 1.975. Minecraft's armor stand
     * shrinks to half size when small and to no size as a marker.
     */
    public boolean small;
    public boolean showArms;
    public boolean hideBasePlate;
    public boolean marker;
    public class_2379 field_7104 = new class_2379(0f, 0f, 0f);
    public class_2379 field_7106 = new class_2379(0f, 0f, 0f);
    public class_2379 field_7126 = new class_2379(-10f, 0f, -10f);
    public class_2379 field_7120 = new class_2379(-15f, 0f, 10f);
    public class_2379 field_7110 = new class_2379(-1f, 0f, -1f);
    public class_2379 field_7103 = new class_2379(1f, 0f, 1f);

    public class_1531(class_1937 world) {
        super(class_1299.field_6131, world);
        this.width = 0.5f;
        this.height = 1.975f;
        this.eyeHeight = 1.7775f;
    }

    public boolean method_6914() { return small; }

    public boolean method_6929() { return showArms; }

    public boolean method_61489() { return !hideBasePlate; }

    public boolean method_6912() { return marker; }

    public class_2379 method_6921() { return field_7104; }

    public class_2379 method_6923() { return field_7106; }

    public class_2379 method_6930() { return field_7126; }

    public class_2379 method_6903() { return field_7120; }

    public class_2379 method_6917() { return field_7110; }

    public class_2379 method_6900() { return field_7103; }
}
