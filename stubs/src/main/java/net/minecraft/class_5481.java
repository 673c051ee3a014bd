// Stand-in for Minecraft's net.minecraft.text.OrderedText (class_5481): text as a walk over styled code points.
package net.minecraft;

@FunctionalInterface
public interface class_5481 {
    /** Walks every code point in order; returns false when the visitor stopped the walk. */
    boolean accept(class_5224 visitor);
}
