package cody.bgplus.client.mixin;

import cody.bgplus.client.features.BootyTrackerFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2586;
import net.minecraft.class_2595;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Looted booty chests render with their lid fully open (bootyShowLootedOpen), so opened ones
 * stand out at a glance. Barrels are opened by BootyTrackerFeature's tick instead.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_2595.class)
public class LootedLidMixin {

    /**
     * Returning 1.0 at HEAD ignores tickDelta and the chest's own open state, so the lid stays
     * fully up every frame.
     */
    @Inject(method = "method_11274", at = @At("HEAD"), cancellable = true)
    private void bgplus$lootedOpen(float tickDelta, CallbackInfoReturnable<Float> cir) {
        // The cast through Object lets the mixin call the class_2586 method on itself. showsOpen
        // decides per block.
        if (BootyTrackerFeature.showsOpen(((class_2586) (Object) this).method_11016())) cir.setReturnValue(1.0f);
    }
}
