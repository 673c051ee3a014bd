/*
 * Builds a player rig in which the body and head draw as ordinary parts, while each limb is drawn
 * by two BendyCube instances: a base cube and an overlay inflated by 0.25. createMesh gives every
 * limb an empty upper pivot with an empty child pivot placed at the bend height, and that child's
 * three rotation angles drive the fold. render draws the part tree first, then each limb inside a
 * push/pop using the body and upper transforms. Callers pose the parts by setting rotations before
 * render.
 */
package cody.bgplus.client.dialogue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_5603;
import net.minecraft.class_5605;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_630;

/**
 * Standalone bendy player renderer. Body and head render as ordinary model parts; each arm/leg is a
 * two-part chain (arm→forearm, leg→shin) whose child rotation drives the bend of a {@link BendyCube}
 * drawn in the upper part's frame.
 */
@Environment(EnvType.CLIENT)
public final class BendyPlayerModel {

	/**
	 * Built per instance from createMesh. The constructor looks up every named part field by
	 * string, so those names must match createMesh exactly.
	 */
	public final class_630 root = createMesh().method_32109();
	public final class_630 head, body;
	public final class_630 rightArm, rightForearm, leftArm, leftForearm;
	public final class_630 rightLeg, rightShin, leftLeg, leftShin;

	private static final int WHITE = 0xFFFFFFFF;
	/**
	 * These bend heights equal the child pivot Y offsets in createMesh. With BAND 1.5, arms blend
	 * over model Y 2.5 to 5.5 and legs over 4.5 to 7.5.
	 */
	private static final float ARM_BEND_Y = 4f, LEG_BEND_Y = 6f, BAND = 1.5f;

	private final BendyCube rArm, rArmOv, lArm, lArmOv, rLeg, rLegOv, lLeg, lLegOv;

	public BendyPlayerModel(boolean slim) {
		body = root.method_32086("body");
		head = body.method_32086("head");
		rightArm = body.method_32086("right_arm");
		rightForearm = rightArm.method_32086("right_forearm");
		leftArm = body.method_32086("left_arm");
		leftForearm = leftArm.method_32086("left_forearm");
		rightLeg = body.method_32086("right_leg");
		rightShin = rightLeg.method_32086("right_shin");
		leftLeg = body.method_32086("left_leg");
		leftShin = leftLeg.method_32086("left_shin");
		// For a slim right arm, x = 1 - 3 = -2, so the cube spans -2 to 1. For a wide arm it spans
		// -3 to 1, and the left arm spans -1 to -1 + aw.
		int aw = slim ? 3 : 4; // slim = 3-wide arms
		rArm   = new BendyCube(40, 16, 1f - aw, -2f, -2f, aw, 12, 4, 0f,   ARM_BEND_Y, BAND);
		// Overlay cubes repeat the base geometry with a 0.25 inflate and a different texture
		// origin.
		rArmOv = new BendyCube(40, 32, 1f - aw, -2f, -2f, aw, 12, 4, 0.25f, ARM_BEND_Y, BAND);
		lArm   = new BendyCube(32, 48, -1f, -2f, -2f, aw, 12, 4, 0f,   ARM_BEND_Y, BAND);
		lArmOv = new BendyCube(48, 48, -1f, -2f, -2f, aw, 12, 4, 0.25f, ARM_BEND_Y, BAND);
		rLeg   = new BendyCube( 0, 16, -2f, 0f, -2f, 4, 12, 4, 0f,   LEG_BEND_Y, BAND);
		rLegOv = new BendyCube( 0, 32, -2f, 0f, -2f, 4, 12, 4, 0.25f, LEG_BEND_Y, BAND);
		lLeg   = new BendyCube(16, 48, -2f, 0f, -2f, 4, 12, 4, 0f,   LEG_BEND_Y, BAND);
		lLegOv = new BendyCube( 0, 48, -2f, 0f, -2f, 4, 12, 4, 0.25f, LEG_BEND_Y, BAND);
	}

