/*
 * Captures the proficiencies menu in the same two steps as the professions hooks, using its own
 * counter and container id in ProfessionTracker. An open-screen packet arriving while a request is
 * under 8 seconds old and whose title contains the proficiencies title is cancelled, and a close
 * is requested for its id. The matching content packet is parsed with
 * ProfessionFeature.parseSlots, the same parser the professions hooks use. Without a live request,
 * the packet is offered to ProfileMenuFeature under the proficiencies tab.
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
public class ProficiencyContainerMixin {

    private static final String PROFICIENCIES_TITLE = "Your Proficiencies";

    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onProficiencyOpenScreen(class_3944 packet, CallbackInfo ci) {
        // Uses lastAutoTime, the same timer the professions and reputations hooks read, but its
        // own counter.
        boolean autoPending = ProfessionTracker.pendingProficiencies > 0
                && (System.currentTimeMillis() - ProfessionTracker.lastAutoTime) < 8000;

        if (!autoPending) {
            // Dropping the count here means a request that timed out never captures a later,
            // manually opened screen.
            ProfessionTracker.pendingProficiencies = 0;
            if (ProfileMenuFeature.onOpenScreen(packet,
                    ProfileMenuFeature.Tab.PROFICIENCIES)) {
                ci.cancel();
            }
            return;
        }

        // Other titles pass through untouched, and the request stays armed until the window ends.
        if (!packet.method_17594().getString().contains(PROFICIENCIES_TITLE)) return;

        ProfessionTracker.consumeProficiencies();
        // This id is what the content hook waits for; the content packet carries the same number.
        ProfessionTracker.pendingProficiencyContainerId = packet.method_17592();

        SilentReadCloser.requestClose(packet.method_17592());
        ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onProficiencyContainerContent(class_2649 packet, CallbackInfo ci) {
        // No pending proficiency read, so the packet reaches vanilla handling.
        if (ProfessionTracker.pendingProficiencyContainerId < 0) return;
        if (packet.method_11440() != ProfessionTracker.pendingProficiencyContainerId) return;

        // Cleared first, so only one content packet per capture is consumed.
        ProfessionTracker.pendingProficiencyContainerId = -1;
        List<class_1799> items = packet.method_11441();

        ProfessionFeature.parseSlots(items);

        ci.cancel();
    }
}
