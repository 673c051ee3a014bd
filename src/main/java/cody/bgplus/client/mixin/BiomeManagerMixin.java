/*
 * Lets a cosmetic setting replace the biome that class_4543.method_24854 returns for any x, y, z.
 * The hook returns early, keeping the normal lookup, unless forcing is on, ServerGuard allows it
 * and this instance is the one the current client world returns from method_22385.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.features.CosmeticFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1959;
import net.minecraft.class_310;
import net.minecraft.class_4543;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Environment(EnvType.CLIENT)
@Mixin(class_4543.class)
public abstract class BiomeManagerMixin {

    @Inject(method = "method_24854", at = @At("HEAD"), cancellable = true)
    private void bgplus$forceBiome(int x, int y, int z, CallbackInfoReturnable<class_6880<class_1959>> cir) {
        if (!CosmeticFeature.isBiomeForced() || !ServerGuard.isAllowed()) return;

        // only the biome manager of the current client world
        class_310 mc = class_310.method_1551();
        // Identity comparison: any other class_4543 instance keeps its normal result, and with no
        // world loaded nothing is forced.
        if (mc.field_1687 == null || (Object) this != mc.field_1687.method_22385()) return;

        class_6880<class_1959> forced = CosmeticFeature.forcedBiome();
        // A null forced biome falls through to the normal computation rather than returning null.
        if (forced != null) cir.setReturnValue(forced);
    }
}
