// Stand-in for Minecraft's net.minecraft.client.render.entity.state.PlayerEntityRenderState (class_10055): adds the skin and name.
package net.minecraft;

public class class_10055 extends class_10042 {
    public class_8685 field_53520;
    public String field_53529 = "";
}
