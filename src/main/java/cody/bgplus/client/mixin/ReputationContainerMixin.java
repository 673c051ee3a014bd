/*
 * Silently reads the reputations menu with the same two-hook pattern as the professions and
 * proficiencies hooks. A pending request under 8 seconds old and a title containing the
 * reputations title cause the screen to be cancelled, the id to be stored and a close to be
 * requested. The content packet with that id is passed to ProfessionFeature.parseSlots. Without a
 * live request, the counter is zeroed and ProfileMenuFeature is offered the packet for the
 * reputations tab.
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
public class ReputationContainerMixin {

    private static final String REPUTATIONS_TITLE = "Your Reputations";

    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onReputationOpenScreen(class_3944 packet, CallbackInfo ci) {
        // Shares lastAutoTime with the other profession-side hooks; only the reputations counter
        // decides whether this hook captures.
        boolean autoPending = ProfessionTracker.pendingReputations > 0
                && (System.currentTimeMillis() - ProfessionTracker.lastAutoTime) < 8000;

        if (!autoPending) {
            // Zeroing stops a late, timed-out request from swallowing a screen the player opens
            // later.
            ProfessionTracker.pendingReputations = 0;
            if (ProfileMenuFeature.onOpenScreen(packet,
                    ProfileMenuFeature.Tab.REPUTATIONS)) {
                ci.cancel();
            }
            return;
        }

        // A non-matching title returns without consuming the request, so the next reputations
        // screen inside the window can still be captured.
        if (!packet.method_17594().getString().contains(REPUTATIONS_TITLE)) return;

        ProfessionTracker.consumeReputations();
        ProfessionTracker.pendingReputationContainerId = packet.method_17592();

        SilentReadCloser.requestClose(packet.method_17592());
        ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onReputationContainerContent(class_2649 packet, CallbackInfo ci) {
        // Negative means idle; the packet goes to vanilla handling untouched.
        if (ProfessionTracker.pendingReputationContainerId < 0) return;
        if (packet.method_11440() != ProfessionTracker.pendingReputationContainerId) return;

        // Cleared before parsing, so a repeated content packet for this id is not consumed twice.
        ProfessionTracker.pendingReputationContainerId = -1;
        List<class_1799> items = packet.method_11441();

        // Parsed by the same method as the profession and proficiency menus.
        ProfessionFeature.parseSlots(items);

        ci.cancel();
    }
}
