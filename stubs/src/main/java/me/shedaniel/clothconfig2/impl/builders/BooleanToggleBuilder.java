// Replaces Cloth Config's BooleanToggleBuilder.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.BooleanListEntry;
import net.minecraft.class_2561;

public class BooleanToggleBuilder extends FieldBuilder<Boolean, BooleanToggleBuilder> {
    private final boolean value;
    private Function<Boolean, class_2561> yesNoText;

    public BooleanToggleBuilder(class_2561 fieldName, boolean value) {
        super(fieldName);
        this.value = value;
    }

    public BooleanToggleBuilder setYesNoTextSupplier(Function<Boolean, class_2561> yesNoText) {
        this.yesNoText = yesNoText;
        return this;
    }

    @Override
    public BooleanListEntry build() {
        return new BooleanListEntry(fieldName, tooltip, value, yesNoText, saveConsumer);
    }
}
