// Stand-in for Minecraft's net.minecraft.entity.projectile.FishingBobberEntity (class_1536): a bobber entity with no behaviour.
package net.minecraft;

public class class_1536 extends class_1297 {
    public class_1536(class_1937 world) {
        super(class_1299.field_6133, world);
        this.width = 0.25f;
        this.height = 0.25f;
        this.eyeHeight = 0.2125f;
    }
}
