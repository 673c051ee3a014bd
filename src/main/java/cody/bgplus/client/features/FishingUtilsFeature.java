/*
 * Plays a configured bite sound instead of an intercepted one while the player is fishing. A tick
 * listener records when field_7513 on the player turns non-null and stores that time in
 * hookCastMs. handleFishingSound receives a mixin CallbackInfo and cancels the original sound only
 * if the hook has been out for at least two seconds. It then plays either a vanilla sound id or a
 * custom file from the fishing-sounds folder, which register creates.
 */
package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
public class FishingUtilsFeature {

    private static final String SOUNDS_FOLDER = "fishing-sounds";
    /**
     * Package-visible cast time in milliseconds, or -1 when no hook is out.
     */
    static long hookCastMs = -1L;
    private static boolean wasHookActive = false;

    public void register() {

        Path folder = CustomSoundPlayer.soundDir(SOUNDS_FOLDER);
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not create {} folder: {}", SOUNDS_FOLDER, e.getMessage());
        }

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With no player, the state is reset so the next session starts without a stale cast
            // time.
            if (client.field_1724 == null) {
                wasHookActive = false;
                hookCastMs = -1L;
                return;
            }
            boolean hookActive = client.field_1724.field_7513 != null;
            // Set only on the change from no hook to hook, so the time measures how long the
            // current cast has lasted.
            if (hookActive && !wasHookActive) {
                hookCastMs = System.currentTimeMillis();
            } else if (!hookActive) {
                hookCastMs = -1L;
            }
            wasHookActive = hookActive;
        });
    }

    /**
     * If any guard fails, it returns without cancelling and the original sound plays. For a cast
     * at 10000 ms, a sound at 11500 ms has elapsed 1500 < 2000 and passes through, while one at
     * 12500 ms is replaced.
     */
    public static void handleFishingSound(CallbackInfo ci) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        if (!ServerGuard.isAllowed()) return;
        ModConfig config = ModConfig.get();
        if (!config.fishingUtilsEnabled) return;
        if (!config.fishingBiteSoundEnabled) return;

        long castMs = hookCastMs;
        if (castMs < 0) return;

        // Sounds in the first two seconds after casting are not treated as bites
        long elapsed = System.currentTimeMillis() - castMs;
        if (elapsed < 2000L) return;

        ci.cancel();

        // Converts the configured percentage to a 0–1 volume, so 75 becomes 0.75.
        float volume = config.fishingBiteVolume / 100.0f;
        if (config.fishingBiteSoundSource == ModConfig.SoundSource.VANILLA) {
            playVanillaSound(mc, config.fishingBiteVanillaSoundId, volume);
        } else {
            playCustomSound(config.fishingBiteCustomSoundFile, volume);
        }
    }

    private static void playVanillaSound(class_310 mc, String soundId, float volume) {
        CustomSoundPlayer.playVanilla(soundId, volume);
    }

    private static void playCustomSound(String filename, float volume) {
        Path folder = CustomSoundPlayer.soundDir(SOUNDS_FOLDER);
        CustomSoundPlayer.play(folder, filename, volume);
    }
}
