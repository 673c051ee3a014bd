// Replacement for Brigadier's ArgumentType: reads one argument's value from the line at the reader's cursor.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Reads the value and leaves the cursor just past it; throws with the cursor at the bad text. */
    T parse(StringReader reader) throws CommandSyntaxException;

    /** True when the value runs to the end of the line (so it may hold spaces). */
    default boolean isGreedy() { return false; }
}
