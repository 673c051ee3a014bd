package cody.bgplus.client.features;

import cody.bgplus.client.community.BridgeRelayClient;
import cody.bgplus.client.config.ModConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.class_2561;

/**
 * Discord chat bridge, game side: keeps the bridge socket up and forwards the
 * public chat lines this client sees. General chat always, the {@code [LC]}
 * local channel when chatBridgeLocal is on; other channels (town, nation,
 * party) stay in game. Every member forwards, the relay de-duplicates.
 */
@Environment(EnvType.CLIENT)
public class ChatBridgeFeature {

    /**
     * "[LC] [Rank] Name: text" or "[Rank] Name: text": an optional two-letter channel tag, any
     * rank tags, then the speaker. The server's line format is not in the tree; this is inferred.
     */
    private static final Pattern LINE = Pattern.compile(
            "^(?:\\[([A-Z]C)\\]\\s*)?(?:\\[[^\\]]*\\]\\s*)*([A-Za-z0-9_]{3,16})\\s*[:»]\\s+(.+)$");

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ModConfig cfg = ModConfig.get();
            // This is called every tick with the current token and name, whatever their state.
            BridgeRelayClient.update(cfg.communityToken, cfg.communityUsername);
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            // Overlay (action bar) lines are never forwarded.
            if (!overlay) forward(message);
        });
        ClientReceiveMessageEvents.CHAT.register((message, signed, sender, params, at) -> forward(message));
    }

    private static void forward(class_2561 message) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.chatBridgeEnabled) return;
        // Each "§" plus the following character is removed first, so colored names still match the
        // pattern.
        String text = message.getString().replaceAll("§.", "").trim();
        // Lines from Discord are already on the other side.
        if (text.startsWith("[Discord]")) return;
        Matcher m = LINE.matcher(text);
        if (!m.matches()) return;
        String chan = m.group(1);
        // Untagged lines always go through. Tagged lines go through only for LC, and only with
        // chatBridgeLocal on. Example: "[TC] ..." is dropped.
        if (chan != null && !(chan.equals("LC") && cfg.chatBridgeLocal)) return;
        // The channel is null for general chat.
        BridgeRelayClient.sendGameChat(m.group(2), m.group(3), chan);
    }
}
