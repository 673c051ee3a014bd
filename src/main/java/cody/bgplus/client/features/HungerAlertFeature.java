/*
 * Checks the reading every checkIntervalSeconds and compares it against thirstThreshold. In REPEAT
 * mode it alerts at every check while the value is low. In the other mode it alerts once per low
 * stretch and re-arms after the value recovers. The check is skipped when there is no player or
 * world, the feature is off, the server is not allowed, or method_31549().field_7477 or
 * method_7325() is true. Sounds come from a vanilla id or from a file in the hunger-pings folder.
 */
package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

/**
 * Plays an audio alert when the player's hydration drops to/below a set value.
 * Read by onscreen text (regex capture group 1) or, failing that, the vanilla hunger bar.
 */
@Environment(EnvType.CLIENT)
public class HungerAlertFeature {

    /**
     * Counts only ticks that pass every guard, so skipped ticks do not advance the interval.
     */
    private int tickCounter = 0;
    /**
     * Latch for the non-REPEAT mode: true from the first low alert until the value rises above the
     * threshold.
     */
    private boolean thirstAlertFired = false;

    public void register() {

        Path soundsFolder = CustomSoundPlayer.soundDir("hunger-pings");
        try { Files.createDirectories(soundsFolder); } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not create hunger-pings folder: {}", e.getMessage());
        }

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null || client.field_1687 == null) return;
            ModConfig config = ModConfig.get();
            if (!config.hungerAlertEnabled) return;
            if (!ServerGuard.isAllowed()) return;
            if (client.field_1724.method_31549().field_7477 || client.field_1724.method_7325()) return;

            tickCounter++;
            // For 5 seconds this is 100 ticks, so the check runs on the 100th counted tick. A
            // value of 0 or less makes every counted tick a check.
            int intervalTicks = config.checkIntervalSeconds * 20;
            if (tickCounter < intervalTicks) return;
            tickCounter = 0;

            float thirst = readThirst(config);
            boolean thirstLow = thirst <= config.thirstThreshold;

            boolean shouldAlert = false;
            if (config.alertMode == ModConfig.AlertMode.REPEAT) {
                shouldAlert = thirstLow;
            } else {
                // Latched mode: with a threshold of 6, readings of 5, 4 and 7 give an alert, then
                // silence, then a re-arm.
                if (thirstLow && !thirstAlertFired) { thirstAlertFired = true; shouldAlert = true; }
                else if (!thirstLow) { thirstAlertFired = false; }
            }

            if (shouldAlert) playAlert(client, config);
        });
    }

    /** Prefer onscreen text (regex); fall back to the vanilla hunger/food bar. */
    private float readThirst(ModConfig config) {
        // Falls back to the food value on a blank regex, no match, a bad pattern, a missing group
        // 1 or a non-numeric capture.
        String regex = config.hydrationRegex.trim();
        if (!regex.isEmpty()) {
            try {
                Matcher m = Pattern.compile(regex).matcher(ActionBarTracker.lastText);
                if (m.find()) return Float.parseFloat(m.group(1));
            } catch (Exception ignored) {
            }
        }
        class_310 mc = class_310.method_1551();
        return mc.field_1724 != null ? mc.field_1724.method_7344().method_7586() : 0f;
    }

    private void playAlert(class_310 client, ModConfig config) {
        // Converts the configured percentage to a 0–1 volume, so 50 becomes 0.5.
        float volume = config.volume / 100.0f;
        if (config.soundSource == ModConfig.SoundSource.VANILLA) {
            playVanillaSound(client, config.vanillaSoundId, volume);
        } else {
            playCustomSound(config.customSoundFile, volume);
        }
    }

    private void playVanillaSound(class_310 client, String soundId, float volume) {
        CustomSoundPlayer.playVanilla(soundId, volume);
    }

    private void playCustomSound(String filename, float volume) {
        Path soundsFolder = CustomSoundPlayer.soundDir("hunger-pings");
        CustomSoundPlayer.play(soundsFolder, filename, volume);
    }
}
