package cody.bgplus.client.config;

import cody.bgplus.client.TestGame;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Settings load at start and a saved change is what the next start reads from bgplus.json. */
class ModConfigPersistenceTest {

    @Test
    void savedFieldIsReadBackOnTheNextStart() throws Exception {
        ModConfig cfg = TestGame.config();
        int old = cfg.thirstThreshold;
        try {
            cfg.thirstThreshold = old == 7 ? 8 : 7;
            AutoConfig.getConfigHolder(ModConfig.class).save();

            Path file = FabricLoader.getInstance().getConfigDir().resolve("bgplus.json");
            assertTrue(Files.exists(file));
            // The next start reads the file through the same serializer that register() uses.
            ModConfig next = new GsonConfigSerializer<>(ModConfig.class.getAnnotation(Config.class), ModConfig.class)
                    .deserialize();
            assertEquals(cfg.thirstThreshold, next.thirstThreshold);
            assertNotSame(cfg, next);
        } finally {
            cfg.thirstThreshold = old;
            AutoConfig.getConfigHolder(ModConfig.class).save();
        }
    }
}
