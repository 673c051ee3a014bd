// Stand-in for Minecraft's net.minecraft.client.render.entity.state.LivingEntityRenderState (class_10042): adds body yaw and scale.
package net.minecraft;

public class class_10042 extends class_10017 {
    public float field_53446;
    public float field_53453 = 1.0f;
}
