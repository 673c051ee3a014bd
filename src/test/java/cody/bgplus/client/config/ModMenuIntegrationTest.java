/*
 * Drives the settings screen the way a player would. TestGame.flipSetting opens it with its key,
 * clicks the named rows and presses Save. Each test then checks the live config object, the files
 * on disk or the printed chat. Loopback servers, started once for the class, stand behind the
 * Connect to Community action and are closed after all the tests.
 */
package cody.bgplus.client.config;

import static cody.bgplus.client.TestGame.flipSetting;
import static cody.bgplus.client.TestGame.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;

import host.ClientHost;
import servers.Servers;

import java.nio.file.Files;
import java.nio.file.Path;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The settings screen opened with its key: a changed row and the action toggles, then Save. */
class ModMenuIntegrationTest {
    private static Servers servers;
    private static ClientHost host;

    @BeforeAll
    static void start() throws Exception {
        servers = Servers.start(Files.createTempDirectory("maproot"));
        host = TestGame.started(servers);
    }

    @AfterAll
    static void stop() {
        servers.close();
    }

    @Test
    void changedRowIsInTheConfigAndInBgplusJsonForTheNextStart() throws Exception {
        ModConfig cfg = ModConfig.get();
        boolean old = cfg.shopScreenEnabled;
        try {
            flipSetting("Custom NPC Shop Screen");
            // Save has written the clicked row into the live config object.
            assertEquals(!old, cfg.shopScreenEnabled);
            assertTrue(Files.exists(FabricLoader.getInstance().getConfigDir().resolve("bgplus.json")));
            // The next start reads the file through the serializer ModConfig.register() gives AutoConfig.
            ModConfig next = new GsonConfigSerializer<>(ModConfig.class.getAnnotation(Config.class), ModConfig.class).deserialize();
            assertEquals(!old, next.shopScreenEnabled);
        } finally {
            // Restores the value and saves it, so bgplus.json holds the old setting again for
            // later starts.
            cfg.shopScreenEnabled = old;
            AutoConfig.getConfigHolder(ModConfig.class).save();
        }
    }

    @Test
    void exportThenImportTogglesRestoreAndKeepTheToken() throws Exception {
        ModConfig cfg = ModConfig.get();
        int old = cfg.thirstThreshold;
        cfg.thirstThreshold = 7;
        cfg.communityToken = "secret-token";
        flipSetting("Export Config");
        // The export message carries a path starting at bgplus/config-exports/, which is read
        // relative to the game directory.
        String line = TestGame.chat(class_310.method_1551()).stream().filter(l -> l.contains("Config exported")).findFirst().orElseThrow();
        Path file = FabricLoader.getInstance().getGameDir().resolve(line.substring(line.indexOf("bgplus/config-exports/")));
        // The match relies on the export's pretty-printed form, with a space after the colon.
        assertTrue(Files.readString(file).contains("\"thirstThreshold\": 7"));
        assertFalse(Files.readString(file).contains("secret"), "no token in an export");

        cfg.thirstThreshold = 15;
        cfg.communityToken = "local-token";
        // Importing the newest export brings back the exported threshold but keeps the token that
        // was set locally.
        flipSetting("Import Newest Config");
        assertEquals(7, cfg.thirstThreshold, "restored");
        assertEquals("local-token", cfg.communityToken, "own token kept");
        cfg.thirstThreshold = old;
        cfg.communityToken = "";
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    @Test
    void blurFixConnectAndDisconnectToggles() throws Exception {
        ModConfig cfg = ModConfig.get();
        // Both action rows are clicked before a single Save.
        flipSetting("Fix Blur+ (un-blur HUD editor)", "Connect to Community");
        // Connecting completes asynchronously, so the test waits for a token before checking the
        // role and the printed lines.
        until(() -> !cfg.communityToken.isEmpty());
        assertEquals("admin", cfg.communityRole, "first account on the replacement is admin");
        // The fix action only reports that it found nothing to fix in this run.
        assertTrue(TestGame.printed().contains("[chat] [Blockgame+] Blur+ not detected - nothing to fix."), TestGame.printed());
        assertTrue(TestGame.printed().contains("[chat] [Blockgame+] Connected as Tester (role: admin)!"));

        // Disconnect must clear both the token and the username.
        flipSetting("Disconnect / Clear Token");
        assertEquals("", cfg.communityToken);
        assertEquals("", cfg.communityUsername);
    }
}
