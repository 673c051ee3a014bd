// Stand-in for Fabric API's KeyBindingHelper: keeps the mod's key bindings; registering one twice fails, as in Fabric.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {}

    private static final List<class_304> REGISTERED = new ArrayList<>();

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        if (REGISTERED.contains(keyBinding)) throw new IllegalArgumentException("Key binding registered twice");
        REGISTERED.add(keyBinding);
        return keyBinding;
    }
}
