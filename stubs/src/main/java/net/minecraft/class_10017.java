// Stand-in for Minecraft's net.minecraft.client.render.entity.state.EntityRenderState (class_10017): what an entity renderer draws from.
package net.minecraft;

public class class_10017 {
    public double field_53325;
    public double field_53326;
    public double field_53327;
    public class_2561 field_53337;
}
