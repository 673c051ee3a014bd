package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.media.ChatGifs;
import cody.bgplus.client.media.EmoteRender;
import cody.bgplus.client.media.GifInline;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_5481;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Inline GIF mode: redirects the text-draw call inside the chat renderer so the line's
 * own text is followed by the animated GIF and any image emotes.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public class ChatGifInlineMixin {

    @Redirect(method = "method_1805", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/class_332;method_35720(Lnet/minecraft/class_327;Lnet/minecraft/class_5481;III)I"))
    private int bgplus$inlineGif(class_332 g, class_327 font, class_5481 text, int x, int y, int color) {
        // The vanilla draw always runs first and its result is returned unchanged, so extras can
        // never change the text or its width.
        int r = g.method_35720(font, text, x, y, color);
        // Any failure while drawing extras is swallowed, so one bad line cannot break the chat
        // render.
        try {
            if (ServerGuard.isAllowed()) {
                ModConfig cfg = ModConfig.get();
                if (cfg.chatGifEnabled && cfg.chatGifInline) {
                    // Null when the line holds no GIF token.
                    String token = ChatGifs.tokenIdInLine(text);
                    if (token != null) GifInline.draw(g, x, y, token, cfg);
                }
                // image emotes: draw over the emote tokens in this line
                if (cfg.imageEmotesEnabled) EmoteRender.drawLine(g, font, text, x, y);
            }
        } catch (Exception ignored) {}
        return r;
    }
}
