package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.gui.DialogueDebugScreen;
import cody.bgplus.client.gui.DialogueScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hides the vanilla HUD while a {@link DialogueScreen} or {@link DialogueDebugScreen}
 * is open, by cancelling {@code method_1753} entirely.
 *
 * <p>Gated by the server allowlist ({@link ServerGuard#isAllowed()}), so on other
 * servers nothing is hidden here.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class DialogueHudMixin {

    /** HEAD-cancel vanilla's HUD draw while a dialogue screen is open. */
    @Inject(method = "method_1753", at = @At("HEAD"), cancellable = true)
    private void bgplus$hideHudForDialogue(class_332 g, class_9779 delta, CallbackInfo ci) {
        // The allowlist is checked first, so on other servers the HUD always draws.
        if (!ServerGuard.isAllowed()) return;
        // Reads the currently open screen; null means no screen and the HUD draws normally.
        class_437 s = class_310.method_1551().field_1755;
        if (s instanceof DialogueScreen || s instanceof DialogueDebugScreen) ci.cancel();
    }
}
