package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

/**
 * Text emotes: ":name:" in chat you send becomes its text, e.g. ":shrug:" -> "¯\_(ツ)_/¯".
 */
@Environment(EnvType.CLIENT)
public class ChatEmotesFeature {

    /**
     * Insertion order fixes both the replacement order and the order of names().
     */
    private static final Map<String, String> EMOTES = new LinkedHashMap<>();
    static {
        EMOTES.put("shrug", "¯\\_(ツ)_/¯");
    }

    public void register() {
        ClientSendMessageEvents.MODIFY_CHAT.register(message -> {
            // When disabled or not allowed, the message goes out unchanged.
            if (!ModConfig.get().chatEmotesEnabled || !ServerGuard.isAllowed()) return message;
            for (Map.Entry<String, String> e : EMOTES.entrySet()) {
                // The replacement is literal and covers every occurrence.
                message = message.replace(":" + e.getKey() + ":", e.getValue());
            }
            return message;
        });
    }

    /** The emote names, in table order, for /bgplus emotes text. */
    public static Iterable<String> names() {
        return EMOTES.keySet();
    }
}
