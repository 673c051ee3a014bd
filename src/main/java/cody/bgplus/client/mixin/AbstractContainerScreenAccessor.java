package cody.bgplus.client.mixin;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1735;
import net.minecraft.class_465;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the slot under the mouse ({@code field_2787}) of container screens, for the compare-pin
 * key.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_465.class)
public interface AbstractContainerScreenAccessor {

    /** Null when the mouse is over no slot. */
    @Accessor("field_2787")
    class_1735 bgplus$hoveredSlot();
}
