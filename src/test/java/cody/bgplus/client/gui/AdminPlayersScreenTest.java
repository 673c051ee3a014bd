package cody.bgplus.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import net.minecraft.class_310;
import net.minecraft.class_332;

import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import servers.Servers;

/** "Manage Players" acts on the community server and shows both lists again after each action. */
class AdminPlayersScreenTest {

    /** Ticks until the open screen's drawn text passes the test (10 s at most); returns that text. */
    static String awaitShown(class_310 mc, Predicate<String> test) throws InterruptedException {
        String text = "";
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            mc.method_1574();
            text = TestGame.drawn().stream().map(class_332.DrawnText::text).collect(Collectors.joining("\n"));
            if (test.test(text)) return text;
        }
        throw new AssertionError(text);
    }

    @Test
    void actionsReachTheServerAndListsRefresh() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig cfg = ModConfig.get();
        try (Servers s = Servers.start(Path.of("target"))) {
            cfg.communityEndpointUrl = s.communityUrl();
            cfg.communityUsername = "Tester";
            cfg.communityToken = TestGame.register(s.communityUrl(), "Tester");
            TestGame.register(s.communityUrl(), "Alex");
            TestGame.register(s.communityUrl(), "Bob");

            mc.method_1507(new AdminPlayersScreen(null));
            awaitShown(mc, t -> t.contains("Pending (2)") && t.contains("Players (1)"));
            TeleportMenuScreenTest.click(mc.field_1755, "Approve");          // Alex, the first row
            awaitShown(mc, t -> t.contains("Pending (1)") && t.contains("Alex player"));
            TeleportMenuScreenTest.click(mc.field_1755, "Deny");             // Bob
            awaitShown(mc, t -> t.contains("Pending (0)"));
            mc.field_1755.method_25396().stream().filter(c -> c instanceof FlatButton).map(c -> (FlatButton) c)
                    .filter(b -> b.method_25369().getString().equals("Make admin")).reduce((a, b) -> b).orElseThrow()
                    .method_25306();
            awaitShown(mc, t -> t.contains("Alex admin"));
            mc.field_1755.method_25396().stream().filter(c -> c instanceof FlatButton).map(c -> (FlatButton) c)
                    .filter(b -> b.method_25369().getString().equals("Revoke")).reduce((a, b) -> b).orElseThrow()
                    .method_25306();
            assertTrue(awaitShown(mc, t -> t.contains("Players (1)")).contains("Tester admin"));
        } finally {
            cfg.communityToken = "";
            mc.method_1507(null);
        }
    }
}
