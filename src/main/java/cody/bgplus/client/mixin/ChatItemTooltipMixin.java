package cody.bgplus.client.mixin;

import cody.bgplus.client.tooltips.ItemTooltips;
import cody.bgplus.client.tooltips.TooltipCompare;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a side panel (item compare or item tooltip panel) next to the tooltip
 * of an item hovered in chat.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_332.class)
public abstract class ChatItemTooltipMixin {

    /**
     * Runs after the vanilla hover tooltip has been drawn, so the side panel is drawn on top and
     * beside it; the whole body is wrapped so any failure leaves the vanilla tooltip untouched.
     */
    @Inject(method = "method_51441", at = @At("TAIL"))
    private void bgplus$chatItemSidePanel(class_327 font, class_2583 style, int x, int y, CallbackInfo ci) {
        try {
            if (style == null) return;
            class_2568 hover = style.method_10969();
            if (hover == null) return;
            // Only item hover events carry a stack; other hover kinds yield null here and end the
            // hook.
            class_2568.class_5249 info = hover.method_10891(class_2568.class_5247.field_24343);
            if (info == null) return;
            class_1799 stack = info.method_27683();
            if (stack == null || stack.method_7960()) return;

            List<class_2561> panel = TooltipCompare.buildPanel(stack);
            // A compare panel takes precedence; the plain item panel is only a fallback when no
            // compare panel exists.
            if (panel == null) panel = ItemTooltips.buildPanel(stack);
            if (panel == null || panel.isEmpty()) return;

            class_332 g = (class_332) (Object) this;
            // Re-derive the vanilla tooltip box width to place the panel
            // immediately right of the main tooltip.
            int mainW = 0;
            for (class_2561 c : class_437.method_25408(class_310.method_1551(), stack)) {
                mainW = Math.max(mainW, font.method_27525(c));
            }
            int panelW = 0;
            for (class_2561 c : panel) panelW = Math.max(panelW, font.method_27525(c));

            // Example: x=100, mainW=80 gives panelX=200, with 8 pixels of gap after the main box.
            int panelX = x + 12 + mainW + 8;          // x+12 = vanilla tooltip offset
            int sw = g.method_51421();
            // Flips only when the right side overflows and the left side still fits; otherwise it
            // stays right even if clipped.
            if (panelX + 12 + panelW + 8 > sw && x - 24 - panelW >= 0) {
                panelX = x - 24 - panelW - 8;         // flip to the left if no room
            }
            g.method_51434(font, panel, panelX, y);
        } catch (Throwable ignored) {
            // never disturb the chat-hover tooltip
        }
    }
}
