// Stand-in for Minecraft's net.minecraft.block.Blocks (class_2246): air and the vanilla blocks the mod names, registered in Registries.BLOCK.
package net.minecraft;

public final class class_2246 {
    public static final class_2248 field_10124 = class_2378.method_10230(class_7923.field_41175, class_2960.method_60656("air"),
            new class_2248(class_2960.method_60656("air"), true, true));
    /**
     * These are plain blocks without properties, unlike the game's water and chiseled bookshelf.
     */
    public static final class_2248 field_10504 = block("bookshelf");
    public static final class_2248 field_10382 = block("water");
    public static final class_2248 field_40276 = block("chiseled_bookshelf");
    public static final class_2248 field_23874 = block("polished_blackstone_bricks");
    public static final class_2248 field_10552 = block("chiseled_stone_bricks");

    private static class_2248 block(String path) {
        return class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(path),
                new class_2248(class_2960.method_60656(path), false, false));
    }

    private class_2246() {
    }
}
