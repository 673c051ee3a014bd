/*
 * Lists each saved teleport entry as a wide button that runs its command, next to a narrow Edit
 * button, and ends with an Add button. The layout is read from the config list each time the
 * screen is set up. A command goes out through the player's network handler only when ServerGuard
 * allows it and a player exists, and the menu closes either way.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import java.util.List;

/**
 * The teleport hotkey menu: one button per saved teleport spot. Clicking a spot sends its command to
 * the server and closes the menu; "Edit" and "+ Add" open {@link TeleportEditScreen}.
 */
@Environment(EnvType.CLIENT)
public class TeleportMenuScreen extends class_437 {

    /**
     * Row pitch for 20-tall buttons, leaving a 2-pixel gap.
     */
    private static final int ROW_H = 22;
    private static final int W = 220;

    private final class_437 parent;

    public TeleportMenuScreen(class_437 parent) {
        super(class_2561.method_43470("Teleport"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        List<ModConfig.TeleportEntry> spots = ModConfig.get().teleportSpots;
        int x = (this.field_22789 - W) / 2;
        // Centres the rows plus the Add row vertically but never starts above 30; 3 spots on a
        // 240-tall screen give (240 - 88) / 2 = 76.
        int y = Math.max(30, (this.field_22790 - (spots.size() + 1) * ROW_H) / 2);
        for (ModConfig.TeleportEntry e : spots) {
            // The name button is 166 wide, leaving a 4-pixel gap before the 50-wide Edit button at
            // x + 170.
            this.method_37063(new FlatButton(x, y, W - 54, 20, class_2561.method_43470(e.name), b -> go(e)));
            this.method_37063(new FlatButton(x + W - 50, y, 50, 20, class_2561.method_43470("Edit"),
                    b -> this.field_22787.method_1507(new TeleportEditScreen(this, e))));
            y += ROW_H;
        }
        // Add sits 6 pixels below the last row.
        this.method_37063(new FlatButton(x, y + 6, W, 20, class_2561.method_43470("+ Add"),
                b -> this.field_22787.method_1507(new TeleportEditScreen(this, null))));
    }

    /** Sends the spot's command (without its leading "/") and closes the menu. */
    private void go(ModConfig.TeleportEntry e) {
        class_310 mc = class_310.method_1551();
        // A null command is treated as empty and sends nothing.
        String cmd = e.command == null ? "" : e.command.trim();
        // Only one leading slash is removed, so /warp spawn becomes warp spawn.
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        if (!cmd.isEmpty() && ServerGuard.isAllowed() && mc.field_1724 != null) {
            mc.field_1724.field_3944.method_45730(cmd);
        }
        // Closes whether or not the command was sent.
        this.method_25419();
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25420(g, mx, my, delta);
        int cx = this.field_22789 / 2;
        g.method_27534(this.field_22793, class_2561.method_43470("Teleport").method_27692(class_124.field_1065),
                cx, 14, 0xFFFFD700);
        if (ModConfig.get().teleportSpots.isEmpty()) {
            // Placed 24 above the vertical centre, where the rows would otherwise start.
            g.method_27534(this.field_22793, class_2561.method_43470("§7No teleport spots yet - add one with + Add."),
                    cx, this.field_22790 / 2 - 24, 0xFFB0B0B0);
        }
        super.method_25394(g, mx, my, delta);
    }

    @Override public boolean method_25421() { return false; }

    @Override public void method_25419() {
        // Returns to the parent screen.
        class_310.method_1551().method_1507(parent);
    }
}
