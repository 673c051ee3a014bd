package cody.bgplus.client.dialogue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/**
 * A flat, Minecraft-style animated puppet.
 *
 * <p>The character is drawn piece-by-piece (head, body, arms, legs) from the
 * standard 64×64 skin atlas, each piece taken from its own UV region; the
 * arms and head are rotated about their joint pivots as screen-space
 * transforms each frame.
 */
@Environment(EnvType.CLIENT)
public final class DialoguePuppet {
    // Skin atlas size in pixels.
    private static final int T = 64;

    private final class_2960 skin;
    /**
     * Drives armW below: 3 model pixels for slim, 4 otherwise.
     */
    private final boolean slim;          // 3px-wide arms (Alex model)

    public DialoguePuppet(class_2960 skinTexture, boolean slim) {
        this.skin = skinTexture;
        this.slim = slim;
    }

    /**
     * Draws the puppet with its feet at ({@code centerX}, {@code feetY}).
     * {@code px} is the screen size of one model pixel so it scales with the
     * GUI. The character stands 32 model pixels tall.
     */
    public void render(class_332 g, int centerX, int feetY, int px, Emotion emo, long timeMs, boolean talking) {
        double t = timeMs / 1000.0;

        // ---- animate by emotion via per-limb rotations + a body offset ----
        int armW = slim ? 3 : 4;
        // Idle bob of up to 0.4 model pixels, scaled by px, e.g. ±1.2 screen px at px = 3.
        float bob = (float) Math.sin(t * 2.2) * 0.4f * px;
        // Sway is in degrees and shares the bob's phase, so arm swing peaks as the body rises.
        float sway = (float) Math.sin(t * 2.2) * 4.0f;
        float ox = 0f;
        float oy = bob;

        float armSwing, headNod;
        switch (emo) {
            case HAPPY: {                       // buoyant bounce, arms up
                // abs keeps the bounce upward only (negative y is up on screen), up to 0.7 model
                // pixels.
                oy -= (float) Math.abs(Math.sin(t * 4.0)) * 0.7f * px;
                armSwing = 15.0f + (float) Math.sin(t * 4.0) * 3.0f;
                headNod = (float) Math.sin(t * 4.0) * 3.0f;
                break;
            }
            case SAD: {                         // slouch down, arms at sides, head droop
                oy += 1.4f * px;
                armSwing = 2.0f;
                headNod = 16.0f;
                break;
            }
            case ANGRY: {                       // tense horizontal shake
                ox += (float) Math.sin(t * 34.0) * 1.1f * px;
                armSwing = 12.0f;
                headNod = -8.0f;
                break;
            }
            case SURPRISED: {                   // startled leap, arms throw up
                // max with 0 makes the leap happen half the cycle and rest the other half.
                oy -= (float) Math.max(0.0, Math.sin(t * 6.0)) * 2.0f * px;
                armSwing = 30.0f;
                headNod = -10.0f;
                break;
            }
            default: {                          // relaxed idle
                armSwing = 4.0f + sway;
                headNod = (float) Math.sin(t * 1.7) * 2.0f;
                break;
            }
        }

        // When talking, only the head bobs and tilts — the body and limbs
        // stay where the emotion put them.
        float tickY = talking ? (float) Math.abs(Math.sin(t * 16.0)) * 1.1f * px : 0f;
        float tickTilt = talking ? (float) Math.sin(t * 16.0) * 3.0f : 0f;

        // Figure laid out top-down: 8px head, 12px body, 12px legs.
        int bodyLeft = centerX - 4 * px;
        // 32 model pixels tall: 8 head + 12 body + 12 legs, e.g. feetY 200 at px 2 gives topY 136.
        int topY = feetY - 32 * px;
        int shoulderY = topY + 8 * px;
        int legY0 = topY + 20 * px;

        class_4587 pose = g.method_51448();
        pose.method_22903();
        // This translation wraps every piece, so the emotion offset moves the whole figure
        // including the head.
        pose.method_46416(ox, oy, 0.0f);

        // Legs (no rotation — they stay planted).
        piece(g, bodyLeft, legY0, 4 * px, 12 * px, 4, 20, 4, 12);
        piece(g, bodyLeft, legY0, 4 * px, 12 * px, 4, 36, 4, 12);
        piece(g, bodyLeft + 4 * px, legY0, 4 * px, 12 * px, 20, 52, 4, 12);
        piece(g, bodyLeft + 4 * px, legY0, 4 * px, 12 * px, 4, 52, 4, 12);

        // Arms rotate about their shoulder; the left arm mirrors the right.
        int rAxX = bodyLeft - armW * px;
        rotAround(g, rAxX, shoulderY, armW * px, 12 * px, 44, 20, armW, 12, bodyLeft, shoulderY, armSwing);
        rotAround(g, rAxX, shoulderY, armW * px, 12 * px, 44, 36, armW, 12, bodyLeft, shoulderY, armSwing); // sleeve
        int lAxX = bodyLeft + 8 * px;
        // The pivot is the arm's own left edge, which touches the body, and the angle is negated
        // to mirror the right arm.
        rotAround(g, lAxX, shoulderY, armW * px, 12 * px, 36, 52, armW, 12, lAxX, shoulderY, -armSwing);
        rotAround(g, lAxX, shoulderY, armW * px, 12 * px, 52, 52, armW, 12, lAxX, shoulderY, -armSwing); // sleeve

        // Torso body + overlay.
        piece(g, bodyLeft, shoulderY, 8 * px, 12 * px, 20, 20, 8, 12);
        piece(g, bodyLeft, shoulderY, 8 * px, 12 * px, 20, 36, 8, 12);

        // Head (+ hat overlay), nodding about the neck.
        pose.method_22903();
        pose.method_46416(0.0f, -tickY, 0.0f);
        // Pivot is the neck point, centre of the body top, so the head tilts about where it joins
        // the torso.
        rotateAround(pose, centerX, shoulderY, headNod + tickTilt);
        piece(g, bodyLeft, topY, 8 * px, 8 * px, 8, 8, 8, 8);
        piece(g, bodyLeft, topY, 8 * px, 8 * px, 40, 8, 8, 8);
        pose.method_22909();

        // Matches the push before the body offset; push and pop must stay balanced.
        pose.method_22909();
    }

