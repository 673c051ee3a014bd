// Stand-in for Minecraft's net.minecraft.registry.Registries (class_7923): the block, item, sound event and entity type registries.
package net.minecraft;

public final class class_7923 {
    public static final class_7922<class_1792> field_41178 =
            new class_7922<>(class_5321.method_29180(class_2960.method_60656("item")), class_2960.method_60656("air"));
    public static final class_2378<class_3414> field_41172 =
            new class_2370<>(class_5321.method_29180(class_2960.method_60656("sound_event")));
    public static final class_7922<class_2248> field_41175 =
            new class_7922<>(class_5321.method_29180(class_2960.method_60656("block")), class_2960.method_60656("air"));
    public static final class_7922<class_1299<?>> field_41177 =
            new class_7922<>(class_5321.method_29180(class_2960.method_60656("entity_type")), class_2960.method_60656("pig"));

    static {
        // As the game's bootstrap does, load the vanilla items and sound events so the registries hold them.
        Object items = class_1802.field_8162;
        Object sounds = class_3417.field_14627;
        Object blocks = class_2246.field_10124;
    }

    private class_7923() {
    }
}
