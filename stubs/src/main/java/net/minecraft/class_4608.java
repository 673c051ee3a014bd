// Stand-in for Minecraft's net.minecraft.client.render.OverlayTexture (class_4608): the default packed overlay UV.
package net.minecraft;

public final class class_4608 {
    /** u = 0, v = 10 packed as u | v << 16. */
    public static final int field_21444 = 10 << 16;

    private class_4608() {
    }
}
