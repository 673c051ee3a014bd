/*
 * Draws a dialogue speaker as a posable player model and reports where its joints land on screen.
 * For each frame, render picks the pose source, writes that pose into the one shared model and
 * hands off to drawModel. Every public method overwrites that model's joint angles before using
 * them, so the model keeps whichever pose was applied last. jointScreenPos rebuilds drawModel's
 * transform by hand, so the two must change together.
 */
package cody.bgplus.client.dialogue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_308;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * The full-3D speaker backend: a skin worn by a bendable player model with
 * separately posed upper and lower limbs.
 *
 * <p>A pose comes from an authored animation clip, a saved pose, or the
 * built-in emotion pose, in that order.
 */
@Environment(EnvType.CLIENT)
public final class DialoguePuppet3D implements Puppet {

    /**
     * The ten joint names that applyPose, snapshot and chainFor match on.
     */
    public static final String[] JOINTS = {"head", "body", "rightArm", "rightForearm",
            "leftArm", "leftForearm", "rightLeg", "rightShin", "leftLeg", "leftShin"};

    /**
     * The one light value passed to every model.render call.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;

    private final class_2960 skin;
    private final BendyPlayerModel model;

    /**
     * slim chooses the model variant; the skin identifier is only stored here and bound when
     * drawing.
     */
    public DialoguePuppet3D(class_2960 skin, boolean slim) {
        this.skin = skin;
        this.model = new BendyPlayerModel(slim);
    }

    @Override
    public void render(class_332 g, int cx, int originY, float scale,
                       String emotion, long elapsedMs, boolean talking) {
        // Milliseconds become seconds; every sine phase below is in seconds.
        float time = elapsedMs / 1000f;
        float bodyYaw;
        Emotion emo = Emotion.from(emotion);
        // The raw string is tried first, so a clip stored under a custom name wins. Emotion.from
        // would fold such a name into NEUTRAL.
        DialogueAnimation anim = DialogueAnimations.get(emotion);
        if (anim == null) anim = DialogueAnimations.get(emo);
        // Without a usable clip, a saved pose is used; failing that, the
        // built-in emotion pose.
        DialoguePose saved = DialoguePoses.get(emo);
        // A clip with no keyframes counts as missing and falls through to the saved pose.
        if (anim != null && !anim.keyframes.isEmpty()) {
            DialoguePose sampled = anim.sample(time);
            applyPose(sampled);
            bodyYaw = sampled.bodyYaw;
            // The talking nod is added on top of the clip's head pitch, with a 0.06 rad amplitude
            // and a period of 2π/16 ≈ 0.39 s. The built-in branch adds the same nod inside
            // hardcodedPose.
            if (talking) model.head.field_3654 += (float) Math.sin(time * 16f) * 0.06f;
        } else if (saved != null) {
            applyPose(saved);
            bodyYaw = saved.bodyYaw;
            if (talking) model.head.field_3654 += (float) Math.sin(time * 16f) * 0.06f;
        } else {
            // hardcodedPose writes the joints itself and returns the yaw, so no applyPose call is
            // needed.
            bodyYaw = hardcodedPose(emo, time, talking);
        }
        // View yaw and pitch are zero here; only renderWithPose lets a caller turn the model.
        drawModel(g, cx, originY, scale, bodyYaw, 0f, 0f);
    }

    /** Render with an explicit pose and view angle. */
    public void renderWithPose(class_332 g, int cx, int originY, float scale,
                               DialoguePose pose, float yaw, float pitch) {
        // The model keeps this pose after drawing.
        applyPose(pose);
        drawModel(g, cx, originY, scale, pose.bodyYaw, yaw, pitch);
    }

    /** The stock clip for an emotion. */
    public DialogueAnimation defaultAnimation(Emotion emo) {
        // Neutral gets the moving breathing clip; every other emotion gets a clip built from its
        // static snapshot.
        if (emo == Emotion.NEUTRAL) return DialogueAnimation.breathing();
        // Other emotions start from the built-in static pose.
        return DialogueAnimation.ofPose(snapshot(emo));
    }

