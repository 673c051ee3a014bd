/*
 * Opens the feedback form while signed in to a community server and presses Send on an empty
 * message, checking that nothing reaches the server. It then picks a kind, types a two-line
 * message and sends again. It waits for the form to close before checking the chat thanks, the
 * stored feedback and that the config object was not replaced.
 */
package cody.bgplus.client.gui;

import static cody.bgplus.client.TestGame.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import net.minecraft.class_310;
import net.minecraft.class_7529;

import org.junit.jupiter.api.Test;

/** The feedback form sends a non-blank message to the community server, thanks the player and closes. */
class FeedbackScreenTest {

    @Test
    void sendStoresFeedbackBlankDoesNot() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig cfg = ModConfig.get();
        TestGame.signedIn(s -> {
            FeedbackScreen form = new FeedbackScreen(null);
            mc.method_1507(form);
            click(form, "Send");
            // Waits 200 ms so that a send, had one started, could reach the server before the
            // count is checked.
            Thread.sleep(200);
            assertEquals(0, s.community.feedback().size(), "blank message not sent");

            // One click on the kind button, labelled Bug, leaves the kind as suggestion, as the
            // stored record shows.
            click(form, "Kind: Bug");
            form.method_25396().stream().filter(c -> c instanceof class_7529).map(c -> (class_7529) c)
                    .findFirst().orElseThrow().method_44400("The map\nforgets my waypoints");
            click(mc.field_1755, "Send");
            // Up to 500 waits of 20 ms, about 10 seconds, while the form is still the screen,
            // calling mc.method_1574 after each wait.
            for (int i = 0; i < 500 && mc.field_1755 == form; i++) {
                Thread.sleep(20);
                mc.method_1574();
            }
            assertTrue(TestGame.chat(mc).contains("§a[Blockgame+] Thanks for the feedback!"), TestGame.chat(mc) + " " + s.community.feedback());
            assertEquals(null, mc.field_1755);
            assertEquals(1, s.community.feedback().size());
            assertEquals("suggestion", s.community.feedback().get(0).get("kind").getAsString());
            assertEquals("The map\nforgets my waypoints", s.community.feedback().get(0).get("message").getAsString());
            assertSame(cfg, ModConfig.get());
        });
    }
}
