// Stand-in for Minecraft's net.minecraft.sound.SoundEvents (class_3417): the vanilla sounds the mod plays, registered in Registries.SOUND_EVENT.
package net.minecraft;

public final class class_3417 {
    public static final class_3414 field_14627 = register("entity.experience_orb.pickup");
    public static final class_3414 field_14703 = register("block.beacon.activate");
    public static final class_3414 field_26980 = register("block.amethyst_block.chime");

    private static class_3414 register(String path) {
        class_2960 id = class_2960.method_60656(path);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }

    private class_3417() {
    }
}
