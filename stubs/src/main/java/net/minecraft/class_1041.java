// Stand-in for Minecraft's net.minecraft.client.util.Window (class_1041): framebuffer size and GUI scale, no real window.
package net.minecraft;

public final class class_1041 {
    /**
     * The size is fixed at 854x480 here; the game's window follows the real framebuffer when it is
     * resized.
     */
    private int field_5182 = 854;
    private int field_5181 = 480;
    private double field_5179 = 1;

    /** calculateScaleFactor: the largest scale up to guiScale (0 = no limit) that keeps at least 320x240 scaled pixels. */
    public int method_4476(int guiScale, boolean forceUnicodeFont) {
        int scale = 1;
        while (scale != guiScale && scale < field_5182 && scale < field_5181
                && field_5182 / (scale + 1) >= 320 && field_5181 / (scale + 1) >= 240) {
            scale++;
        }
        if (forceUnicodeFont && scale % 2 != 0) scale++;
        return scale;
    }

    public void method_15997(double scaleFactor) { this.field_5179 = scaleFactor; }

    public double method_4495() { return field_5179; }

    public int method_4489() { return field_5182; }

    public int method_4506() { return field_5181; }

    public int method_4486() {
        int w = (int) (field_5182 / field_5179);
        return field_5182 / field_5179 > w ? w + 1 : w;
    }

    public int method_4502() {
        int h = (int) (field_5181 / field_5179);
        return field_5181 / field_5179 > h ? h + 1 : h;
    }
}
