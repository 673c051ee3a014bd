/*
 * Each hook runs after the vanilla method has produced its value and may replace it. Day time is
 * always derived from the vanilla value through CosmeticFeature.effectiveDayTime. Rain and thunder
 * are replaced only by a forced value that is not negative.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.features.CosmeticFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-local cosmetic overrides of day time ({@code method_8532}), rain
 * ({@code method_8430}) and thunder ({@code method_8478}). Only applies to
 * client-side levels, when the matching {@link CosmeticFeature} state is active
 * and the server is allowed.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1937.class)
public abstract class LevelCosmeticMixin {

    @Inject(method = "method_8532", at = @At("RETURN"), cancellable = true)
    private void bgplus$cosmeticDayTime(CallbackInfoReturnable<Long> cir) {
        class_1937 self = (class_1937) (Object) this;
        if (!self.method_8608()) return;
        if (!CosmeticFeature.timeActive() || !ServerGuard.isAllowed()) return;
        // getReturnValueJ reads the vanilla result as a primitive long, and effectiveDayTime maps
        // it to the time the client shows.
        cir.setReturnValue(CosmeticFeature.effectiveDayTime(cir.getReturnValueJ()));
    }

    @Inject(method = "method_8430", at = @At("RETURN"), cancellable = true)
    private void bgplus$cosmeticRain(float partialTick, CallbackInfoReturnable<Float> cir) {
        class_1937 self = (class_1937) (Object) this;
        if (!self.method_8608()) return;
        if (!CosmeticFeature.weatherActive() || !ServerGuard.isAllowed()) return;
        // A negative result means no forced level. For example, -1 keeps the vanilla rain
        // strength, while 0.5 makes the level report 0.5 whatever the server weather is.
        float f = CosmeticFeature.forcedRain();
        if (f >= 0f) cir.setReturnValue(f);
    }

    @Inject(method = "method_8478", at = @At("RETURN"), cancellable = true)
    private void bgplus$cosmeticThunder(float partialTick, CallbackInfoReturnable<Float> cir) {
        class_1937 self = (class_1937) (Object) this;
        if (!self.method_8608()) return;
        if (!CosmeticFeature.weatherActive() || !ServerGuard.isAllowed()) return;
        // Same rule as rain but read separately, so thunder can be forced while rain keeps its
        // vanilla value.
        float f = CosmeticFeature.forcedThunder();
        if (f >= 0f) cir.setReturnValue(f);
    }
}
