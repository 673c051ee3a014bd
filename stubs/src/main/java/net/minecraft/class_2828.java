// Stand-in for Minecraft's net.minecraft.network.packet.c2s.play.PlayerMoveC2SPacket (class_2828): a player movement update; only the look-only form is used.
package net.minecraft;

public abstract class class_2828 implements class_2596<class_2547> {
    protected final float field_12887;
    protected final float field_12885;
    protected final boolean field_29179;
    protected final boolean field_52335;

    protected class_2828(float yaw, float pitch, boolean onGround, boolean horizontalCollision) {
        this.field_12887 = yaw;
        this.field_12885 = pitch;
        this.field_29179 = onGround;
        this.field_52335 = horizontalCollision;
    }

    public static class class_2831 extends class_2828 {
        public class_2831(float yaw, float pitch, boolean onGround, boolean horizontalCollision) {
            super(yaw, pitch, onGround, horizontalCollision);
        }

        @Override
        public String toString() {
            return "PlayerMoveC2SPacket.LookAndOnGround{yaw=" + field_12887 + ", pitch=" + field_12885
                    + ", onGround=" + field_29179 + ", horizontalCollision=" + field_52335 + "}";
        }
    }
}
