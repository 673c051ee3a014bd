package cody.bgplus.client.mixin;

import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.features.ActionBarFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records every action-bar line. Both the overlay packet and a game message sent to the action bar
 * end up in setOverlayMessage, so this one hook sees them all.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class ActionBarMixin {

    /**
     * Runs at HEAD of method_1758. Both the plain text and the styled component of each action-bar
     * message are stored before vanilla handles it.
     */
    @Inject(method = "method_1758", at = @At("HEAD"))
    private void bgplus$onOverlayMessage(class_2561 message, boolean tinted, CallbackInfo ci) {
        ActionBarTracker.lastText = message.getString();
        ActionBarFeature.lastMessage = message;
    }
}
