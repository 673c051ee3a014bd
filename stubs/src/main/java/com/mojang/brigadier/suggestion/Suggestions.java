// Replacement for Brigadier's Suggestions: the completions offered for the text from one position to the end of the line.
package com.mojang.brigadier.suggestion;

import java.util.List;

public final class Suggestions {
    private final int start;
    private final List<String> list;

    public Suggestions(int start, List<String> list) {
        this.start = start;
        this.list = List.copyOf(list);
    }

    /** Where in the line the completed text starts; each suggestion replaces the line from here on. */
    public int getStart() { return start; }

    public List<String> getList() { return list; }
}
