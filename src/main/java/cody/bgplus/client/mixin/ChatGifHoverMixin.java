/*
 * Draws a GIF preview at the mouse after the chat has rendered, but only while chat is focused,
 * ServerGuard allows it and GIFs are enabled in hover rather than inline mode. The style under the
 * cursor supplies an insertion string, ChatGifs turns it into a token id, and GifPreview.draw
 * renders that token.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.media.ChatGifs;
import cody.bgplus.client.media.GifPreview;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2583;
import net.minecraft.class_332;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_338.class)
public class ChatGifHoverMixin {

    @Inject(method = "method_1805", at = @At("TAIL"))
    private void bgplus$gifHover(class_332 g, int tickCount, int mouseX, int mouseY, boolean focused, CallbackInfo ci) {
        if (!focused || !ServerGuard.isAllowed()) return;
        ModConfig cfg = ModConfig.get();
        if (!cfg.chatGifEnabled || cfg.chatGifInline) return;   // inline mode shows the GIF itself

        class_338 self = (class_338) (Object) this;
        class_2583 style = self.method_1816(mouseX, mouseY);
        // Nothing under the cursor, or an insertion that yields no token id, ends the hook without
        // drawing.
        if (style == null) return;
        String tokenId = ChatGifs.tokenIdFromInsertion(style.method_10955());
        if (tokenId == null) return;

        GifPreview.draw(g, mouseX, mouseY, tokenId, cfg);
    }
}
