package cody.bgplus.client.dialogue;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2350;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A cube whose vertices rotate around the rig joint as the limb bends — so an arm/leg folds at its
 * elbow/knee instead of swinging rigidly. Vertices with model-Y below {@code bendY - band} stay rigid,
 * those beyond {@code bendY + band} take the full bend, and in between they blend (slerp with a
 * smoothstep ramp) so the crease reads as a bend, not a shear.
 *
 * <p>Side faces (those along the limb length) are subdivided into stacked ribbons so that the bend
 * can curve them; top and bottom caps are kept whole.
 */
@Environment(EnvType.CLIENT)
final class BendyCube {

	/**
	 * One quad with per-vertex position and UV in model units (1/16 block), before any bend is
	 * applied.
	 */
	@Environment(EnvType.CLIENT)
	private static final class Quad {
		final Vector3f[] pos  = new Vector3f[4];
		final float[]    u    = new float[4];
		final float[]    v    = new float[4];
		Vector3f         normal;   // model-space outward normal — same for all 4 verts
		float            centerY;  // model-space avg Y of the quad — picks the elbow/knee ramp
	}

	private final List<Quad> quads = new ArrayList<>();
	private final float bendY, band;

	/**
	 * Build from a {@code w×h×d} cube at {@code (x,y,z)}. {@code bendY} is the joint's model-space
	 * Y (elbow/knee height); {@code band} the half-width of the blend zone around it.
	 */
	BendyCube(int texU, int texV, float x, float y, float z, int w, int h, int d, float inflate,
			  float bendY, float band) {
		this.bendY = bendY;
		this.band = band;
		class_630.class_628 cube = new class_630.class_628(
			texU, texV, x, y, z, w, h, d, inflate, inflate, inflate, false, 64f, 64f, EnumSet.allOf(class_2350.class));
		// h is an int, so rows equals h with a floor of 2. A 12-tall limb gives 12 one-unit
		// ribbons, enough to curve inside a ±1.5 band.
		int rows = Math.max(2, Math.round(h)); // ribbons top→bottom
		for (class_630.class_593 poly : cube.field_3649) {
			if (poly == null) continue; // skip disabled (null) faces
			// Caps (up/down) stay whole; side quads wrap the limb length → subdivide into stacked ribbons.
			if (Math.abs(poly.comp_3185().y()) > 0.5f) addWhole(poly);
			else subdivideSide(poly, rows);
		}
	}

	/** A non-subdivided quad (e.g. the cube cap) — added whole. */
	private void addWhole(class_630.class_593 poly) {
		class_630.class_618[] vs = poly.comp_3184();
		Quad q = new Quad();
		float sy = 0f;
		for (int i = 0; i < 4; i++) {
			q.pos[i] = new Vector3f(vs[i].comp_3186());
			q.u[i] = vs[i].comp_3187();
			q.v[i] = vs[i].comp_3188();
			sy += vs[i].comp_3186().y();
		}
		q.normal = new Vector3f(poly.comp_3185());
		q.centerY = sy / 4f;
		quads.add(q);
	}

	/** A side quad (top edge + its opposite bottom edge): lerp it into {@code rows} stacked ribbons. */
	private void subdivideSide(class_630.class_593 poly, int rows) {
		class_630.class_618[] vs = poly.comp_3184();
		float avgY = (vs[0].comp_3186().y() + vs[1].comp_3186().y() + vs[2].comp_3186().y() + vs[3].comp_3186().y()) / 4f;
		boolean[] top = new boolean[4];
		// Strict less-than against the average marks exactly the two upper corners on an
		// axis-aligned side. A degenerate face has none, and s stays -1.
		for (int i = 0; i < 4; i++) top[i] = vs[i].comp_3186().y() < avgY;
		// The top edge starts at the top corner whose predecessor is a bottom corner; the bottom edge
		// is the pair opposite it, found by index.
		int s = -1;
		// With vertices ordered around the face, this yields t0→t1 along the top and b0, b1
		// directly below them, so the ribbons keep the face winding.
		for (int i = 0; i < 4; i++) if (top[i] && !top[(i + 3) % 4]) { s = i; break; }
		if (s < 0) { addWhole(poly); return; } // no top edge found → keep whole
		var t0 = vs[s];           // top edge start
		var t1 = vs[(s + 1) % 4]; // top edge end
		var b1 = vs[(s + 2) % 4]; // bottom edge end (below t1)
		var b0 = vs[(s + 3) % 4]; // bottom edge start (below t0)
		for (int k = 0; k < rows; k++) {
			float f0 = k / (float) rows, f1 = (k + 1) / (float) rows;
			float[] lt = lerp(t0, b0, f0), rt = lerp(t1, b1, f0);
			float[] lb = lerp(t0, b0, f1), rb = lerp(t1, b1, f1);
			Quad q = new Quad();
			q.pos[0] = new Vector3f(lt[0], lt[1], lt[2]); q.u[0] = lt[3]; q.v[0] = lt[4];
			q.pos[1] = new Vector3f(rt[0], rt[1], rt[2]); q.u[1] = rt[3]; q.v[1] = rt[4];
			q.pos[2] = new Vector3f(rb[0], rb[1], rb[2]); q.u[2] = rb[3]; q.v[2] = rb[4];
			q.pos[3] = new Vector3f(lb[0], lb[1], lb[2]); q.u[3] = lb[3]; q.v[3] = lb[4];
			q.normal = new Vector3f(poly.comp_3185()); // the side's own normal
			// Uses the ribbon's left edge; on a side quad both edges share the same Y range, so
			// this is the ribbon's mid-height.
			q.centerY = (lt[1] + lb[1]) / 2f;          // the ribbon's height, for the elbow ramp
			quads.add(q);
		}
	}

