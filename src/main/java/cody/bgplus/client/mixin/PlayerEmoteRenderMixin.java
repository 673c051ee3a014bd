package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.dialogue.DialoguePose;
import cody.bgplus.client.emote.EmoteRenderStateExt;
import cody.bgplus.client.emote.EmoteRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_10055;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * At the head of the render method, if the player render state carries an emote
 * pose, renders it with {@link EmoteRenderer} and skips the vanilla render. The
 * name tag is drawn through {@link EntityRendererAccessor} before cancelling.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public abstract class PlayerEmoteRenderMixin {

    /**
     * The vanilla render is skipped only when an emote pose is present; otherwise vanilla runs
     * unchanged.
     */
    @Inject(method = "method_3936", at = @At("HEAD"), cancellable = true)
    private void bgplus$emoteRender(class_10017 st, class_4587 poseStack,
                                    class_4597 bufferSource, int light, CallbackInfo ci) {
        if (!(st instanceof class_10055 ps)) return;
        // The allowlist is checked again at render time, so a pose left from an earlier extract is
        // not drawn once the server stops being allowed.
        if (!ServerGuard.isAllowed()) return;
        DialoguePose pose = ((EmoteRenderStateExt) ps).bgplus$emotePose();
        if (pose == null) return;

        EmoteRenderer.render(ps, pose, poseStack, bufferSource, light);

        // The vanilla render is cancelled, so draw the name tag here.
        if (ps.field_53337 != null) {
            ((EntityRendererAccessor) this)
                    .bgplus$renderNameTag(ps, ps.field_53337, poseStack, bufferSource, light);
        }
        // The cancel comes after the emote and name tag draws, so neither is skipped.
        ci.cancel();
    }
}
