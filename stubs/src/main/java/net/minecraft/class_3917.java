// Stand-in for Minecraft's net.minecraft.screen.ScreenHandlerType (class_3917): the container kinds the mod checks, each able to create its handler.
package net.minecraft;

public final class class_3917<T extends class_1703> {
    /**
     * These types are plain constants, not entries in Registries.SCREEN_HANDLER as in Minecraft.
     */
    public static final class_3917<class_1707> field_17326 = new class_3917<>("minecraft:generic_9x3", class_1707::method_19248);
    public static final class_3917<class_1707> field_17327 = new class_3917<>("minecraft:generic_9x6", class_1707::method_19251);

    private final String id;
    private final class_3918<T> field_17344;

    private class_3917(String id, class_3918<T> factory) {
        this.id = id;
        this.field_17344 = factory;
    }

    public T method_17434(int syncId, class_1661 playerInventory) {
        return field_17344.create(syncId, playerInventory);
    }

    @Override
    public String toString() {
        return id;
    }

    @FunctionalInterface
    public interface class_3918<T extends class_1703> {
        T create(int syncId, class_1661 playerInventory);
    }
}
