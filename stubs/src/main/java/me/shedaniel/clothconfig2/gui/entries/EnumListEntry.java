// Replaces Cloth Config's enum selector entry: a click steps to the next constant (wrapping round).
package me.shedaniel.clothconfig2.gui.entries;

import java.util.function.Consumer;
import java.util.function.Function;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.class_2561;

public class EnumListEntry<T extends Enum<?>> extends AbstractConfigListEntry<T> {
    private final T[] constants;
    private final Function<Enum<?>, class_2561> nameProvider;
    private final Consumer<T> saveConsumer;
    private T value;

    public EnumListEntry(class_2561 fieldName, class_2561[] tooltip, Class<T> type, T value,
                         Function<Enum<?>, class_2561> nameProvider, Consumer<T> saveConsumer) {
        super(fieldName, tooltip);
        this.constants = type.getEnumConstants();
        this.value = value;
        this.nameProvider = nameProvider;
        this.saveConsumer = saveConsumer;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public class_2561 getValueText() {
        // A value Gson could not match to a constant reads as null: shown empty until clicked.
        if (value == null) return class_2561.method_43470("");
        if (nameProvider != null) return nameProvider.apply(value);
        return class_2561.method_43470(value.name());
    }

    @Override
    public boolean click() {
        if (constants.length > 0)
            value = value == null ? constants[0] : constants[(value.ordinal() + 1) % constants.length];
        return false;
    }

    @Override
    public void save() {
        if (saveConsumer != null) saveConsumer.accept(value);
    }
}
