package cody.bgplus.client.features;

import cody.bgplus.client.config.ModConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Plays an alert sound once: for the features that own one, and for the settings' test toggles.
 */
@Environment(EnvType.CLIENT)
public final class AlertSound {
    private AlertSound() {}

    /**
     * VANILLA plays {@code vanillaId}; CUSTOM plays {@code customFile} from the feature's folder
     * under bgplus/sounds/. The volume is a percentage.
     */
    public static void test(ModConfig.SoundSource src, String vanillaId, String folder, String customFile, int volumePct) {
        // 50 gives half volume (0.5).
        float volume = volumePct / 100f;
        // Any other source, null included, takes the custom-file path.
        if (src == ModConfig.SoundSource.VANILLA) {
            CustomSoundPlayer.playVanilla(vanillaId, volume);
        } else {
            CustomSoundPlayer.play(CustomSoundPlayer.soundDir(folder), customFile, volume);
        }
    }
}
