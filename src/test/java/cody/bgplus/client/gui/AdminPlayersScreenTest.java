/*
 * Opens the player management screen against a signed-in community server with two names
 * registered. It approves the first pending name, denies the second, makes the approved one admin
 * and revokes an admin. After each click it waits until the screen shows the refreshed counts and
 * roles.
 */
package cody.bgplus.client.gui;

import static cody.bgplus.client.TestGame.awaitShown;
import static cody.bgplus.client.TestGame.click;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** "Manage Players" acts on the community server and shows both lists again after each action. */
class AdminPlayersScreenTest {

    @Test
    void actionsReachTheServerAndListsRefresh() throws Exception {
        class_310 mc = TestGame.client();
        TestGame.signedIn(s -> {
            TestGame.register(s.communityUrl(), "Alex");
            TestGame.register(s.communityUrl(), "Bob");

            mc.method_1507(new AdminPlayersScreen(null));
            awaitShown(mc, t -> t.contains("Pending (2)") && t.contains("Players (1)"));
            click(mc.field_1755, "Approve");          // Alex, the first row
            awaitShown(mc, t -> t.contains("Pending (1)") && t.contains("Alex player"));
            click(mc.field_1755, "Deny");             // Bob
            awaitShown(mc, t -> t.contains("Pending (0)"));
            // reduce keeps the last matching button in the screen's child list, and method_25306
            // presses it.
            mc.field_1755.method_25396().stream().filter(c -> c instanceof FlatButton).map(c -> (FlatButton) c)
                    .filter(b -> b.method_25369().getString().equals("Make admin")).reduce((a, b) -> b).orElseThrow()
                    .method_25306();
            awaitShown(mc, t -> t.contains("Alex admin"));
            // The same pick, for the last Revoke button; afterwards one player remains listed,
            // shown as admin.
            mc.field_1755.method_25396().stream().filter(c -> c instanceof FlatButton).map(c -> (FlatButton) c)
                    .filter(b -> b.method_25369().getString().equals("Revoke")).reduce((a, b) -> b).orElseThrow()
                    .method_25306();
            assertTrue(awaitShown(mc, t -> t.contains("Players (1)")).contains("Tester admin"));
        });
    }
}
