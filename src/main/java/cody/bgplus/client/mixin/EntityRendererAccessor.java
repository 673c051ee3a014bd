package cody.bgplus.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_2561;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the name tag render method {@code method_3926} so the emote mixin can
 * draw the name tag itself after cancelling the vanilla render.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public interface EntityRendererAccessor {

    /**
     * Targets method_3926 by name; the parameters must match that method exactly or the invoker
     * fails to bind.
     */
    @Invoker("method_3926")
    void bgplus$renderNameTag(class_10017 state,
                              class_2561 label,
                              class_4587 poseStack,
                              class_4597 bufferSource,
                              int lightCoords);
}