    /** Capture the built-in emotion pose as an editor pose. */
    public DialoguePose snapshot(Emotion emo) {
        DialoguePose pose = new DialoguePose();
        // At time 0 every sine term is zero, so ANGRY's shake, HAPPY's head bob and neutral
        // breathing are all captured at rest. Passing false keeps the talking nod out. This call
        // also overwrites the shared model's pose.
        pose.bodyYaw = hardcodedPose(emo, 0f, false);
        read(pose, "head", model.head);
        read(pose, "body", model.body);
        read(pose, "rightArm", model.rightArm);
        read(pose, "rightForearm", model.rightForearm);
        read(pose, "leftArm", model.leftArm);
        read(pose, "leftForearm", model.leftForearm);
        read(pose, "rightLeg", model.rightLeg);
        read(pose, "rightShin", model.rightShin);
        read(pose, "leftLeg", model.leftLeg);
        read(pose, "leftShin", model.leftShin);
        return pose;
    }

    private void drawModel(class_332 g, int cx, int originY, float scale,
                           float bodyYaw, float yaw, float pitch) {
        // Drawn directly at (cx, originY), sized entirely by `scale`.
        class_4587 stack = g.method_51448();
        stack.method_22903();
        // The fixed depth of 50 is repeated in jointScreenPos.
        stack.method_46416(cx, originY, 50.0F);
        // Only the z factor is negated; jointScreenPos applies the same scale.
        stack.method_22905(scale, scale, -scale);
        // Body yaw and view yaw add, in degrees. THINKING's 45 plus a view yaw of -45 shows the
        // model front-on.
        stack.method_22907(class_7833.field_40716.rotationDegrees(bodyYaw + yaw));
        // A constant 5° tilt sits under any caller pitch, and a pitch of -5 cancels it.
        stack.method_22907(class_7833.field_40714.rotationDegrees(5f + pitch));

        class_308.method_34742();
        class_4597.class_4598 buffers = class_310.method_1551().method_22940().method_23000();
        model.render(stack, buffers.getBuffer(class_1921.method_23580(skin)),
                FULL_BRIGHT, class_4608.field_21444);
        buffers.method_22993();
        class_308.method_24211();
        stack.method_22909();
    }

    /**
     * Where the rig part containing {@code joint} projects on screen for a
     * given pose and placement — [screenX, screenY]. Replicates drawModel's
     * transform stack (translate, scale, yaw, pitch) then the part chain to
     * the joint's local centre.
     */
    public float[] jointScreenPos(String joint, DialoguePose pose, float cx, float originY,
                                  float scale, float yaw, float pitch) {
        // Applying the pose first makes the part angles read below match it; the shared model
        // keeps this pose afterwards.
        applyPose(pose);
        Matrix4f m = new Matrix4f();
        // Same order and constants as drawModel: translate, scale with z negated, yaw, then the 5°
        // tilt plus pitch.
        m.translate(cx, originY, 50);
        m.scale(scale, scale, -scale);
        m.rotate(class_7833.field_40716.rotationDegrees(pose.bodyYaw + yaw));
        m.rotate(class_7833.field_40714.rotationDegrees(5f + pitch));
        for (class_630 part : chainFor(joint)) {
            // Part offsets are in pixels, and dividing by 16 puts them in the units the scale
            // above expects.
            m.translate(part.field_3657 / 16f, part.field_3656 / 16f, part.field_3655 / 16f);
            // Each part rotates about Z, then Y, then X. A zero angle is skipped, which changes
            // nothing because that rotation would be the identity.
            if (part.field_3674 != 0f) m.rotate(class_7833.field_40718.rotation(part.field_3674));
            if (part.field_3675 != 0f) m.rotate(class_7833.field_40716.rotation(part.field_3675));
            if (part.field_3654 != 0f) m.rotate(class_7833.field_40714.rotation(part.field_3654));
        }
        // Example: with scale 40, bodyYaw and yaw 0, pitch -5 and a body part with zero offset and
        // rotation, the body centre (0,6,0)/16 is 0.375 units, scaled to 15. The result is (cx,
        // originY + 15).
        float[] c = localCenter(joint);
        m.translate(c[0] / 16f, c[1] / 16f, c[2] / 16f);
        Vector4f v = new Vector4f(0f, 0f, 0f, 1f);
        m.transform(v);
        // Depth is dropped; only the screen x and y are returned.
        return new float[] {v.x, v.y};
    }

