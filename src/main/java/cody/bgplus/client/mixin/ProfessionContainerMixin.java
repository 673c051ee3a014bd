/*
 * Silently reads the professions menu by hooking the client's open-screen and container-content
 * packet handlers. When ProfessionTracker has a pending automatic request under 8 seconds old, a
 * screen whose title contains the professions title is cancelled, its container id is stored, and
 * a close is requested through SilentReadCloser. The content packet with that id then goes to
 * ProfessionFeature.parseSlots and is never shown. Otherwise the open packet is offered to
 * ProfileMenuFeature for the professions tab. The stored id links the two hooks, and any negative
 * value means nothing is awaited.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.features.ProfessionFeature;
import cody.bgplus.client.features.ProfileMenuFeature;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2649;
import net.minecraft.class_3944;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class ProfessionContainerMixin {

    private static final String PROFESSIONS_TITLE = "Your Professions";

    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onHandleOpenScreen(class_3944 packet, CallbackInfo ci) {
        // A request counts only while the counter is positive and lastAutoTime is under 8000 ms
        // old; a screen arriving 9000 ms after the request is treated as a manual open.
        boolean autoPending = ProfessionTracker.pendingProfessions > 0
                && (System.currentTimeMillis() - ProfessionTracker.lastAutoTime) < 8000;

        if (!autoPending) {
            // Clearing the counter keeps an expired request from capturing a later screen.
            ProfessionTracker.pendingProfessions = 0;
            if (ProfileMenuFeature.onOpenScreen(packet,
                    ProfileMenuFeature.Tab.PROFESSIONS)) {
                ci.cancel();
            }
            return;
        }

        // A screen with another title leaves the counter and timer as they are, so the request can
        // still match another screen inside the window.
        if (!packet.method_17594().getString().contains(PROFESSIONS_TITLE)) return;

        // Counted down before the id is stored, so one request captures at most one screen.
        ProfessionTracker.consumeProfessions();
        ProfessionTracker.pendingContainerId = packet.method_17592();

        SilentReadCloser.requestClose(packet.method_17592());
        ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onHandleContainerContent(class_2649 packet, CallbackInfo ci) {
        if (ProfessionTracker.pendingContainerId < 0) return;
        if (packet.method_11440() != ProfessionTracker.pendingContainerId) return;

        // Reset before parsing, so a second content packet for the same id takes the normal path.
        ProfessionTracker.pendingContainerId = -1;
        List<class_1799> items = packet.method_11441();

        ProfessionFeature.parseSlots(items);

        ci.cancel();
    }
}