	/** Render the body and the four bent limbs from the current pose. */
	public void render(class_4587 pose, class_4588 vc, int light, int overlay) {
		// Limb parts carry no cubes, so this call contributes only body and head geometry; the
		// limbs are drawn below.
		root.method_22698(pose, vc, light, overlay);
		renderLimb(pose, vc, light, overlay, rightArm, rightForearm, rArm, rArmOv);
		renderLimb(pose, vc, light, overlay, leftArm, leftForearm, lArm, lArmOv);
		renderLimb(pose, vc, light, overlay, rightLeg, rightShin, rLeg, rLegOv);
		renderLimb(pose, vc, light, overlay, leftLeg, leftShin, lLeg, lLegOv);
	}

	private void renderLimb(class_4587 pose, class_4588 vc, int light, int overlay,
							class_630 upper, class_630 joint, BendyCube base, BendyCube overlayCube) {
		// Each limb pushes and pops so that the next limb starts again from the caller's pose
		// rather than this limb's transforms.
		pose.method_22903();
		// The body transform is applied again here because the pushed stack holds only the
		// caller's pose, not anything applied while the root rendered.
		body.method_22703(pose);    // the limb follows the body's transform
		upper.method_22703(pose);   // then the upper segment's own transform
		class_4587.class_4665 last = pose.method_23760();
		// The joint's transform is never pushed. Only its three rotation angles reach compile,
		// which bends about ARM_BEND_Y or LEG_BEND_Y.
		base.compile(last, vc, light, overlay, WHITE, joint.field_3654, joint.field_3675, joint.field_3674);
		overlayCube.compile(last, vc, light, overlay, WHITE, joint.field_3654, joint.field_3675, joint.field_3674);
		pose.method_22909();
	}

	/**
	 * Body and head carry their cubes (base + inflated overlay) on the standard 64x64 player skin
	 * layout; the limb parts are empty pivots whose cubes are drawn by {@link BendyCube}.
	 */
	private static class_5607 createMesh() {
		class_5609 m = new class_5609();
		class_5610 r = m.method_32111();
		class_5610 body = r.method_32117("body", class_5606.method_32108()
			.method_32101(16, 16).method_32097(-4f, 0f, -2f, 8f, 12f, 4f)
			.method_32101(16, 32).method_32098(-4f, 0f, -2f, 8f, 12f, 4f, new class_5605(0.25f)), class_5603.field_27701);
		body.method_32117("head", class_5606.method_32108()
			.method_32101(0, 0).method_32097(-4f, -8f, -4f, 8f, 8f, 8f)
			.method_32101(32, 0).method_32098(-4f, -8f, -4f, 8f, 8f, 8f, new class_5605(0.5f)),
			class_5603.field_27701);
		// Arm pivots sit at x = ±5, y = 2 relative to the body, and leg pivots sit at x = ±1.9, y
		// = 12.
		var ra = body.method_32117("right_arm", class_5606.method_32108(), class_5603.method_32090(-5f, 2f, 0f));
		ra.method_32117("right_forearm", class_5606.method_32108(), class_5603.method_32090(0f, ARM_BEND_Y, 0f));
		var la = body.method_32117("left_arm", class_5606.method_32108(), class_5603.method_32090(5f, 2f, 0f));
		la.method_32117("left_forearm", class_5606.method_32108(), class_5603.method_32090(0f, ARM_BEND_Y, 0f));
		var rl = body.method_32117("right_leg", class_5606.method_32108(), class_5603.method_32090(-1.9f, 12f, 0f));
		rl.method_32117("right_shin", class_5606.method_32108(), class_5603.method_32090(0f, LEG_BEND_Y, 0f));
		var ll = body.method_32117("left_leg", class_5606.method_32108(), class_5603.method_32090(1.9f, 12f, 0f));
		ll.method_32117("left_shin", class_5606.method_32108(), class_5603.method_32090(0f, LEG_BEND_Y, 0f));
		// The 64x64 size matches the 64f texture dimensions that BendyCube passes when it builds
		// its cubes.
		return class_5607.method_32110(m, 64, 64);
	}
}
