// Stand-in for Minecraft's net.minecraft.client.util.math.MatrixStack (class_4587): a real stack of JOML matrices.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class class_4587 {
    private final Deque<class_4665> field_20898 = new ArrayDeque<>();

    public class_4587() {
        field_20898.addLast(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    public void method_22903() {
        class_4665 top = field_20898.getLast();
        field_20898.addLast(new class_4665(new Matrix4f(top.field_21327), new Matrix3f(top.field_21328)));
    }

    public void method_22909() {
        if (field_20898.size() <= 1) throw new IllegalStateException("Pose stack underflow");
        field_20898.removeLast();
    }

    public class_4665 method_23760() {
        return field_20898.getLast();
    }

    public void method_22904(double x, double y, double z) {
        method_46416((float) x, (float) y, (float) z);
    }

    public void method_46416(float x, float y, float z) {
        field_20898.getLast().field_21327.translate(x, y, z);
    }

    public void method_22905(float x, float y, float z) {
        class_4665 top = field_20898.getLast();
        top.field_21327.scale(x, y, z);
        // Normals take the inverse scale; a uniform scale only matters through its sign.
        if (x == y && y == z) {
            if (x < 0f) top.field_21328.scale(-1f);
        } else if (x != 0f && y != 0f && z != 0f) {
            float ix = 1f / x;
            float iy = 1f / y;
            float iz = 1f / z;
            // The normal scale uses an exact cube root here, while the game's stack uses a fast
            // approximate inverse cube root, so normals can differ slightly.
            float n = (float) (1.0 / Math.cbrt(ix * iy * iz));
            top.field_21328.scale(n * ix, n * iy, n * iz);
        }
    }

    public void method_22907(Quaternionf q) {
        class_4665 top = field_20898.getLast();
        top.field_21327.rotate(q);
        top.field_21328.rotate(q);
    }

    /** One stack entry: position matrix and normal matrix. */
    public static final class class_4665 {
        final Matrix4f field_21327;
        final Matrix3f field_21328;

        class_4665(Matrix4f position, Matrix3f normal) {
            this.field_21327 = position;
            this.field_21328 = normal;
        }

        public Matrix4f method_23761() {
            return field_21327;
        }

        public Vector3f method_56820(float x, float y, float z, Vector3f dest) {
            return field_21328.transform(x, y, z, dest).normalize();
        }
    }
}
