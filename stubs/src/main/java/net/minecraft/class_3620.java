// Stand-in for Minecraft's net.minecraft.block.MapColor (class_3620): the RGB a block shows on maps (0 = clear).
package net.minecraft;

public final class class_3620 {
    public final int field_16011;

    /** Host side: a map colour with this RGB. */
    public class_3620(int color) {
        this.field_16011 = color;
    }
}
