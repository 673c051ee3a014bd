package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.media.ChatGifs;
import cody.bgplus.client.media.ImageEmotes;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Rewrites inbound chat before it's added: expands GIF shortcodes and image-emote tokens
 * in one pass.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public class ChatGifTokenizeMixin {

    /**
     * Index 1 is the incoming message argument; the value returned here replaces it before the
     * line is stored.
     */
    @ModifyVariable(method = "method_44811", at = @At("HEAD"), argsOnly = true, index = 1)
    private class_2561 bgplus$tokenizeGifs(class_2561 message) {
        if (message == null || !ServerGuard.isAllowed()) return message;
        ModConfig cfg = ModConfig.get();

        // A null URL counts as empty, which turns GIF expansion off.
        String base = cfg.mapServerUrl == null ? "" : cfg.mapServerUrl.trim();
        boolean token = cfg.communityToken != null && !cfg.communityToken.isBlank();
        // GIF tokenization still needs its own settings; emotes only need their toggle + cache
        boolean doGifs = cfg.chatGifEnabled && cfg.chatGifFromBridge && token && !base.isEmpty();
        // Emotes are skipped while the emote cache is empty, since there would be nothing to swap
        // in.
        boolean doEmotes = cfg.imageEmotesEnabled && !ImageEmotes.isEmpty();
        if (!doGifs && !doEmotes) return message;

        try {
            // The token is passed only once it is known to be non-blank; otherwise an empty string
            // is passed.
            return ChatGifs.tokenize(message, base, token ? cfg.communityToken.trim() : "", doGifs, doEmotes);
        } catch (Exception e) {
            return message;   // on failure keep the original line
        }
    }
}
