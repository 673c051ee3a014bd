package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.features.CosmeticFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_5294;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Replaces the dimension special effects returned by {@code method_28103} with
 * the ones of the sky chosen for the current dimension.
 *
 * <p>No-op when the vanilla sky swap is inactive, when the current dimension has
 * no chosen sky, or when the server is not allowed.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
public abstract class ClientLevelEffectsMixin {

    /**
     * Runs at RETURN so the vanilla effects are computed first and only replaced when a sky choice
     * applies.
     */
    @Inject(method = "method_28103", at = @At("RETURN"), cancellable = true)
    private void bgplus$skySwap(CallbackInfoReturnable<class_5294> cir) {
        if (!CosmeticFeature.skySwapVanillaActive()) return;

        class_638 self = (class_638) (Object) this;
        // The dimension key is matched as its full string form, namespace included.
        CosmeticFeature.SkyChoice s = CosmeticFeature.skyForDim(self.method_27983().method_29177().toString());
        if (s == null) return;
        // Checked after the cheaper local lookups; on a server that isn't allowed the vanilla
        // effects stay.
        if (!ServerGuard.isAllowed()) return;

        cir.setReturnValue(CosmeticFeature.effectsFor(s));
    }
}