    /** A {@code w}×{@code h} screen rect showing the skin atlas region
     *  {@code (u,v)}–{@code (u+rw,v+rh)}. */
    private void piece(class_332 g, int x, int y, int w, int h, int u, int v, int rw, int rh) {
        // The region rw×rh is stretched to w×h against the 64×64 atlas; an odd-sized skin maps
        // wrongly.
        g.method_25302(class_1921::method_62277, skin, x, y, u, v, w, h, rw, rh, T, T);
    }

    /**
     * Draws a part rotated by {@code deg} about the screen point
     * ({@code pivotX},{@code pivotY}). The part occupies
     * {@code (x,y,w,h)} in screen px from atlas region {@code (u,v,rw,rh)}.
     */
    private void rotAround(class_332 g, int x, int y, int w, int h, int u, int v, int rw, int rh,
                           int pivotX, int pivotY, float deg) {
        class_4587 pose = g.method_51448();
        pose.method_22903();
        rotateAround(pose, pivotX, pivotY, deg);
        piece(g, x, y, w, h, u, v, rw, rh);
        pose.method_22909();
    }

    /** Rotates the matrix stack by {@code deg} degrees about the screen point ({@code px},{@code py}). */
    private static void rotateAround(class_4587 pose, int px, int py, float deg) {
        // Translate to the pivot, rotate about z, translate back: in that order the point stays
        // fixed while everything turns around it.
        pose.method_46416(px, py, 0.0f);
        pose.method_22907(class_7833.field_40718.rotationDegrees(deg));
        pose.method_46416(-px, -py, 0.0f);
    }
}
