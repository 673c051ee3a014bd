package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_437;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Text emotes in sent chat; chat channels switched by command, shown as a widget, tinting and swapping. */
class ChatSendTest {

    @BeforeAll
    static void register() {
        TestGame.client();
        new ChatEmotesFeature().register();
        ChatChannelManager.init();
    }

    private static String last(List<String> sent) {
        return sent.get(sent.size() - 1);
    }

    @Test
    void shrugExpandsOnlyWhenEnabled() {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        cfg.chatEmotesEnabled = true;
        mc.method_1562().method_45729("I give up :shrug:");
        assertEquals("I give up ¯\\_(ツ)_/¯", last(mc.method_1562().sentChatMessages()));
        cfg.chatEmotesEnabled = false;
        mc.method_1562().method_45729("I give up :shrug:");
        assertEquals("I give up :shrug:", last(mc.method_1562().sentChatMessages()));
        cfg.chatEmotesEnabled = true;
    }

    @Test
    void channelSwitchSendsItsCommand() {
        class_310 mc = TestGame.client();
        assertTrue(ChatChannelManager.setActive("tc").startsWith("§a"));
        assertEquals("townychat:tc", last(mc.method_1562().sentCommands()));
        assertTrue(ChatChannelManager.active().label.contains("tc"));

        ChatChannelManager.setActive("off");
        assertEquals("townychat:g", last(mc.method_1562().sentCommands()));
        assertNull(ChatChannelManager.active());

        int sent = mc.method_1562().sentCommands().size();
        assertTrue(ChatChannelManager.setActive("zz").startsWith("§c[Blockgame+] Unknown channel"));
        assertEquals(sent, mc.method_1562().sentCommands().size());
    }

    @Test
    void channelWidgetTintAndClickSwap() {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        cfg.chatChannelEnabled = true;
        cfg.chatChannelClickSwap = true;
        ActionBarTracker.lastText = "❤ 20/20 | ✉ Town";
        ChatChannelManager.setActive("off");
        try {
            class_332 hud = new class_332(mc);
            mc.field_1705.method_1753(hud, mc.method_61966());
            assertTrue(hud.drawnTexts().stream().anyMatch(t -> t.text().equals("✉ Town")), hud.drawnTexts().toString());

            mc.method_1507(new class_408("hi"));
            class_437 chat = mc.field_1755;
            class_332 g = new class_332(mc);
            chat.method_25394(g, 0, 0, 0f);
            int color = g.drawnTexts().stream().filter(t -> t.text().equals("hi")).findFirst().orElseThrow().color();
            assertEquals(0xFF55AAFF, color, "town=55AAFF");

            int[] b = ChatChannelManager.getWidgetBounds(mc, cfg);
            chat.method_25402(b[0] + 2, b[1] + 2, 0);
            assertEquals("townychat:lc", last(mc.method_1562().sentCommands()), "normal chat -> next channel");
        } finally {
            mc.method_1507(null);
            cfg.chatChannelEnabled = false;
            cfg.chatChannelClickSwap = false;
            ActionBarTracker.lastText = "";
        }
    }
}
