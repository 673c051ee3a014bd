package cody.bgplus.client.mixin;

import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the boss bar HUD's map of active bars ({@code field_2060}), for the boss-bar debug copy.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_337.class)
public interface BossHealthOverlayAccessor {

    /** The live map, not a copy. */
    @Accessor("field_2060")
    Map<UUID, class_345> bgplus_getEvents();
}
