package cody.bgplus.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ClientHost;

import org.junit.jupiter.api.Test;

/** The host starts the entrypoint named in fabric.mod.json, and a typed /bgplus command runs through the client dispatcher. */
class StartTest {

    @Test
    void entrypointStartsAndRunsACommand() {
        ClientHost host = TestGame.started(null);
        host.run("/bgplus session");
        assertTrue(TestGame.printed().contains("[chat] === Blockgame+ Session ==="), TestGame.printed());
        // An unknown word after /bgplus fails parsing, and the check expects the dispatcher's own
        // error text.
        host.run("/bgplus nosuchthing");
        assertTrue(TestGame.printed().contains("[chat] Incorrect argument for command"), TestGame.printed());
    }
}
