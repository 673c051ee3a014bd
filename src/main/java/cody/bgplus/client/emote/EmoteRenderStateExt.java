package cody.bgplus.client.emote;

import cody.bgplus.client.dialogue.DialoguePose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Extension of a player entity's render state that carries the emote pose
 * (the result of {@link EmotePlayerManager#pose(java.util.UUID, long)}, or
 * {@code null} when the player is not emoting).
 */
@Environment(EnvType.CLIENT)
public interface EmoteRenderStateExt {
    /**
     * Prefixed names keep these members from clashing with the render state's own methods.
     */
    DialoguePose bgplus$emotePose();
    void bgplus$setEmotePose(DialoguePose pose);
}
