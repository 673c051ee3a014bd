package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.dialogue.DialogueManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_3966;
import net.minecraft.class_636;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * When the player right-clicks an entity we have dialogue for, open the dialogue
 * screen instead of the vanilla interaction.
 *
 * <p>Both entity interact paths ({@code method_2917} and {@code method_2905}) are
 * hooked. The interaction is only cancelled when the dialogue was opened;
 * otherwise vanilla continues.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_636.class)
public abstract class NpcInteractMixin {

    /** Shared gate for both interact paths. */
    @Unique
    private static boolean bgplus$handle(class_1657 player, class_1297 entity, class_1268 hand) {
        // Main hand only, so the off-hand pass of the same click cannot open a second dialogue.
        // openForEntity is last, so it runs only after every other check passes.
        return hand == class_1268.field_5808
                // sneaking keeps the vanilla interaction
                && !player.method_5715()
                && ServerGuard.isAllowed() && ModConfig.get().npcDialogueEnabled
                && DialogueManager.openForEntity(entity);
    }

    /** Interact with a hit result (method_2917). */
    @Inject(method = "method_2917", at = @At("HEAD"), cancellable = true)
    private void bgplus$interactAt(class_1657 player, class_1297 entity,
                                   class_3966 hit, class_1268 hand,
                                   CallbackInfoReturnable<class_1269> cir) {
        // Returning a result at HEAD skips vanilla and sends no interaction for this click.
        if (bgplus$handle(player, entity, hand)) cir.setReturnValue(class_1269.field_21466);
    }

    /** Plain entity interact (method_2905). */
    @Inject(method = "method_2905", at = @At("HEAD"), cancellable = true)
    private void bgplus$interact(class_1657 player, class_1297 entity,
                                 class_1268 hand,
                                 CallbackInfoReturnable<class_1269> cir) {
        // Same gate as the hit-result path; either path can open the dialogue.
        if (bgplus$handle(player, entity, hand)) cir.setReturnValue(class_1269.field_21466);
    }
}
