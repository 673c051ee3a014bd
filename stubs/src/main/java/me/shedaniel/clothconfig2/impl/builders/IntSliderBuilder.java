// Replaces Cloth Config's IntSliderBuilder: a whole number between min and max, shown through the text getter.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.TextFieldListEntry;
import net.minecraft.class_2561;

public class IntSliderBuilder extends FieldBuilder<Integer, IntSliderBuilder> {
    private final int value;
    private final int min;
    private final int max;
    private Function<Integer, class_2561> textGetter;

    public IntSliderBuilder(class_2561 fieldName, int value, int min, int max) {
        super(fieldName);
        this.value = value;
        this.min = min;
        this.max = max;
    }

    public IntSliderBuilder setTextGetter(Function<Integer, class_2561> textGetter) {
        this.textGetter = textGetter;
        return this;
    }

    @Override
    public TextFieldListEntry<Integer> build() {
        return new TextFieldListEntry<>(fieldName, tooltip, value, String::valueOf, s -> Integer.parseInt(s.trim()),
                v -> Math.max(min, Math.min(max, v)), textGetter, null, saveConsumer);
    }
}
