// Stand-in for Minecraft's net.minecraft.client.gui.hud.InGameHud (class_329): chat, boss bars and the action-bar line; render draws their text and fires Fabric's HUD callback.
package net.minecraft;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_329 {
    private final class_310 field_2035;
    private final class_338 field_2021;
    private final class_337 field_2030;
    /** The action-bar line now shown (null: none) and the ticks it has left. */
    private class_2561 field_2018;
    private int field_2041;
    private int field_2042;
    private final List<class_2561> overlayLog = new CopyOnWriteArrayList<>();

    public class_329(class_310 client) {
        this.field_2035 = client;
        this.field_2021 = new class_338(client);
        this.field_2030 = new class_337(client);
    }

    public class_338 method_1743() { return field_2021; }

    public class_337 method_1740() { return field_2030; }

    /** setOverlayMessage: shown in the action bar for 60 ticks. */
    public void method_1758(class_2561 message, boolean tinted) {
        this.field_2018 = message;
        this.field_2041 = 60;
        overlayLog.add(message);
    }

    /** Host side: the action-bar line shown now, or null. */
    public class_2561 overlayMessage() { return field_2041 > 0 ? field_2018 : null; }

    /** Host side: every action-bar line set, oldest first. */
    public List<class_2561> overlayLog() { return Collections.unmodifiableList(overlayLog); }

    /** Host side: HUD ticks so far. */
    public int ticks() { return field_2042; }

    /** tick: the action-bar line counts down. */
    public void method_1748() {
        field_2042++;
        if (field_2041 > 0) field_2041--;
    }

    /**
     * render: unless the HUD is hidden (F1), the boss bar names, the action-bar line and the chat;
     * then Fabric's HudRenderCallback.
     */
    public void method_1753(class_332 context, class_9779 tickCounter) {
        if (!field_2035.field_1690.field_1842) {
            field_2030.method_1796(context);
            method_55800(context, tickCounter);
            field_2021.method_1805(context, field_2042, field_2035.mouseX, field_2035.mouseY,
                    field_2035.field_1755 instanceof class_408);
        }
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
    }

    /** renderOverlayMessage: the action-bar line, centred 68 px above the bottom. */
    public void method_55800(class_332 context, class_9779 tickCounter) {
        if (field_2041 > 0 && field_2018 != null) {
            class_1041 w = field_2035.method_22683();
            // Always opaque white here; the game fades the line out over its last ticks and, when
            // tinted, cycles its colour.
            context.method_27534(field_2035.field_1772, field_2018, w.method_4486() / 2, w.method_4502() - 68, 0xFFFFFFFF);
        }
    }

    // The hotbar's status bars draw no text, so their stand-ins draw nothing.
    /** renderStatusBars: health, armor, food and air. */
    public void method_1760(class_332 context) {
    }

    /** renderMountHealth. */
    public void method_1741(class_332 context) {
    }

    /** renderExperienceBar. */
    public void method_1754(class_332 context, int x) {
    }

    /** renderExperienceLevel. */
    public void method_56136(class_332 context, class_9779 tickCounter) {
    }

    /** renderMountJumpBar. */
    public void method_1752(class_1316 mount, class_332 context, int x) {
    }
}
