// Stand-in for Minecraft's net.minecraft.item.Items (class_1802): the vanilla items the mod names, registered in Registries.ITEM.
package net.minecraft;

/**
 * Holds only these nine items, where the game's Items lists every vanilla item.
 */
public final class class_1802 {
    public static final class_1792 field_8162 = register("air");
    public static final class_1792 field_27023 = register("bundle");
    public static final class_1792 field_8106 = register("chest");
    public static final class_1792 field_8397 = register("gold_nugget");
    public static final class_1792 field_8477 = register("diamond");
    public static final class_1792 field_8575 = register("player_head");
    public static final class_1792 field_8871 = register("gray_stained_glass_pane");
    public static final class_1792 field_8378 = register("fishing_rod");
    public static final class_1792 field_8802 = register("diamond_sword");

    private static class_1792 register(String path) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(path), new class_1792());
    }

    private class_1802() {
    }
}
