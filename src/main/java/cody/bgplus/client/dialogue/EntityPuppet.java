package cody.bgplus.client.dialogue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_490;

/**
 * Any living entity rendered as the dialogue speaker through vanilla's
 * inventory entity renderer, with a slow look sway, a bob while talking,
 * and its nametag hidden.
 */
@Environment(EnvType.CLIENT)
public final class EntityPuppet implements Puppet {

    private final class_1309 entity;

    public EntityPuppet(class_1309 entity) {
        this.entity = entity;
    }

    @Override
    public void render(class_332 g, int cx, int originY, float scale,
                       String emotion, long elapsedMs, boolean talking) {
        // A removed entity is skipped without drawing anything.
        if (entity == null || entity.method_31481()) return;
        float t = elapsedMs / 1000f;
        // Sideways look sway of ±11 px, about one cycle every 9 s.
        float swing = (float) Math.sin(t * 0.7) * 11f;
        float bob = talking ? (float) Math.sin(t * 14f) * 6f : 0f;
        // Entity render size, never below 10.
        int es = Math.max(10, (int) (scale * 0.95f));
        // Half the width and height of the scissor box around (cx, originY), 1.8 times the scale.
        int half = (int) (scale * 1.8f);
        float mx = cx + swing;
        float my = originY + 20 + bob;
        // No floating nametag on an authored speaker.
        class_2561 savedName = entity.method_5797();
        boolean savedVisible = entity.method_5807();
        // The name and its visibility are cleared and put back only when there is something to
        // hide.
        boolean restore = savedName != null || savedVisible;
        if (restore) {
            entity.method_5665(null);
            entity.method_5880(false);
        }
        try {
            class_490.method_2486(
                    g, cx - half, originY - half, cx + half, originY + half, es, 0.0625f, mx, my, entity);
        } finally {
            if (restore) {
                entity.method_5665(savedName);
                entity.method_5880(savedVisible);
            }
        }
    }
}
