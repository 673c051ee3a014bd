/*
 * Runs the started client without servers and types chat and commands through the host, then
 * checks what the connection sent. The tests cover emote expansion in outgoing chat, /bgplus
 * channel switching through townychat commands, and the channel widget that is read from the
 * action bar, tints the chat input and swaps channel on click. They share one client and config,
 * and the emote test puts back the flag it changes.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import host.ClientHost;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_408;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Text emotes in sent chat; chat channels switched by command, shown as a widget, tinting and swapping. */
class ChatSendTest {

    private static ClientHost host;
    private static class_310 mc;

    @BeforeAll
    static void start() {
        // null starts no servers; these tests only look at what the client sends and draws.
        host = TestGame.started(null);
        mc = class_310.method_1551();
    }

    /**
     * Returns the newest entry; an empty list throws an out-of-bounds error.
     */
    private static String last(List<String> sent) {
        return sent.get(sent.size() - 1);
    }

    @Test
    void shrugExpandsOnlyWhenEnabled() {
        host.run("/bgplus emotes text");
        assertTrue(TestGame.printed().contains("[chat] [Blockgame+] Text emotes: :shrug:"), TestGame.printed());
        host.run("I give up :shrug:");
        assertEquals("I give up ¯\\_(ツ)_/¯", last(mc.method_1562().sentChatMessages()));
        // With emotes off, the token is sent exactly as typed.
        ModConfig.get().chatEmotesEnabled = false;
        host.run("I give up :shrug:");
        assertEquals("I give up :shrug:", last(mc.method_1562().sentChatMessages()));
        ModConfig.get().chatEmotesEnabled = true;
    }

    @Test
    void channelCommandSwitches() {
        host.run("/bgplus channel tc");
        assertEquals("townychat:tc", last(mc.method_1562().sentCommands()));
        // With no argument the command reports the current channel instead of switching.
        host.run("/bgplus channel");
        assertTrue(TestGame.printed().contains("[chat] [Blockgame+] You're in tc."), TestGame.printed());
        // "off" sends the command for channel g, which is normal chat.
        host.run("/bgplus channel off");
        assertEquals("townychat:g", last(mc.method_1562().sentCommands()));
        host.run("/bgplus channel");
        assertTrue(TestGame.printed().contains("Normal chat. Switch with /bgplus channel <name>. Channels: g, lc, tc, nc, pc"));
        // An unknown name prints an error and sends nothing, so the command count must not change.
        int sent = mc.method_1562().sentCommands().size();
        host.run("/bgplus channel zz");
        assertTrue(TestGame.printed().contains("[chat] [Blockgame+] Unknown channel zz."));
        assertEquals(sent, mc.method_1562().sentCommands().size());
    }

    @Test
    void channelWidgetTintAndClickSwap() throws Exception {
        ModConfig cfg = ModConfig.get();
        cfg.chatChannelEnabled = true;
        cfg.chatChannelClickSwap = true;
        // Starting in normal chat means a click on the widget moves to the next channel, lc.
        host.run("/bgplus channel off");
        // The action-bar line as the game shows it: ActionBarMixin's handler, then the overlay.
        TestGame.overlay("❤ 20/20 | ✉ Town");
        host.run("tick 1");
        assertTrue(TestGame.printed().matches("(?s).*\\[hud] .*✉ Town.*"), TestGame.printed());

        // Opens the chat screen with empty text, as pressing the chat key would.
        mc.method_1507(new class_408("")); // the chat key
        host.run("type hi");
        // Takes the first drawn "hi" and its colour; orElseThrow fails the test if the input was
        // never drawn.
        int color = TestGame.drawn().stream().filter(t -> t.text().equals("hi")).findFirst().orElseThrow().color();
        assertEquals(0xFF55AAFF, color, "town=55AAFF");

        int[] b = ChatChannelManager.getWidgetBounds(mc, cfg);
        // b[0] and b[1] are the widget's left and top, so clicking 2 px inside lands on it.
        host.run("click " + (b[0] + 2) + " " + (b[1] + 2));
        assertEquals("townychat:lc", last(mc.method_1562().sentCommands()), "normal chat -> next channel");
    }
}
