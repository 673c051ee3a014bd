/*
 * Sets up a game folder with one shader pack and an iris.properties file that names the pack with
 * shaders off. It then runs the sky end and sky apply commands with the remap on. Apply is
 * expected to write a renamed copy of the pack, point the properties file at that copy with
 * shaders on, print a ready message and put a dimension.properties file into the copy.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import host.ClientHost;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** /bgplus cosmetic sky end, then apply without the shader mod: the sky copy is written and iris.properties points at it. */
class ShaderSkySwapTest {

    @AfterAll
    static void forgetSavedSky() throws Exception {
        // The sky command saved the settings; the next test class starts from the defaults.
        Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("bgplus.json"));
    }

    @Test
    void skyApplyWithoutShaderModWritesIrisProperties() throws Exception {
        ClientHost host = TestGame.started(null);
        ModConfig.get().cosmeticSkyShaderRemap = true;
        Path game = FabricLoader.getInstance().getGameDir();
        // Only the pack's empty shaders folder is made; the pack holds no files of its own.
        Files.createDirectories(game.resolve("shaderpacks").resolve("TestPack").resolve("shaders"));
        Path irisProps = game.resolve("config").resolve("iris.properties");
        Files.createDirectories(irisProps.getParent());
        Files.writeString(irisProps, "shaderPack=TestPack\nenableShaders=false\n");

        host.run("/bgplus cosmetic sky end");
        host.run("/bgplus cosmetic sky apply");
        Properties iris = new Properties();
        // Properties.load parses the key=value lines left by the apply command.
        try (InputStream in = Files.newInputStream(irisProps)) { iris.load(in); }
        assertEquals("TestPack (BG+ Sky)", iris.getProperty("shaderPack"));
        assertEquals("true", iris.getProperty("enableShaders"));
        assertTrue(TestGame.printed().contains("Sky pack ready"), TestGame.printed());
        assertTrue(Files.readString(game.resolve("shaderpacks/TestPack (BG+ Sky)/shaders/dimension.properties"))
                .contains("minecraft:overworld"));
    }
}
