/*
 * Suppresses one kind of toast when the ServerGuard check passes and the hideUnsecureChatToast
 * option is on. Only toasts of type class_370 whose method_1989 value equals
 * class_370.class_9037.field_47589 are cancelled; every other toast is shown.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_368;
import net.minecraft.class_370;
import net.minecraft.class_374;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_374.class)
public class ToastFilterMixin {

    @Inject(method = "method_1999", at = @At("HEAD"), cancellable = true)
    private void bgplus$filterUnsecureToast(class_368 toast, CallbackInfo ci) {
        // When ServerGuard disallows, every toast passes unchanged, whatever the config says.
        if (!ServerGuard.isAllowed()) return;
        // The config flag is checked first, so with it off no toast type is inspected.
        if (ModConfig.get().hideUnsecureChatToast
                && toast instanceof class_370 st
                && st.method_1989() == class_370.class_9037.field_47589) {
            ci.cancel();
        }
    }
}
