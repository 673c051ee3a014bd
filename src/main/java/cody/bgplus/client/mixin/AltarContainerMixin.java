package cody.bgplus.client.mixin;

import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.dev.DevKit;
import cody.bgplus.client.features.AltarFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2649;
import net.minecraft.class_3944;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class AltarContainerMixin {

    /**
     * Order matters: withdraw/deposit ids are recorded first, then linked shops, then market scan,
     * then altar capture; the first branch that cancels wins.
     */
    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$altarOpen(class_3944 packet, CallbackInfo ci) {
        // Remember which container answers a pending withdraw / deposit.
        if (AltarFeature.withdrawing() && AltarFeature.withdrawContainerId < 0)
            AltarFeature.withdrawContainerId = packet.method_17592();
        if (AltarFeature.depositing() && AltarFeature.depositContainerId < 0)
            AltarFeature.depositContainerId = packet.method_17592();

        // A title linked to a shop: close the container silently and open our shop screen instead.
        String linkedCode = AltarFeature.linkedAltarCode(packet.method_17594());
        if (linkedCode != null) {
            // The server still thinks the container is open, so it is closed without a screen
            // before the shop opens.
            SilentReadCloser.requestClose(packet.method_17592());
            AltarFeature.openLinkedShop(linkedCode);
            ci.cancel();
            return;
        }

        // Market scan: note the container so its content can be read, then close it
        // before the chest screen opens.
        if (AltarFeature.scanning() && AltarFeature.scanArmed()) {
            // The contents hook below matches on this id to route the contents to the scan.
            AltarFeature.scanContainerId = packet.method_17592();
            SilentReadCloser.requestClose(packet.method_17592());
            ci.cancel();
            return;
        }

        // Consumed here, so one arming captures exactly one container.
        boolean armed = AltarFeature.consumeArmed();
        if (!armed) {
            // Vault developer-assist: only altar titles, and only when the last use registers.
            if (!DevKit.vaultEnabled() || !AltarFeature.isAltarTitle(packet.method_17594())) return;
            // Without an arming, only an altar title with a registered last use goes on to
            // capture.
            if (!AltarFeature.registerFromLastUse()) return;
        }
        // Take the content from the upcoming contents packet, silently close the container, and cancel.
        AltarFeature.pendingContainerId = packet.method_17592();
        SilentReadCloser.requestClose(packet.method_17592());
        ci.cancel();
    }

    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$altarContent(class_2649 packet, CallbackInfo ci) {
        // Market-scan read of the scanned container's contents.
        if (AltarFeature.scanContainerId >= 0
                && packet.method_11440() == AltarFeature.scanContainerId) {
            AltarFeature.onScanContent(packet.method_11441());
            ci.cancel();
            return;
        }

        // Contents packets for any other container pass through to vanilla.
        if (AltarFeature.pendingContainerId < 0) return;
        if (packet.method_11440() != AltarFeature.pendingContainerId) return;

        // the chest's contents arrived — cache the real block then open our screen;
        // cancel so no vanilla chest screen flashes
        AltarFeature.pendingContainerId = -1;
        AltarFeature.cacheAltarBlock(packet.method_11441());
        AltarFeature.openAltar();
        ci.cancel();
    }
}
