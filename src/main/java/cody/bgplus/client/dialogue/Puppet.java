package cody.bgplus.client.dialogue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

/**
 * A renderable, animatable subject that can be drawn at a screen position with a given emote and time.
 */
@Environment(EnvType.CLIENT)
public interface Puppet {
    /**
     * timeMs drives animation time; flip mirrors the drawing.
     */
    void render(class_332 ctx, int x, int y, float scale, String emote, long timeMs, boolean flip);
}
