// Stand-in for Minecraft's net.minecraft.item.Item (class_1792): an item kind, named by its id in Registries.ITEM.
package net.minecraft;

public class class_1792 implements class_1935 {
    public class_1792() {
    }

    @Override
    public class_1792 method_8389() {
        return this;
    }

    /** "item.<namespace>.<path>", translated when the lang file knows it, else the id's words in title case. */
    class_2561 displayName() {
        class_2960 id = class_7923.field_41178.method_10221(this);
        return class_2561.method_48321("item." + id.method_12836() + "." + id.method_12832(), englishName(id));
    }

    /** "gray_stained_glass_pane" -> "Gray Stained Glass Pane". */
    static String englishName(class_2960 id) {
        StringBuilder sb = new StringBuilder();
        for (String word : id.method_12832().split("[_/]")) {
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    /** TooltipContext (class_9635): what an item's tooltip is built against; the mod reads nothing of it. */
    public interface class_9635 {
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41178.method_10221(this));
    }
}
