// Stand-in for Fabric API's KeyBindingHelper: keeps the mod's key bindings so the host can find and press one by translation key.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.ArrayList;
import java.util.Collections;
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

    /** Host side: the registered binding with this translation key, or null. */
    public static class_304 find(String translationKey) {
        for (class_304 k : REGISTERED) {
            if (k.method_1431().equals(translationKey)) return k;
        }
        return null;
    }

    /** Host side: every registered binding, in registration order. */
    public static List<class_304> registered() {
        return Collections.unmodifiableList(REGISTERED);
    }
}
