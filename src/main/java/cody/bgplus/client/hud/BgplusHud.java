package cody.bgplus.client.hud;

import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * Gated HUD rendering. HUD widgets register HERE instead of directly against
 * {@link HudRenderCallback}, so every feature overlay hides together when the
 * player toggles "Hide while a Blockgame+ screen/overlay is open". A pure
 * gate: it changes nothing about the features, just when they draw.
 */
@Environment(EnvType.CLIENT)
public final class BgplusHud {
    private BgplusHud() {}

    /** Registers {@code widget} to render once per frame, unless gated off. */
    public static void register(HudRenderCallback widget) {
        // Each widget gets its own wrapper, and the gates are checked every frame, so toggling the
        // setting takes effect at once.
        HudRenderCallback.EVENT.register((context, delta) -> {
            // F1 hides the whole HUD: show none of our overlays.
            if (class_310.method_1551().field_1690.field_1842) return;
            if (suppressed()) return;
            widget.onHudRender(context, delta);
        });
    }

    /** True when the open screen hides our widgets (only our own screens). */
    private static boolean suppressed() {
        if (!ModConfig.get().hideWidgetsOnScreens) return false;
        class_437 s = class_310.method_1551().field_1755;
        // Only screens whose class lives under the cody.bgplus package tree count; any other
        // screen never suppresses.
        return s != null && s.getClass().getName().startsWith("cody.bgplus.");
    }
}
