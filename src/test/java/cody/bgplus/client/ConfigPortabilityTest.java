package cody.bgplus.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

/**
 * Settings "Export Config" then "Import Newest Config" (ModMenuIntegration's saving runnable calls
 * these; it is not in the build yet): the file is named in the chat line and the import restores
 * the settings while keeping this install's token.
 */
class ConfigPortabilityTest {

    @Test
    void exportThenImportRestoresAndKeepsToken() throws Exception {
        ModConfig cfg = TestGame.config();
        Path dir = FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("config-exports");
        if (Files.isDirectory(dir)) try (Stream<Path> s = Files.list(dir)) {
            for (Path p : (Iterable<Path>) s::iterator) Files.delete(p);
        }
        cfg.thirstThreshold = 7;
        cfg.communityToken = "secret-token";
        cfg.devClaudeApiKey = "secret-key";

        String line = ConfigPortability.export();
        List<Path> files;
        try (Stream<Path> s = Files.list(dir)) { files = s.toList(); }
        assertEquals(1, files.size());
        String name = files.get(0).getFileName().toString();
        assertTrue(name.matches("bgplus-\\d{8}-\\d{6}\\.json"), name);
        assertTrue(line.contains("bgplus/config-exports/" + name), line);
        String json = Files.readString(files.get(0));
        assertTrue(json.contains("\"thirstThreshold\": 7"), "pretty JSON with the settings");
        assertFalse(json.contains("secret"), "no token or API key in an export");

        cfg.thirstThreshold = 15;
        cfg.communityToken = "local-token";
        String in = ConfigPortability.importNewest();
        assertTrue(in.contains(name), in);
        assertEquals(7, ModConfig.get().thirstThreshold, "restored");
        assertEquals("local-token", ModConfig.get().communityToken, "own token kept");
        assertEquals("secret-key", ModConfig.get().devClaudeApiKey, "own API key kept");
        String saved = Files.readString(FabricLoader.getInstance().getConfigDir().resolve("bgplus.json"));
        assertTrue(saved.matches("(?s).*\"thirstThreshold\":\\s*7.*"), "saved again");

        cfg.communityToken = "";
        cfg.devClaudeApiKey = "";
        cfg.thirstThreshold = 10;
    }
}
