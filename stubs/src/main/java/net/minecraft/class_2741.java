// Stand-in for Minecraft's net.minecraft.state.property.Properties (class_2741): the shared block state properties the mod sets.
package net.minecraft;

public final class class_2741 {
    /** OPEN, as barrels, doors and trapdoors carry it. */
    public static final class_2746 field_12537 = class_2746.method_11825("open");

    private class_2741() {
    }
}
