/*
 * Lets ShopFeature take over shop and preview screens, and keeps a ShopScreen open when the server
 * closes the container. The open and content hooks each try the main shop handler first and then
 * the preview handler. The close hook cancels only while the client's field_1755 holds a
 * ShopScreen.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.features.ShopFeature;
import cody.bgplus.client.gui.ShopScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2600;
import net.minecraft.class_2645;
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
public class ShopContainerMixin {

    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$shopOpenScreen(class_3944 packet, CallbackInfo ci) {
        class_2600.method_11074(packet, (class_634)(Object)this, class_310.method_1551());
        // The || short-circuits, so onPreviewOpen runs only when onOpenScreen returns false.
        if (ShopFeature.onOpenScreen(packet) || ShopFeature.onPreviewOpen(packet)) {
            ci.cancel();
        }
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$shopContent(class_2649 packet, CallbackInfo ci) {
        class_2600.method_11074(packet, (class_634)(Object)this, class_310.method_1551());
        // Likewise, onPreviewContent is consulted only if onContent declined the packet.
        if (ShopFeature.onContent(packet) || ShopFeature.onPreviewContent(packet)) {
            ci.cancel();
        }
    }

    /**
     * Runs ahead of the original close-container handling.
     */
    @Inject(method = "method_11102", at = @At("HEAD"), cancellable = true)
    private void bgplus$shopClose(class_2645 packet, CallbackInfo ci) {
        class_2600.method_11074(packet, (class_634)(Object)this, class_310.method_1551());
        // While a ShopScreen is shown, the close packet is dropped and the screen stays up; any
        // other screen closes as usual.
        if (class_310.method_1551().field_1755 instanceof ShopScreen) {
            ci.cancel();
        }
    }
}
