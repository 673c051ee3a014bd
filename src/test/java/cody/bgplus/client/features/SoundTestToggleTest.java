/*
 * Calls AlertSound.test directly for both sound sources. The vanilla source plays the given sound
 * id once, at the given volume, on the next tick. The custom source looks for the named file in
 * the feature's own folder and plays no vanilla sound. Played sounds are cleared first so only the
 * test's own sound counts.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1144;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/**
 * "▶ Test … Sound" toggles (their save consumers in ModMenuIntegration call AlertSound.test; the
 * settings screen is not in the build yet).
 */
class SoundTestToggleTest {

    @Test
    void vanillaSourcePlaysTheIdOnce() {
        class_310 mc = TestGame.client();
        class_1144 sounds = mc.method_1483();
        sounds.clearPlayed();
        // Volume 50 is expected back as 0.5 on the played sound.
        AlertSound.test(ModConfig.SoundSource.VANILLA, "minecraft:entity.experience_orb.pickup",
                "hunger-pings", "alert.ogg", 50);
        TestGame.tick(mc, 1);
        List<class_1144.Played> played = sounds.played();
        assertEquals(1, played.size());
        assertEquals("minecraft:entity.experience_orb.pickup", played.get(0).id().toString());
        assertEquals(0.5f, played.get(0).sound().method_4781(), 1e-6);
    }

    @Test
    void customSourceReadsTheFeatureFolder() throws Exception {
        class_310 mc = TestGame.client();
        Path folder = CustomSoundPlayer.soundDir("loot-pings");
        Files.createDirectories(folder);
        // Not audio: the player reports the file it found and read.
        Files.writeString(folder.resolve("testping.wav"), "not a wav");
        mc.method_1483().clearPlayed();
        // Given only the name testping, the player finds testping.wav in the folder and names that
        // file in chat.
        AlertSound.test(ModConfig.SoundSource.CUSTOM, "minecraft:entity.experience_orb.pickup",
                "loot-pings", "testping", 100);
        TestGame.tick(mc, 1);
        assertTrue(mc.method_1483().played().isEmpty(), "no vanilla sound");
        assertTrue(TestGame.chat(mc).stream().anyMatch(l -> l.contains("'testping.wav'")),
                "the file in bgplus/sounds/loot-pings/ was opened: " + TestGame.chat(mc));
    }
}
