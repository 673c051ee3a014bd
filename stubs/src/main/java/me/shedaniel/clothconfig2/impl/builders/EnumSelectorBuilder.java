// Replaces Cloth Config's EnumSelectorBuilder.
package me.shedaniel.clothconfig2.impl.builders;

import java.util.function.Function;

import me.shedaniel.clothconfig2.gui.entries.EnumListEntry;
import net.minecraft.class_2561;

public class EnumSelectorBuilder<T extends Enum<?>> extends FieldBuilder<T, EnumSelectorBuilder<T>> {
    private final Class<T> type;
    private final T value;
    private Function<Enum<?>, class_2561> nameProvider;

    public EnumSelectorBuilder(class_2561 fieldName, Class<T> type, T value) {
        super(fieldName);
        this.type = type;
        this.value = value;
    }

    public EnumSelectorBuilder<T> setEnumNameProvider(Function<Enum<?>, class_2561> nameProvider) {
        this.nameProvider = nameProvider;
        return this;
    }

    @Override
    public EnumListEntry<T> build() {
        return new EnumListEntry<>(fieldName, tooltip, type, value, nameProvider, saveConsumer);
    }
}
