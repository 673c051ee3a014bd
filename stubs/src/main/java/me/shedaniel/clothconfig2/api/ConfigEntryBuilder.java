// Replaces Cloth Config's ConfigEntryBuilder: starts a builder for each entry kind the settings screen uses.
package me.shedaniel.clothconfig2.api;

import java.util.List;

import me.shedaniel.clothconfig2.impl.builders.BooleanToggleBuilder;
import me.shedaniel.clothconfig2.impl.builders.ColorFieldBuilder;
import me.shedaniel.clothconfig2.impl.builders.DropdownMenuBuilder;
import me.shedaniel.clothconfig2.impl.builders.EnumSelectorBuilder;
import me.shedaniel.clothconfig2.impl.builders.IntSliderBuilder;
import me.shedaniel.clothconfig2.impl.builders.NumberFieldBuilder;
import me.shedaniel.clothconfig2.impl.builders.StringListBuilder;
import me.shedaniel.clothconfig2.impl.builders.SubCategoryBuilder;
import me.shedaniel.clothconfig2.impl.builders.TextDescriptionBuilder;
import me.shedaniel.clothconfig2.impl.builders.TextFieldBuilder;
import net.minecraft.class_2561;

public class ConfigEntryBuilder {
    /**
     * Cloth Config's ConfigEntryBuilder is an interface with a static create(); this stub has no
     * create, and ConfigBuilder.entryBuilder() hands out the instance.
     */
    ConfigEntryBuilder() {}

    public BooleanToggleBuilder startBooleanToggle(class_2561 fieldName, boolean value) {
        return new BooleanToggleBuilder(fieldName, value);
    }

    public IntSliderBuilder startIntSlider(class_2561 fieldName, int value, int min, int max) {
        return new IntSliderBuilder(fieldName, value, min, max);
    }

    public TextFieldBuilder startStrField(class_2561 fieldName, String value) {
        return new TextFieldBuilder(fieldName, value);
    }

    public <T extends Enum<?>> EnumSelectorBuilder<T> startEnumSelector(class_2561 fieldName, Class<T> type, T value) {
        return new EnumSelectorBuilder<>(fieldName, type, value);
    }

    public TextDescriptionBuilder startTextDescription(class_2561 text) {
        return new TextDescriptionBuilder(text);
    }

    /**
     * Cloth Config returns FloatFieldBuilder, DoubleFieldBuilder and IntFieldBuilder from these
     * three starters, whereas this stub shares one NumberFieldBuilder, fed a parser.
     */
    public NumberFieldBuilder<Float> startFloatField(class_2561 fieldName, float value) {
        return new NumberFieldBuilder<>(fieldName, value, s -> {
            float f = Float.parseFloat(s);
            return Float.isFinite(f) ? f : null;
        });
    }

    public NumberFieldBuilder<Double> startDoubleField(class_2561 fieldName, double value) {
        return new NumberFieldBuilder<>(fieldName, value, s -> {
            double d = Double.parseDouble(s);
            return Double.isFinite(d) ? d : null;
        });
    }

    public NumberFieldBuilder<Integer> startIntField(class_2561 fieldName, int value) {
        return new NumberFieldBuilder<>(fieldName, value, Integer::parseInt);
    }

    public <T> DropdownMenuBuilder<T> startDropdownMenu(class_2561 fieldName,
                                                        DropdownMenuBuilder.TopCellElementBuilder<T> topCell) {
        return new DropdownMenuBuilder<>(fieldName, topCell);
    }

    public StringListBuilder startStrList(class_2561 fieldName, List<String> value) {
        return new StringListBuilder(fieldName, value);
    }

    public SubCategoryBuilder startSubCategory(class_2561 fieldName) {
        return new SubCategoryBuilder(fieldName);
    }

    public ColorFieldBuilder startColorField(class_2561 fieldName, int rgb) {
        return new ColorFieldBuilder(fieldName, rgb);
    }
}
