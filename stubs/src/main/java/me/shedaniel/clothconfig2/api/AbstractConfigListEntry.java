// Replaces Cloth Config's AbstractConfigListEntry: one row of the settings screen (label, value, click/typing, save).
package me.shedaniel.clothconfig2.api;

import java.util.List;

import net.minecraft.class_2561;

public abstract class AbstractConfigListEntry<T> {
    private final class_2561 fieldName;
    private final class_2561[] tooltip;

    protected AbstractConfigListEntry(class_2561 fieldName, class_2561[] tooltip) {
        this.fieldName = fieldName;
        this.tooltip = tooltip != null ? tooltip : new class_2561[0];
    }

    /** The row's label. */
    public class_2561 getFieldName() {
        return fieldName;
    }

    public List<class_2561> getTooltip() {
        return List.of(tooltip);
    }

    /** The value Save would hand to the save consumer right now. */
    public abstract T getValue();

    /** The text shown in the value column, or null for a row without a value. */
    public abstract class_2561 getValueText();

    /** A click on the row. Returns true when the row now takes typed input. */
    public boolean click() {
        return false;
    }

    /** A typed character while this row takes input. */
    public boolean charTyped(char c) {
        return false;
    }

    /** A key press (GLFW key code) while this row takes input. */
    public boolean keyPressed(int keyCode) {
        return false;
    }

    /** Ends typing; the typed text becomes the value when it is valid. */
    public void stopEditing() {
    }

    /** Rows shown under this one (a sub-category's entries), empty for plain rows. */
    public List<AbstractConfigListEntry<?>> getChildren() {
        return List.of();
    }

    /** Runs the save consumer with the current value. */
    public abstract void save();
}
