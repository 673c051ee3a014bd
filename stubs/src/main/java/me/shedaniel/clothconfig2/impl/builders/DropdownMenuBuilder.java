// Replaces Cloth Config's DropdownMenuBuilder: a typed value with choices (Up/Down); outside suggestion mode only a choice is kept.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.TextFieldListEntry;
import net.minecraft.class_2561;

public class DropdownMenuBuilder<T> extends FieldBuilder<T, DropdownMenuBuilder<T>> {
    private final TopCellElementBuilder<T> topCell;
    private final List<T> selections = new ArrayList<>();
    private boolean suggestionMode;

    public DropdownMenuBuilder(class_2561 fieldName, TopCellElementBuilder<T> topCell) {
        super(fieldName);
        this.topCell = topCell;
    }

    public DropdownMenuBuilder<T> setSelections(Iterable<T> selections) {
        this.selections.clear();
        selections.forEach(this.selections::add);
        return this;
    }

    /** true: any typed value is kept; false: only one of the selections. */
    public DropdownMenuBuilder<T> setSuggestionMode(boolean suggestionMode) {
        this.suggestionMode = suggestionMode;
        return this;
    }

    @Override
    public TextFieldListEntry<T> build() {
        List<T> choices = List.copyOf(selections);
        boolean free = suggestionMode;
        Function<String, T> toValue = topCell.toValue;
        return new TextFieldListEntry<>(fieldName, tooltip, topCell.value, String::valueOf, s -> {
            T v = toValue.apply(s);
            return free || choices.contains(v) ? v : null;
        }, null, null, choices, saveConsumer);
    }

    /** The dropdown's top cell: its starting value and how typed text becomes a value. */
    public static class TopCellElementBuilder<T> {
        private final T value;
        private final Function<String, T> toValue;

        private TopCellElementBuilder(T value, Function<String, T> toValue) {
            this.value = value;
            this.toValue = toValue;
        }

        public static <T> TopCellElementBuilder<T> of(T value, Function<String, T> toValue) {
            return new TopCellElementBuilder<>(value, toValue);
        }
    }
}
