package cody.bgplus.client.mixin;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.FishingUtilsFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1113;
import net.minecraft.class_1144;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands the bobber splash, the sound of a bite, to the fishing feature, which may replace it with
 * the configured bite sound.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1144.class)
public class FishingBiteSoundMixin {

    /**
     * Path of the splash sound id. It is matched with the "minecraft:" namespace against each
     * played sound, and as a substring of the configured vanilla id.
     */
    private static final String SPLASH = "entity.fishing_bobber.splash";

    @Inject(method = "method_4873", at = @At("HEAD"), cancellable = true)
    private void bgplus$onPlay(class_1113 sound, CallbackInfo ci) {
        // Every other sound passes through untouched. String.valueOf turns a null id into "null",
        // which simply fails the match.
        if (sound == null || !("minecraft:" + SPLASH).equals(String.valueOf(sound.method_4775()))) return;
        // A configured bite sound that is the splash itself would be replaced by itself forever.
        ModConfig cfg = ModConfig.get();
        if (cfg.fishingBiteSoundSource == ModConfig.SoundSource.VANILLA
                && cfg.fishingBiteVanillaSoundId != null && cfg.fishingBiteVanillaSoundId.contains(SPLASH)) return;
        // The feature decides whether to cancel ci and play its own sound instead.
        FishingUtilsFeature.handleFishingSound(ci);
    }
}
