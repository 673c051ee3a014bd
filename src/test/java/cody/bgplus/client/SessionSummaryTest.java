package cody.bgplus.client;

import static org.junit.jupiter.api.Assertions.assertTrue;


import host.ClientHost;

import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_345;

import org.junit.jupiter.api.Test;

/** /bgplus session: time, coins and fish from chat lines, XP from the XP boss bars, largest first. */
class SessionSummaryTest {

    /**
     * Putting the bar straight into the HUD's map and ticking once lets the XP tracker read it. A
     * reused id replaces the earlier bar.
     */
    private static void bar(ClientHost host, UUID id, String name) {
        TestGame.client().field_1705.method_1740().bossBars().put(id, new class_345(id, class_2561.method_43470(name), 0.5f, false));
        host.run("tick 1");
    }

    @Test
    void sessionSummarySinceJoin() throws Exception {
        ClientHost host = TestGame.started(null);
        TestGame.serverLine("You picked up 30 Coins");
        TestGame.serverLine("You caught a Bass. 31.5 cm / 12.4 inches");
        host.run("tick 1");
        // After the coin's config save, so the toggle stays out of the saved settings.
        TestGame.config().xpTrackerEnabled = true;
        UUID mining = UUID.randomUUID();
        bar(host, mining, "Mining +5 XP");
        // Same id as the previous bar, so this bar replaces it and the summary expects Mining +12,
        // not +17.
        bar(host, mining, "Mining +12 XP");
        bar(host, UUID.randomUUID(), "Fishing +20 XP");

        host.run("/bgplus session");
        String out = TestGame.printed();
        // printed() holds all output since the host started, so only the text after the last
        // header is checked.
        out = out.substring(out.lastIndexOf("=== Blockgame+ Session ==="));
        assertTrue(out.contains("Time played: ") && out.contains("Coins earned: +30") && out.contains("Fish caught: 1")
                && out.contains("Chests opened: 0"), out);
        // Fishing (20) comes before Mining (12) because the list is sorted largest first.
        assertTrue(out.contains("XP gained:\n[chat]   • Fishing +20\n[chat]   • Mining +12\n"), out);
    }
}