	/** Interpolate two cube vertices' pos + u + v. */
	private static float[] lerp(class_630.class_618 a, class_630.class_618 b, float f) {
		return new float[]{
			a.comp_3186().x() + (b.comp_3186().x() - a.comp_3186().x()) * f,
			a.comp_3186().y() + (b.comp_3186().y() - a.comp_3186().y()) * f,
			a.comp_3186().z() + (b.comp_3186().z() - a.comp_3186().z()) * f,
			a.comp_3187() + (b.comp_3187() - a.comp_3187()) * f,
			a.comp_3188() + (b.comp_3188() - a.comp_3188()) * f };
	}

	/** 0 (rigid) → 1 (fully bent) by model-Y over {@code [bendY - band, bendY + band]}. */
	private float ramp(float y) {
		// band must be non-zero or this divides by zero. With bendY 4 and band 1.5, y = 4 gives t
		// = 0.5, and smoothstep also gives 0.5.
		float t = (y - (bendY - band)) / (2f * band); // 0 at bendY-band, 1 at bendY+band
		if (t <= 0f) return 0f;
		if (t >= 1f) return 1f;
		// The zero slope at both ends avoids a visible kink where the ribbons enter and leave the
		// blend zone.
		return t * t * (3f - 2f * t); // smoothstep
	}

	/**
	 * Emit the vertices into {@code vc}, bending toward the joint's Euler rotation (applied ZYX).
	 * Each vertex is rotated about the joint height by a slerp from identity toward that rotation,
	 * weighted by its ramp value.
	 */
	void compile(class_4587.class_4665 pose, class_4588 vc,
				 int light, int overlay, int color, float bendXRot, float bendYRot, float bendZRot) {
		Matrix4f matrix = pose.method_23761();
		// With all angles zero every vertex passes through unchanged, so skipping the quaternion
		// work gives the same result.
		boolean noBend = bendXRot == 0f && bendYRot == 0f && bendZRot == 0f; // no rotation → rigid, no math
		Quaternionf full = noBend ? null : new Quaternionf().rotationZYX(bendZRot, bendYRot, bendXRot);
		// Reused scratch quaternion and normal vector.
		Quaternionf q = new Quaternionf();
		Vector3f tmpN = new Vector3f();
		for (Quad quad : quads) {
			// Per-quad normal: rigid quads keep their original normal; bent quads rotate it by their
			// centre-Y ramp so the fold gets matching shading.
			Vector3f n = quad.normal;
			if (full != null) {
				float t = ramp(quad.centerY);
				if (t > 0f)
					n = q.identity().slerp(full, t).transform(new Vector3f(quad.normal));
			}
			// Normal through the pose's normal matrix.
			Vector3f wn = pose.method_56820(n.x, n.y, n.z, tmpN);
			float nx = wn.x(), ny = wn.y(), nz = wn.z();
			for (int i = 0; i < 4; i++) {
				Vector3f p = new Vector3f(quad.pos[i]);
				if (full != null) {
					float t = ramp(p.y);
					if (t > 0f) {
						// Rotate about the joint height (translate, bend, translate back).
						q.identity().slerp(full, t);
						// Rotation is about the joint at (0, bendY, 0) in the cube's frame;
						// without the translation, the bend would pivot at the shoulder or hip.
						p.sub(0f, bendY, 0f);
						q.transform(p);
						p.add(0f, bendY, 0f);
					}
				}
				// Model units (1/16) → pose space, then through the pose matrix.
				Vector3f wp = matrix.transformPosition(p.x / 16f, p.y / 16f, p.z / 16f, new Vector3f());
				vc.method_23919(wp.x(), wp.y(), wp.z(), color, quad.u[i], quad.v[i], overlay, light, nx, ny, nz);
			}
		}
	}
}
