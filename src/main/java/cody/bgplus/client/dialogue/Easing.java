/*
 * Maps progress in [0,1] to an eased value in [0,1], with curves picked by name.
 */
package cody.bgplus.client.dialogue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Easing curves, looked up by name. */
@Environment(EnvType.CLIENT)
public enum Easing {
    LINEAR, EASE_IN, EASE_OUT, EASE_IN_OUT, STEP;

    public float apply(float t) {
        // Out-of-range input is clamped, so STEP stays 0 until t reaches 1.
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        return switch (this) {
            case LINEAR -> t;
            case EASE_IN -> t * t;
            case EASE_OUT -> 1f - (1f - t) * (1f - t);
            // Gives 0.125 at t=0.25 and 0.875 at t=0.75.
            case EASE_IN_OUT -> t < 0.5f ? 2f * t * t : 1f - 2f * (1f - t) * (1f - t);
            case STEP -> 0f;
        };
    }

    public static Easing from(String s) {
        // Null or unknown names give EASE_IN_OUT; matching ignores case and surrounding spaces.
        if (s == null) return EASE_IN_OUT;
        try {
            return valueOf(s.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return EASE_IN_OUT;
        }
    }
}
