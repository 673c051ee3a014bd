package cody.bgplus.client.mixin;

import cody.bgplus.client.features.PartyFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes players that {@link PartyFeature#isGlowTarget} accepts glow, and tints
 * their outline with {@link PartyFeature#glowColorRgb}. Other entities keep
 * vanilla behavior.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public class EntityGlowColorMixin {

    /** Make party glow targets outlined. */
    @Inject(method = "method_5851", at = @At("HEAD"), cancellable = true)
    private void bgplus$partyGlow(CallbackInfoReturnable<Boolean> cir) {
        // Only players are affected; non-players fall through to vanilla glow logic, and
        // non-targets keep the vanilla result.
        if ((Object) this instanceof class_1657 p && PartyFeature.isGlowTarget(p.method_7334().getName())) {
            cir.setReturnValue(true);
        }
    }

    /** Tint the outline with the party glow color. */
    @Inject(method = "method_22861", at = @At("HEAD"), cancellable = true)
    private void bgplus$partyGlowColor(CallbackInfoReturnable<Integer> cir) {
        // Uses the same target test as the glow hook, so only outlined party players get the tint.
        if ((Object) this instanceof class_1657 p && PartyFeature.isGlowTarget(p.method_7334().getName())) {
            cir.setReturnValue(PartyFeature.glowColorRgb(p.method_7334().getName()));
        }
    }
}
