// Replaces Cloth Config's Int/Float/DoubleFieldBuilder: a typed number, clamped to min/max when set.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.TextFieldListEntry;
import net.minecraft.class_2561;

public class NumberFieldBuilder<T extends Number & Comparable<T>> extends FieldBuilder<T, NumberFieldBuilder<T>> {
    private final T value;
    private final Function<String, T> parser;
    private T min;
    private T max;

    public NumberFieldBuilder(class_2561 fieldName, T value, Function<String, T> parser) {
        super(fieldName);
        this.value = value;
        this.parser = parser;
    }

    public NumberFieldBuilder<T> setMin(T min) {
        this.min = min;
        return this;
    }

    public NumberFieldBuilder<T> setMax(T max) {
        this.max = max;
        return this;
    }

    @Override
    public TextFieldListEntry<T> build() {
        T lo = min, hi = max;
        return new TextFieldListEntry<>(fieldName, tooltip, value, String::valueOf, s -> parser.apply(s.trim()),
                v -> lo != null && v.compareTo(lo) < 0 ? lo : hi != null && v.compareTo(hi) > 0 ? hi : v,
                null, null, saveConsumer);
    }
}
