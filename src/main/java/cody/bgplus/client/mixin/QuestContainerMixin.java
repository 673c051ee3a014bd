/*
 * Hands open-screen and container-content packets to QuestMenuFeature and cancels the vanilla
 * handling whenever the feature reports it consumed the packet.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.features.QuestMenuFeature;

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
public class QuestContainerMixin {

    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onQuestOpenScreen(class_3944 packet, CallbackInfo ci) {
        // Called with the packet, this handler and the client instance before the feature check,
        // whatever the feature returns.
        class_2600.method_11074(packet, (class_634)(Object)this, class_310.method_1551());
        // A true result cancels the vanilla open-screen handling; false leaves the packet to
        // proceed normally.
        if (QuestMenuFeature.onOpenScreen(packet)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onQuestContainerContent(class_2649 packet, CallbackInfo ci) {
        class_2600.method_11074(packet, (class_634)(Object)this, class_310.method_1551());
        // Same rule for content: only a true result stops the vanilla handler.
        if (QuestMenuFeature.onContent(packet)) {
            ci.cancel();
        }
    }
}
