// Stand-in for Minecraft's net.minecraft.state.property.EnumProperty (class_2754): a block state property over an enum.
package net.minecraft;

public final class class_2754<T extends Enum<T>> extends class_2769<T> {
    private class_2754(String name) {
        super(name);
    }

    /**
     * type is ignored here; the game reads the allowed values from it.
     */
    public static <T extends Enum<T>> class_2754<T> method_11850(String name, Class<T> type) {
        return new class_2754<>(name);
    }
}
