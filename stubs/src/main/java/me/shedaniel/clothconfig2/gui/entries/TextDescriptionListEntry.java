// Replaces Cloth Config's text description entry: a row of text with no value.
package me.shedaniel.clothconfig2.gui.entries;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.class_2561;

public class TextDescriptionListEntry extends AbstractConfigListEntry<Object> {
    public TextDescriptionListEntry(class_2561 text) {
        super(text, null);
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public class_2561 getValueText() {
        return null;
    }

    @Override
    public void save() {
    }
}
