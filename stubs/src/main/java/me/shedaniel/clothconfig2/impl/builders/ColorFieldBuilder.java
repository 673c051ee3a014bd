// Replaces Cloth Config's ColorFieldBuilder: an RGB colour typed as hex (#RRGGBB).
package me.shedaniel.clothconfig2.impl.builders;

import me.shedaniel.clothconfig2.gui.entries.TextFieldListEntry;
import net.minecraft.class_2561;

public class ColorFieldBuilder extends FieldBuilder<Integer, ColorFieldBuilder> {
    private final int value;

    public ColorFieldBuilder(class_2561 fieldName, int value) {
        super(fieldName);
        this.value = value;
    }

    private static Integer parse(String s) {
        s = s.trim();
        if (s.startsWith("#")) s = s.substring(1);
        else if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
        if (s.isEmpty() || s.length() > 6) return null;
        return Integer.parseInt(s, 16);
    }

    @Override
    public TextFieldListEntry<Integer> build() {
        return new TextFieldListEntry<>(fieldName, tooltip, value, v -> String.format("#%06X", v & 0xFFFFFF),
                ColorFieldBuilder::parse, null, null, null, saveConsumer);
    }
}
