// Stand-in for Minecraft's net.minecraft.client.render.Camera (class_4184): position and rotation taken from the focused entity.
package net.minecraft;

public class class_4184 {
    private class_243 pos = class_243.field_1353;
    private float pitch;
    private float yaw;

    /** Places the camera at the entity's eyes with its look (first person). */
    public void method_19321(class_1922 area, class_1297 focused, boolean thirdPerson, boolean inverseView, float tickDelta) {
        // Third-person and inverted views are ignored here, unlike Minecraft.
        this.pos = focused.method_5836(tickDelta);
        this.pitch = focused.method_36455();
        this.yaw = focused.method_36454();
    }

    public class_243 method_19326() {
        return pos;
    }

    public float method_19329() {
        return pitch;
    }

    public float method_19330() {
        return yaw;
    }
}
