/*
 * Reads buff and class-level data from the profile menu without showing it. An automatic read
 * counts while ProfileTracker.pendingAutoReads is positive and lastAutoProfileTime is under 5
 * seconds old. The screen title is matched against profileScreenTitle from ModConfig, not a fixed
 * string. On a match the open is cancelled, the container id is stored and a close is requested.
 * The content hook gives ProfileMenuFeature.onContent the first chance at every content packet.
 * Only after that does it check the stored id and fill ProfileTracker's buff fields and the class
 * level from fixed slot positions.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ProfessionFeature;
import cody.bgplus.client.features.ProfileFeature;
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
public class ProfileContainerMixin {

    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onHandleOpenScreen(class_3944 packet, CallbackInfo ci) {
        // The window here is 5000 ms, shorter than the 8000 ms the profession-side hooks allow.
        boolean autoPending = ProfileTracker.pendingAutoReads > 0
                && (System.currentTimeMillis() - ProfileTracker.lastAutoProfileTime) < 5000;

        if (!autoPending) {
            ProfileTracker.pendingAutoReads = 0;
            if (ProfileMenuFeature.onOpenScreen(packet,
                    ProfileMenuFeature.Tab.PROFILE)) {
                ci.cancel();
            }
            return;
        }

        ModConfig config = ModConfig.get();
        // Read from config on each packet, so a changed title takes effect without a restart.
        if (!packet.method_17594().getString().contains(config.profileScreenTitle)) return;

        ProfileTracker.consumeAutoRead();
        ProfileTracker.pendingProfileContainerId = packet.method_17592();

        SilentReadCloser.requestClose(packet.method_17592());
        ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onHandleContainerContent(class_2649 packet, CallbackInfo ci) {
        // Runs before the id check, so the profile menu feature can claim a content packet even
        // while a silent read is awaited.
        if (ProfileMenuFeature.onContent(packet)) {
            ci.cancel();
            return;
        }

        if (ProfileTracker.pendingProfileContainerId < 0) return;
        if (packet.method_11440() != ProfileTracker.pendingProfileContainerId) return;

        List<class_1799> items = packet.method_11441();
        // A capture with fewer than 54 items still ends with the id reset and the packet
        // cancelled, but no buff data or class level is recorded.
        if (items.size() >= 54) {
            ModConfig cfg = ModConfig.get();

            if (cfg.profileBuffEnabled) {
                // Indexes 45 + i cover slots 45 to 53; for i = 8 that is index 53, the last slot
                // of a 54-item list.
                for (int i = 0; i < 9; i++) {
                    ProfileTracker.buffSlots[i] = items.get(45 + i).method_7972();
                }
                ProfileTracker.lastReadTime = System.currentTimeMillis();
                // Computed after all nine slots are stored and lastReadTime is updated.
                ProfileTracker.parsedBuffs = ProfileFeature.parseSlots();
            }

            // Slot 13 holds the class level item, read in the same auto-read.
            if (ProfessionFeature.dataReadsWanted(cfg) && items.size() > 13) {
                ProfessionFeature.parseClassLevelSlot(items.get(13));
            }
        }

        // Reset and cancel run for every matching packet, whatever the item count or config flags.
        ProfileTracker.pendingProfileContainerId = -1;
        ci.cancel();
    }
}
