/*
 * Runs each opener line through the ClientHost from TestGame.started(null) and checks the class of
 * the screen that appears. The community token and admin role are set first and blanked at the
 * end, since the config object is shared.
 */
package cody.bgplus.client.gui;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import host.ClientHost;

import java.util.Map;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** The keys and /bgplus commands that open the layout editor, stats, teleport menu, Manage Players and feedback. */
class ScreenOpenersTest {

    @Test
    void keysAndCommandsOpenTheirScreens() {
        ClientHost host = TestGame.started(null);
        ModConfig cfg = ModConfig.get();
        cfg.communityToken = "token";
        cfg.communityRole = "admin";
        class_310 mc = class_310.method_1551();
        Map<String, Class<?>> openers = Map.of(
                "key key.bgplus.open_layout_editor", HudLayoutScreen.class,
                "key key.bgplus.open_stats", StatsScreen.class,
                "key key.bgplus.open_teleport_menu", TeleportMenuScreen.class,
                "/bgplus pending", AdminPlayersScreen.class,
                "/bgplus feedback", FeedbackScreen.class);
        // Map.of has no fixed order, so the screen is closed after each line and every opener
        // starts from no screen.
        openers.forEach((line, screen) -> {
            host.run(line);
            assertInstanceOf(screen, mc.field_1755, line);
            mc.method_1507(null);
        });
        cfg.communityToken = cfg.communityRole = "";
    }
}
