package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.dialogue.DialoguePose;
import cody.bgplus.client.emote.EmotePlayerManager;
import cody.bgplus.client.emote.EmoteRenderStateExt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1007;
import net.minecraft.class_310;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the player render state extraction ({@code method_62604}) to store the
 * current emote pose on the player render state.
 *
 * <p>The pose is {@code null} for players that are not emoting, when emotes are
 * disabled, when the server is not allowed, and for the local player unless
 * rendering the own emote is enabled.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public class PlayerEmoteExtractMixin {

    /**
     * Runs at TAIL so the pose is written after vanilla fills the state. It is always written,
     * null included, so a reused state never keeps an old pose.
     */
    @Inject(method = "method_62604", at = @At("TAIL"))
    private void bgplus$stashEmotePose(class_742 player,
                                       class_10055 state,
                                       float partialTick,
                                       CallbackInfo ci) {
        DialoguePose pose = null;
        if (ServerGuard.isAllowed() && ModConfig.get().emotesEnabled
                && EmotePlayerManager.isEmoting(player.method_5667())) {
            class_310 mc = class_310.method_1551();
            // The local player counts as self only when it exists and the UUIDs match.
            boolean self = mc.field_1724 != null && player.method_5667().equals(mc.field_1724.method_5667());
            if (!self || ModConfig.get().emoteRenderSelf) {
                // The pose is sampled by wall-clock time, not by partial tick.
                pose = EmotePlayerManager.pose(player.method_5667(), System.currentTimeMillis());
            }
        }
        ((EmoteRenderStateExt) state).bgplus$setEmotePose(pose);
    }
}
