/*
 * Cancels the whole boss-bar draw at its start when xpTrackerSuppressBossBars is on and
 * ProfessionFeature reports the XP flash card showing. Otherwise the bars draw as usual.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ProfessionFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;
import net.minecraft.class_337;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hides the boss bars while the XP flash card shows, when xpTrackerSuppressBossBars is on. */
@Environment(EnvType.CLIENT)
@Mixin(class_337.class)
public class BossBarHudMixin {

    @Inject(method = "method_1796", at = @At("HEAD"), cancellable = true)
    private void bgplus$hideDuringXpFlash(class_332 context, CallbackInfo ci) {
        // Both conditions are checked on every draw, so the bars return as soon as the flash ends
        // or the option is turned off.
        if (ModConfig.get().xpTrackerSuppressBossBars && ProfessionFeature.xpFlashShowing()) ci.cancel();
    }
}
