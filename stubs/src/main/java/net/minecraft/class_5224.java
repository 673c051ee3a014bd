// Stand-in for Minecraft's net.minecraft.text.CharacterVisitor (class_5224): receives one code point of ordered text with its style.
package net.minecraft;

@FunctionalInterface
public interface class_5224 {
    /** Returns false to stop the walk. */
    boolean accept(int index, class_2583 style, int codePoint);
}
