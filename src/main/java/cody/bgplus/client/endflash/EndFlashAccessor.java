package cody.bgplus.client.endflash;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_638;

/**
 * Implemented by client levels to expose their {@link EndFlashState}.
 */
@Environment(EnvType.CLIENT)
public interface EndFlashAccessor {
    /**
     * Prefixed name avoids clashing with members of the implementing level class.
     */
    EndFlashState bgplus$getEndFlashState();

    /**
     * Null-safe accessor; returns {@code null} if the level does not carry a state.
     */
    static EndFlashState get(class_638 level) {
        // Levels that do not implement this interface yield null, which callers treat as no flash.
        return level instanceof EndFlashAccessor accessor ? accessor.bgplus$getEndFlashState() : null;
    }
}
