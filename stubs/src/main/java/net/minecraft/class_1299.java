// Stand-in for Minecraft's net.minecraft.entity.EntityType (class_1299): the entity types of the stand-in, registered in Registries.ENTITY_TYPE.
package net.minecraft;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1657> field_6097 = register("player");
    public static final class_1299<class_1531> field_6131 = register("armor_stand");
    public static final class_1299<class_1536> field_6133 = register("fishing_bobber");

    private class_1299() {
    }

    private static <T extends class_1297> class_1299<T> register(String id) {
        return class_2378.method_10230(class_7923.field_41177, class_2960.method_60656(id), new class_1299<T>());
    }
}
