package cody.bgplus.client.emote;

import cody.bgplus.client.dialogue.BendyPlayerModel;
import cody.bgplus.client.dialogue.DialoguePose;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10055;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_630;
import net.minecraft.class_7833;
import net.minecraft.class_8685;

/**
 * Draws a player avatar using the bendy dialogue model and a
 * {@link DialoguePose} produced by the emote clip sampler.
 *
 * <p><b>Skin texture</b>: taken from the player render state's skin;
 * slim-vs-wide is read from {@link class_8685.class_7920}.
 */
@Environment(EnvType.CLIENT)
public final class EmoteRenderer {

    private EmoteRenderer() {}

    /**
     * Models are created lazily on first use and then reused across frames, one per arm width.
     */
    private static BendyPlayerModel slimModel;
    private static BendyPlayerModel wideModel;

    private static BendyPlayerModel model(boolean slim) {
        if (slim) {
            if (slimModel == null) slimModel = new BendyPlayerModel(true);
            return slimModel;
        }
        if (wideModel == null) wideModel = new BendyPlayerModel(false);
        return wideModel;
    }

    /**
     * Draws the bendy emote model into {@code poseStack} for the given player.
     *
     * @param ps          vanilla player render state (skin, scale, body yaw)
     * @param pose        sampled emote pose
     * @param poseStack   pose stack to draw into
     * @param buffer      buffer source for the {@code entityCutoutNoCull} layer
     * @param light       packed world light value
     */
    public static void render(
            class_10055 ps,
            DialoguePose pose,
            class_4587 poseStack,
            class_4597 buffer,
            int light) {
        class_8685 skin = ps.field_53520;
        // Without a skin texture there is nothing to bind, so the avatar is not drawn.
        if (skin == null || skin.comp_1626() == null) {
            return;
        }
        // Picks the slim-arm mesh when the skin's model type matches that constant, otherwise the
        // wide one.
        BendyPlayerModel model = model(skin.comp_1629() == class_8685.class_7920.field_41122);
        // Joint angles are written into the shared model before drawing, so each call overwrites
        // the previous player's pose.
        apply(model, pose);

        // Every transform below is popped at the end so the caller's stack is left as it was.
        poseStack.method_22903();
        // body yaw, plus the pose's own yaw offset
        poseStack.method_22907(class_7833.field_40716.rotationDegrees(180f - ps.field_53446));
        if (pose.bodyYaw != 0f) {
            poseStack.method_22907(class_7833.field_40716.rotationDegrees(pose.bodyYaw));
        }
        // flip, apply 0.9375 mesh scale times the render state scale, then descend to feet
        poseStack.method_22905(-1f, -1f, 1f);
        // A non-positive render-state scale falls back to 1, so 0 never collapses the mesh.
        float sc = 0.9375f * (ps.field_53453 <= 0f ? 1f : ps.field_53453);
        poseStack.method_22905(sc, sc, sc);
        // After the flip this moves the model so its feet sit at the entity origin.
        poseStack.method_46416(0f, -1.501f, 0f);

        class_4588 vc = buffer.getBuffer(class_1921.method_23580(skin.comp_1626()));
        model.render(poseStack, vc, light, class_4608.field_21444);
        poseStack.method_22909();
    }

    /**
     * Every listed joint is set each call, so a joint missing from the pose must still yield a
     * three-element array from j().
     */
    private static void apply(BendyPlayerModel model, DialoguePose pose) {
        set(model.head,         pose.j("head"));
        set(model.body,         pose.j("body"));
        set(model.rightArm,     pose.j("rightArm"));
        set(model.rightForearm, pose.j("rightForearm"));
        set(model.leftArm,      pose.j("leftArm"));
        set(model.leftForearm,  pose.j("leftForearm"));
        set(model.rightLeg,     pose.j("rightLeg"));
        set(model.rightShin,    pose.j("rightShin"));
        set(model.leftLeg,      pose.j("leftLeg"));
        set(model.leftShin,     pose.j("leftShin"));
    }

    /**
     * The array must hold at least three angles, applied in x, y, z order.
     */
    private static void set(class_630 part, float[] rotation) {
        part.field_3654 = rotation[0];
        part.field_3675 = rotation[1];
        part.field_3674 = rotation[2];
    }
}
