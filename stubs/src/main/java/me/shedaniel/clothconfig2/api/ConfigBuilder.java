// Replaces Cloth Config's ConfigBuilder: collects categories, title, parent and saving runnable, builds the screen.
package me.shedaniel.clothconfig2.api;

import java.util.ArrayList;
import java.util.List;

import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_2561;
import net.minecraft.class_437;

public class ConfigBuilder {
    private final List<ConfigCategory> categories = new ArrayList<>();
    private final ConfigEntryBuilder entryBuilder = new ConfigEntryBuilder();
    private class_437 parent;
    private class_2561 title = class_2561.method_43470("");
    private Runnable savingRunnable;

    private ConfigBuilder() {}

    public static ConfigBuilder create() {
        return new ConfigBuilder();
    }

    public ConfigBuilder setParentScreen(class_437 parent) {
        this.parent = parent;
        return this;
    }

    public ConfigBuilder setTitle(class_2561 title) {
        this.title = title;
        return this;
    }

    public ConfigBuilder setSavingRunnable(Runnable savingRunnable) {
        this.savingRunnable = savingRunnable;
        return this;
    }

    public ConfigEntryBuilder entryBuilder() {
        return entryBuilder;
    }

    /** The category with this title (same shown text), created at the end of the tab row when new. */
    public ConfigCategory getOrCreateCategory(class_2561 title) {
        String key = title.getString();
        for (ConfigCategory c : categories)
            if (c.getTitle().getString().equals(key)) return c;
        ConfigCategory c = new ConfigCategory(title);
        categories.add(c);
        return c;
    }

    /**
     * An empty builder still builds here; Cloth Config's build throws when no category was added.
     */
    public class_437 build() {
        return new ClothConfigScreen(parent, title, List.copyOf(categories), savingRunnable);
    }
}
