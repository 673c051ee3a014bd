// Replaces Cloth Config's boolean toggle entry: a click flips the value.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.class_2561;

public class BooleanListEntry extends AbstractConfigListEntry<Boolean> {
    private final Function<Boolean, class_2561> yesNoText;
    private final Consumer<Boolean> saveConsumer;
    private boolean value;

    public BooleanListEntry(class_2561 fieldName, class_2561[] tooltip, boolean value,
                            Function<Boolean, class_2561> yesNoText, Consumer<Boolean> saveConsumer) {
        super(fieldName, tooltip);
        this.value = value;
        this.yesNoText = yesNoText;
        this.saveConsumer = saveConsumer;
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    @Override
    public class_2561 getValueText() {
        if (yesNoText != null) return yesNoText.apply(value);
        return class_2561.method_43470(value ? "Yes" : "No");
    }

    @Override
    public boolean click() {
        value = !value;
        return false;
    }

    @Override
    public void save() {
        if (saveConsumer != null) saveConsumer.accept(value);
    }
}
