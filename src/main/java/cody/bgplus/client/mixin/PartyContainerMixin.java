package cody.bgplus.client.mixin;

import cody.bgplus.client.PartyTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.PartyFeature;
import cody.bgplus.client.features.PartyMenuFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2649;
import net.minecraft.class_3944;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Reads party containers.
 *
 * <ol>
 *   <li>{@code method_17587} (open): caches the container id and title; a container
 *       opened by our own read is hidden and closed silently.</li>
 *   <li>{@code method_11153} (contents): parses the party grid and hands party
 *       menus to {@link PartyMenuFeature}.</li>
 * </ol>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class PartyContainerMixin {

    /**
     * Caches the id and title of the opened container for the contents hook. If the
     * open follows our own party read, the screen is cancelled and closed silently.
     */
    @Inject(method = "method_17587", at = @At("HEAD"), cancellable = true)
    private void bgplus$onPartyOpenScreen(class_3944 pkt, CallbackInfo ci) {
        // Cached for every open, including user opens, so the contents hook can match ids.
        PartyTracker.lastOpenId = pkt.method_17592();
        PartyTracker.lastOpenTitle = pkt.method_17594().getString();
        // A read is treated as ours only while one is pending.
        if (!PartyTracker.pendingPartyRead) return;   // opened by the user: vanilla shows it normally
        // The pending flag is cleared so a later user open is shown normally.
        PartyTracker.pendingPartyRead = false;
        PartyTracker.pendingContainerId = pkt.method_17592();
        PartyTracker.pendingTitle = pkt.method_17594().getString();
        // The screen is cancelled and closed, so the user never sees this container.
        SilentReadCloser.requestClose(pkt.method_17592());
        ci.cancel();
    }

    /**
     * Parses container contents. The pending silent read is matched on its id and
     * its contents are suppressed; otherwise the last opened container is parsed and
     * routed by title.
     */
    @Inject(method = "method_11153", at = @At("HEAD"), cancellable = true)
    private void bgplus$onPartyContainerContent(class_2649 pkt, CallbackInfo ci) {
        // A negative pendingContainerId means no silent read is waiting; the id is reset to -1
        // once it is consumed.
        if (PartyTracker.pendingContainerId >= 0
                && pkt.method_11440() == PartyTracker.pendingContainerId) {
            PartyFeature.parseContainer(pkt.method_11441(),
                    PartyTracker.pendingTitle);
            PartyTracker.pendingContainerId = -1;
            ci.cancel();    // the silently read grid never renders
            return;
        }
        // The user-opened party grid is parsed only when the HUD is enabled and the server is
        // allowed.
        if (ModConfig.get().partyHudEnabled
                && ServerGuard.isAllowed()
                && pkt.method_11440() == PartyTracker.lastOpenId
                && PartyFeature.looksLikePartyContainer(pkt.method_11441()))
            PartyFeature.parseContainer(pkt.method_11441(),
                    PartyTracker.lastOpenTitle);
        // Route party menus by the tracked title.
        if (pkt.method_11440() == PartyTracker.lastOpenId
                && PartyFeature.looksLikePartyContainer(pkt.method_11441()))
            PartyMenuFeature.onUserPartyMenu(
                    pkt.method_11440(), pkt.method_11441(), PartyTracker.lastOpenTitle);
        else if (pkt.method_11440() == PartyTracker.lastOpenId
                && PartyTracker.lastOpenTitle != null
                && PartyTracker.lastOpenTitle.equals("Party Creation"))
            PartyMenuFeature.onCreationMenu(pkt.method_11440(), pkt.method_11441(),
                    PartyTracker.lastOpenTitle);
        else if (pkt.method_11440() == PartyTracker.lastOpenId
                && PartyTracker.lastOpenTitle != null
                && PartyTracker.lastOpenTitle.startsWith("Party Browser"))
            PartyMenuFeature.onBrowserMenu(pkt.method_11440(), pkt.method_11441(),
                    PartyTracker.lastOpenTitle);
    }

}
