// Replaces Cloth Config's TextFieldBuilder (string field).
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.TextFieldListEntry;
import net.minecraft.class_2561;

public class TextFieldBuilder extends FieldBuilder<String, TextFieldBuilder> {
    private final String value;

    public TextFieldBuilder(class_2561 fieldName, String value) {
        super(fieldName);
        this.value = value;
    }

    @Override
    public TextFieldListEntry<String> build() {
        return new TextFieldListEntry<>(fieldName, tooltip, value, Function.identity(), Function.identity(),
                null, null, null, saveConsumer);
    }
}
