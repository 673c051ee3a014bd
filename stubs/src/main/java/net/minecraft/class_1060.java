// Stand-in for Minecraft's net.minecraft.client.texture.TextureManager (class_1060): textures registered by id, nothing uploaded.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> field_5286 = new HashMap<>();

    /** registerTexture: a texture already under that id is closed and replaced. */
    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = field_5286.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** destroyTexture: the texture under that id is closed and forgotten. */
    public void method_4615(class_2960 id) {
        class_1044 old = field_5286.remove(id);
        if (old != null) old.close();
    }

    /** Host side: the texture registered under this id, or null. */
    public class_1044 registered(class_2960 id) { return field_5286.get(id); }
}
