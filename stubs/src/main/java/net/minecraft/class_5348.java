// Stand-in for Minecraft's net.minecraft.text.StringVisitable (class_5348): text that can be walked as styled string runs.
package net.minecraft;

import java.util.Optional;

public interface class_5348 {
    /** Calls {@code visitor} with each run and its resolved style (based on {@code style}); stops at the first non-empty result. */
    <T> Optional<T> method_27658(class_5246<T> visitor, class_2583 style);

    @FunctionalInterface
    interface class_5246<T> {
        Optional<T> accept(class_2583 style, String asString);
    }
}
