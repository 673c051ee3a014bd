// Stand-in for Minecraft's net.minecraft.util.math.EulerAngle (class_2379): pitch, yaw and roll in degrees.
package net.minecraft;

public class class_2379 {
    protected final float field_11165;
    protected final float field_11164;
    protected final float field_11163;

    public class_2379(float pitch, float yaw, float roll) {
        // Stored unwrapped; the game wraps each angle modulo 360.
        this.field_11165 = pitch;
        this.field_11164 = yaw;
        this.field_11163 = roll;
    }

    public float method_10256() { return field_11165; }

    public float method_10257() { return field_11164; }

    public float method_10258() { return field_11163; }
}
