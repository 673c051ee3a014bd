/*
 * Registers the fishing feature on the test client and calls the sound mixin's handler directly.
 * It moves hookCastMs back to fake the time since the cast instead of waiting. A splash 1 s after
 * the cast passes, one 3 s after is cancelled and the configured vanilla sound plays on the next
 * tick, and other sounds, or a bite sound that is itself the splash, pass through.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.mixin.FishingBiteSoundMixin;

import java.nio.file.Files;

import net.minecraft.class_1109;
import net.minecraft.class_1113;
import net.minecraft.class_1536;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Fishing Utils on: the vanilla splash ≥2 s after the cast is replaced by the configured bite sound. */
class FishingBiteSoundTest {

    /**
     * The vanilla sound id used as the configured bite sound.
     */
    private static final String BELL = "minecraft:block.note_block.bell";

    @BeforeAll
    static void registerFeature() {
        TestGame.client();
        new FishingUtilsFeature().register();
    }

    /** What the mixin does at the head of SoundManager.play; true when the sound was cancelled. */
    private static boolean play(class_1113 sound) {
        // Invokes the named mixin method with the sound and returns its result.
        return TestGame.handler(FishingBiteSoundMixin.class, "bgplus$onPlay", sound);
    }

    private static class_1113 splash() {
        return class_1109.method_4757(class_3414.method_47908(
                class_2960.method_60654("minecraft:entity.fishing_bobber.splash")), 1f, 1f);
    }

    private static boolean bellPlayed(class_310 mc) {
        // Matches by id string against every sound the test sound manager has played.
        return mc.method_1483().played().stream().anyMatch(p -> p.id().toString().equals(BELL));
    }

    @Test
    void splashReplacedOnlyAfterTwoSeconds() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        cfg.fishingUtilsEnabled = true;
        cfg.fishingBiteSoundEnabled = true;
        cfg.fishingBiteSoundSource = ModConfig.SoundSource.VANILLA;
        cfg.fishingBiteVanillaSoundId = BELL;
        cfg.fishingBiteVolume = 100;
        // The bite sound folder must exist before the feature can read from it.
        assertTrue(Files.isDirectory(CustomSoundPlayer.soundDir("fishing-sounds")), "the folder the bite sound is read from");
        try {
            // Giving the player a bobber and ticking is how the feature notices the cast and
            // stamps hookCastMs.
            mc.field_1724.field_7513 = new class_1536(mc.field_1687);
            TestGame.tick(mc, 1);
            assertTrue(FishingUtilsFeature.hookCastMs > 0, "cast seen");

            // Sets the cast 1000 ms in the past, under the two-second threshold.
            FishingUtilsFeature.hookCastMs = System.currentTimeMillis() - 1000;
            // Clears the log so bellPlayed sees only sounds from here on.
            mc.method_1483().clearPlayed();
            assertFalse(play(splash()), "1 s after the cast: untouched");
            TestGame.tick(mc, 1);
            assertFalse(bellPlayed(mc));

            // 3000 ms is past the threshold, so this splash is treated as a bite.
            FishingUtilsFeature.hookCastMs = System.currentTimeMillis() - 3000;
            assertTrue(play(splash()), "3 s after the cast: the splash is cancelled");
            TestGame.tick(mc, 1);
            assertTrue(bellPlayed(mc), "and the bite sound plays");

            // Other sounds pass; a bite sound that is the splash itself is left alone (no loop).
            assertFalse(play(class_1109.method_4757(class_3414.method_47908(class_2960.method_60654(BELL)), 1f, 1f)));
            // Replacing the splash with itself would call the handler again with the same sound.
            cfg.fishingBiteVanillaSoundId = "minecraft:entity.fishing_bobber.splash";
            assertFalse(play(splash()));
        } finally {
            // Removes the bobber and ticks so the feature sees fishing end, then turns the feature
            // off for later classes.
            mc.field_1724.field_7513 = null;
            TestGame.tick(mc, 1);
            cfg.fishingUtilsEnabled = false;
        }
    }
}
