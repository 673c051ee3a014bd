// Replaces Cloth Config's sub-category entry: a row that a click expands or collapses, holding entries of its own.
package me.shedaniel.clothconfig2.gui.entries;

import java.util.List;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import net.minecraft.class_2561;

public class SubCategoryListEntry extends AbstractConfigListEntry<Object> {
    private final List<AbstractConfigListEntry<?>> entries;
    private boolean expanded;

    public SubCategoryListEntry(class_2561 fieldName, class_2561[] tooltip,
                                List<AbstractConfigListEntry<?>> entries, boolean expanded) {
        super(fieldName, tooltip);
        this.entries = List.copyOf(entries);
        this.expanded = expanded;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public class_2561 getValueText() {
        return class_2561.method_43470(expanded ? "[-]" : "[+]");
    }

    @Override
    public boolean click() {
        expanded = !expanded;
        return false;
    }

    @Override
    public List<AbstractConfigListEntry<?>> getChildren() {
        return entries;
    }

    /** Saves its entries in order, shown or not. */
    @Override
    public void save() {
        for (AbstractConfigListEntry<?> e : entries) e.save();
    }
}
