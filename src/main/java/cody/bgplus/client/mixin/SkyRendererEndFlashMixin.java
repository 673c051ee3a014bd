/*
 * Calls EndFlash.renderFlash each time the hooked sky-renderer method returns, so the flash is
 * drawn after that method's own work.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.endflash.EndFlash;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_9975.class)
public abstract class SkyRendererEndFlashMixin {

    /**
     * RETURN injects before every return point of the method, so the call runs on each exit path.
     */
    @Inject(method = "method_62312", at = @At("RETURN"))
    private void bgplus$renderEndFlash(CallbackInfo ci) {
        EndFlash.renderFlash();
    }
}