    /**
     * Each chain starts at body, so every limb is placed relative to the torso, and a forearm or
     * shin also inherits its upper limb's rotation. An unknown name gives an empty chain, which
     * leaves only the root transform plus the default centre.
     */
    private class_630[] chainFor(String joint) {
        return switch (joint) {
            case "body" -> new class_630[] {model.body};
            case "head" -> new class_630[] {model.body, model.head};
            case "rightArm" -> new class_630[] {model.body, model.rightArm};
            case "rightForearm" -> new class_630[] {model.body, model.rightArm, model.rightForearm};
            case "leftArm" -> new class_630[] {model.body, model.leftArm};
            case "leftForearm" -> new class_630[] {model.body, model.leftArm, model.leftForearm};
            case "rightLeg" -> new class_630[] {model.body, model.rightLeg};
            case "rightShin" -> new class_630[] {model.body, model.rightLeg, model.rightShin};
            case "leftLeg" -> new class_630[] {model.body, model.leftLeg};
            case "leftShin" -> new class_630[] {model.body, model.leftLeg, model.leftShin};
            default -> new class_630[0];
        };
    }

    /** A joint's local centre, pixel coords matching BendyPlayerModel's cubes. */
    private static float[] localCenter(String joint) {
        // Legs, shins and unknown names all take the default {0,3,0} centre.
        return switch (joint) {
            case "head" -> new float[] {0f, -4f, 0f};
            case "body" -> new float[] {0f, 6f, 0f};
            // Arms centre at x=∓1.
            case "rightArm" -> new float[] {-1f, 2f, 0f};
            case "rightForearm" -> new float[] {-1f, 3f, 0f};
            case "leftArm" -> new float[] {1f, 2f, 0f};
            case "leftForearm" -> new float[] {1f, 3f, 0f};
            default -> new float[] {0f, 3f, 0f};
        };
    }

    /**
     * All ten joints are written, so no angle from a previous pose survives.
     */
    private void applyPose(DialoguePose pose) {
        set(model.head, pose.j("head"));
        set(model.body, pose.j("body"));
        set(model.rightArm, pose.j("rightArm"));
        set(model.rightForearm, pose.j("rightForearm"));
        set(model.leftArm, pose.j("leftArm"));
        set(model.leftForearm, pose.j("leftForearm"));
        set(model.rightLeg, pose.j("rightLeg"));
        set(model.rightShin, pose.j("rightShin"));
        set(model.leftLeg, pose.j("leftLeg"));
        set(model.leftShin, pose.j("leftShin"));
    }

    /** Euler triple is {xRot, yRot, zRot}, radians. */
    private static void set(class_630 part, float[] e) {
        // e must have at least three entries.
        part.field_3654 = e[0];
        part.field_3675 = e[1];
        part.field_3674 = e[2];
    }

    private static void read(DialoguePose pose, String name, class_630 part) {
        // Copies into a new array, so later changes to the model don't alter the stored pose.
        pose.joints.put(name, new float[] {part.field_3654, part.field_3675, part.field_3674});
    }

    private static void zero(class_630 part) {
        part.field_3654 = 0f;
        part.field_3675 = 0f;
        part.field_3674 = 0f;
    }

