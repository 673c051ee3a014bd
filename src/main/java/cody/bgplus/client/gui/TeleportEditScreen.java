/*
 * Creates or edits one teleport entry in the config's shared list, depending on whether entry is
 * null. Setup lays out two text fields and the buttons in a 260-wide column centred on screen,
 * prefilling the fields from an existing entry. Save checks the trimmed input, then changes the
 * entry in place or appends a new one. Save and Delete both end in persist, which writes the
 * config and returns to the parent.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.config.ModConfig;

import me.shedaniel.autoconfig.AutoConfig;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Form for one teleport spot: name and command. Save adds the spot (or updates the one being
 * edited), Delete removes it; both save the config and return to the menu.
 */
@Environment(EnvType.CLIENT)
public class TeleportEditScreen extends class_437 {

    /**
     * Column width shared by setup and render, so the labels line up with the fields.
     */
    private static final int W = 260;

    private final class_437 parent;
    /** The spot being edited, or null for a new one. */
    private final ModConfig.TeleportEntry entry;
    private class_342 nameBox, commandBox;
    /**
     * Validation message; when it is empty, nothing is drawn.
     */
    private String status = "";

    public TeleportEditScreen(class_437 parent, ModConfig.TeleportEntry entry) {
        super(class_2561.method_43470(entry == null ? "Add Teleport" : "Edit Teleport"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void method_25426() {
        // The column starts 50 above the vertical centre; render recomputes the same x and y, so
        // the two must change together.
        int x = (this.field_22789 - W) / 2, y = this.field_22790 / 2 - 50;
        nameBox = new class_342(this.field_22793, x, y + 12, W, 18, class_2561.method_43470("name"));
        // Names are capped at 40 characters and commands at 200.
        nameBox.method_1880(40);
        commandBox = new class_342(this.field_22793, x, y + 46, W, 18, class_2561.method_43470("command"));
        commandBox.method_1880(200);
        // Placeholder hint shown only while the field is empty; it is never saved.
        commandBox.method_47404(class_2561.method_43470("/warp spawn"));
        if (entry != null) {
            nameBox.method_1852(entry.name);
            commandBox.method_1852(entry.command);
        }
        this.method_37063(nameBox);
        this.method_37063(commandBox);
        // Typing starts in the name field.
        this.method_48265(nameBox);
        this.method_37063(new FlatButton(x, y + 76, 80, 20, class_2561.method_43470("Save"), b -> save()));
        if (entry != null) {
            this.method_37063(new FlatButton(x + 90, y + 76, 80, 20, class_2561.method_43470("Delete"), b -> {
                // Removes this entry from the list; persist then saves and leaves whether or not
                // anything was removed.
                ModConfig.get().teleportSpots.remove(entry);
                persist();
            }));
        }
        this.method_37063(new FlatButton(x + W - 80, y + 76, 80, 20, class_2561.method_43470("Cancel"),
                b -> this.method_25419()));
    }

    private void save() {
        String name = nameBox.method_1882().trim(), command = commandBox.method_1882().trim();
        // Whitespace-only input counts as empty, and the screen stays open showing the message.
        if (name.isEmpty() || command.isEmpty()) {
            status = "§cName and command are both needed.";
            return;
        }
        if (entry == null) {
            ModConfig.get().teleportSpots.add(new ModConfig.TeleportEntry(name, command));
        } else {
            // Changed in place, so the entry keeps its position in the list.
            entry.name = name;
            entry.command = command;
        }
        persist();
    }

    private void persist() {
        // Writes the whole config, then returns to the parent screen.
        AutoConfig.getConfigHolder(ModConfig.class).save();
        this.method_25419();
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // Background first, so the labels and widgets draw over it.
        super.method_25420(g, mx, my, delta);
        int x = (this.field_22789 - W) / 2, y = this.field_22790 / 2 - 50;
        g.method_51439(this.field_22793, this.method_25440().method_27661().method_27692(class_124.field_1065),
                x, y - 16, 0xFFFFD700, true);
        g.method_51433(this.field_22793, "§7Name", x, y + 2, 0xFF9AA3B0, false);
        g.method_51433(this.field_22793, "§7Command", x, y + 36, 0xFF9AA3B0, false);
        // Drawn at y + 102, below the button row that spans y + 76 to y + 96.
        if (!status.isEmpty()) g.method_51433(this.field_22793, status, x, y + 102, 0xFFB0B0B0, false);
        // Widgets are drawn last, on top of the labels.
        super.method_25394(g, mx, my, delta);
    }

    @Override public boolean method_25421() { return false; }

    @Override public void method_25419() {
        // Save, Delete, Cancel and the close action all return to the parent rather than leaving
        // the screen stack.
        class_310.method_1551().method_1507(parent);
    }
}
