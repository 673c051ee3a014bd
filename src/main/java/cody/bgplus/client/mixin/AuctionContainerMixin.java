/*
 * Each hook runs at the head of a class_634 handler: method_17587 for a class_3944 packet and
 * method_11153 for a class_2649 packet. Each first calls class_2600.method_11074 with the packet,
 * this handler (cast through Object) and the client instance, then hands the packet to
 * AuctionFeature.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.features.AuctionFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2600;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_3944;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class AuctionContainerMixin {

    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onAuctionOpenScreen(class_3944 packet, CallbackInfo ci) {
        class_2600.method_11074(packet, (class_634) (Object) this, class_310.method_1551());
        // When onOpenScreen returns true the auction feature has taken the packet, so cancelling
        // keeps the rest of method_17587 from running.
        if (AuctionFeature.onOpenScreen(packet)) ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onAuctionContainerContent(class_2649 packet, CallbackInfo ci) {
        class_2600.method_11074(packet, (class_634) (Object) this, class_310.method_1551());
        // True from onContent likewise cancels method_11153 for this contents packet; false leaves
        // the original handler untouched.
        if (AuctionFeature.onContent(packet)) ci.cancel();
    }
}
