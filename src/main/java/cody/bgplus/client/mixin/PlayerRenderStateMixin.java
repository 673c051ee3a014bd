package cody.bgplus.client.mixin;

import cody.bgplus.client.dialogue.DialoguePose;
import cody.bgplus.client.emote.EmoteRenderStateExt;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Adds an optional {@link DialoguePose} to the player render state
 * ({@code class_10055}). {@code PlayerEmoteExtractMixin} sets it and
 * {@code PlayerEmoteRenderMixin} reads it at the head of {@code method_3936}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_10055.class)
public class PlayerRenderStateMixin implements EmoteRenderStateExt {

    /**
     * Null means no emote; the extract hook overwrites it every frame.
     */
    @Unique
    private DialoguePose bgplus$emotePose;

    @Override
    public DialoguePose bgplus$emotePose() {
        return bgplus$emotePose;
    }

    @Override
    public void bgplus$setEmotePose(DialoguePose pose) {
        this.bgplus$emotePose = pose;
    }
}
