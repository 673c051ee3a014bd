package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.dialogue.NpcSkinRegistry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_8685;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Client-side NPC skin replacement: swaps the skin returned by
 * {@code method_52814} for other players when {@link NpcSkinRegistry} has a
 * replacement. The local player is never changed.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_742.class)
public abstract class NpcSkinMixin {

    /**
     * Replaces the skin after vanilla resolves it, so the registry matches on the original skin.
     */
    @Inject(method = "method_52814", at = @At("RETURN"), cancellable = true)
    private void bgplus$replaceNpcSkin(CallbackInfoReturnable<class_8685> cir) {
        if (!ServerGuard.isAllowed()) return;
        if (!ModConfig.get().npcSkinReplaceEnabled) return;
        // The local player is excluded, so its own skin is never replaced.
        if ((Object) this instanceof class_746) return;
        class_8685 orig = cir.getReturnValue();
        if (orig == null) return;
        class_8685 repl = NpcSkinRegistry.replacement(orig);
        // No registry match keeps the original skin.
        if (repl != null) cir.setReturnValue(repl);
    }
}