    /**
     * The built-in emotion pose: arms slightly out by default, each emotion
     * bends them its way. Returns the whole-body yaw. Also the snapshot seed.
     */
    private float hardcodedPose(Emotion emo, float time, boolean talking) {
        // Every joint is reset first so angles from a clip or saved pose applied earlier don't
        // leak into the built-in pose.
        zero(model.head);
        zero(model.body);
        zero(model.rightArm);
        // The default arm spread uses opposite z signs, which mirror the two arms outward by 0.08
        // rad.
        model.rightArm.field_3674 = 0.08f;
        zero(model.rightForearm);
        zero(model.leftArm);
        model.leftArm.field_3674 = -0.08f;
        zero(model.leftForearm);
        zero(model.rightLeg);
        zero(model.rightShin);
        zero(model.leftLeg);
        zero(model.leftShin);

        // headY stays 0 in every case. bodyYaw is in degrees because drawModel passes it to
        // rotationDegrees.
        float headX = 0f, headY = 0f, bodyYaw = 0f;
        switch (emo) {
            case HAPPY -> {
                // Head nod of ±0.06 rad with a period of 2π/4 ≈ 1.57 s.
                headX = (float) Math.sin(time * 4f) * 0.06f;
                model.rightArm.field_3674 = 0.28f;
                model.leftArm.field_3674 = -0.28f;
            }
            case SAD -> {
                headX = 0.42f;
                model.rightArm.field_3674 = 0.03f;
                model.leftArm.field_3674 = -0.03f;
                model.rightForearm.field_3654 = -0.15f;
                model.leftForearm.field_3654 = -0.15f;
            }
            case ANGRY -> {
                // A ±3° body shake with a period of 2π/28 ≈ 0.22 s.
                bodyYaw = (float) Math.sin(time * 28f) * 3f;
                headX = -0.08f;
                model.rightArm.field_3654 = -0.35f;
                model.leftArm.field_3654 = -0.35f;
                model.rightArm.field_3674 = 0.30f;
                model.leftArm.field_3674 = -0.30f;
                // Arms squared off, up in the shoulders.
                model.rightForearm.field_3654 = -0.40f;
                model.leftForearm.field_3654 = -0.40f;
            }
            case SURPRISED -> {
                headX = -0.28f;
                model.rightArm.field_3654 = -0.5f;
                model.leftArm.field_3654 = -0.5f;
                model.rightArm.field_3674 = 0.55f;
                model.leftArm.field_3674 = -0.55f;
            }
            case THINKING -> {
                // Turned sideways to the camera.
                bodyYaw = 45f;
                headX = -0.3f;
                // Chin on the hand: shoulder folds, forearm runs back up.
                model.leftArm.field_3654 = -1.35f;
                model.leftArm.field_3674 = 0.30f;
                model.leftForearm.field_3654 = -1.85f;
                // Free hand relaxed at the hip.
                model.rightArm.field_3654 = -0.55f;
                model.rightArm.field_3674 = -0.30f;
                model.rightForearm.field_3654 = -1.30f;
            }
            // Only NEUTRAL reaches this branch, since the other five constants have cases.
            // Breathing has a period of 2π/0.8 ≈ 7.9 s, tilting the body ±0.03 rad and the head
            // ±0.025 rad.
            default -> {
                float breathe = (float) Math.sin(time * 0.8);
                model.body.field_3654 = breathe * 0.03f;
                headX = breathe * 0.025f;
            }
        }
        // The nod stacks on the emotion's headX; for example, SAD's 0.42 swings between 0.36 and
        // 0.48.
        if (talking) headX += (float) Math.sin(time * 16f) * 0.06f;
        // The head angles are written last because the switch only set the locals.
        model.head.field_3654 = headX;
        model.head.field_3675 = headY;

        return bodyYaw;
    }
}
