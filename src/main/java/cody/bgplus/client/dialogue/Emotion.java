package cody.bgplus.client.dialogue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Built-in emotions for dialogue speakers. */
@Environment(EnvType.CLIENT)
public enum Emotion {
    NEUTRAL, HAPPY, SAD, ANGRY, SURPRISED, THINKING;

    /** Parse an emotion name, defaulting to {@link #NEUTRAL} on anything
     *  unrecognized. */
    public static Emotion from(String s) {
        if (s == null) return NEUTRAL;
        try {
            // Matching ignores case and surrounding spaces, so " happy " gives HAPPY.
            return Emotion.valueOf(s.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            return NEUTRAL;
        }
    }
}
