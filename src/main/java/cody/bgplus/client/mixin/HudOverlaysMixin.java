package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the vanilla action bar while the action-bar widget draws it, and, with "Hide Hotbar
 * Overlays", the health/armor/food/air bars, mount health and jump bar and the XP bar and level.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class HudOverlaysMixin {

    /**
     * Cancelling at HEAD skips the whole vanilla draw for this frame.
     */
    @Inject(method = "method_55800", at = @At("HEAD"), cancellable = true)
    private void bgplus$hideOverlayMessage(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        ModConfig config = ModConfig.get();
        // Only where the widget draws, so the stats never vanish altogether.
        if (config.actionBarEnabled && config.actionBarHideVanilla && ServerGuard.isAllowed()) ci.cancel();
    }

    /**
     * One handler serves five targets. It declares only the CallbackInfo, so it takes none of
     * their arguments.
     */
    @Inject(method = {"method_1760", "method_1741", "method_1754", "method_56136", "method_1752"},
            at = @At("HEAD"), cancellable = true)
    private void bgplus$hideHotbarOverlays(CallbackInfo ci) {
        ModConfig config = ModConfig.get();
        // This uses the same guard as the action bar: with the widget off or the server not
        // allowed, vanilla draws these bars as usual.
        if (config.actionBarEnabled && config.actionBarHideHotbarOverlays && ServerGuard.isAllowed()) ci.cancel();
    }
}
