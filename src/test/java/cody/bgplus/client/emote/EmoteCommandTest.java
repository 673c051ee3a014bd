/*
 * Writes a user emote file with a capitalised id into bgplus/emotes before the client starts, then
 * checks that /bgplus emote finds it with that same casing and plays it.
 */
package cody.bgplus.client.emote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cody.bgplus.client.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/** A user emote file played by its id through /bgplus emote. */
class EmoteCommandTest {

    @Test
    void capitalisedIdPlaysByCommand() throws Exception {
        Path dir = FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("emotes");
        Files.createDirectories(dir);
        // The file is written before TestGame.started, so it already exists when the client
        // starts.
        Files.writeString(dir.resolve("bow.json"), "{\"id\": \"Bow\", \"name\": \"Bow\"}");
        TestGame.started(null);
        String out = TestGame.run("/bgplus emote Bow");
        assertFalse(out.contains("No emote named"), out);
        assertEquals("Bow", EmoteFeature.selfEmoteId());
    }
}
