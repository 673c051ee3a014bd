// Stand-in for Minecraft's net.minecraft.client.model.ModelPart (class_630): a posable part tree with real cube geometry; vertices go to a consumer that draws nothing.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class class_630 {
    public float field_3657;
    public float field_3656;
    public float field_3655;
    public float field_3654;
    public float field_3675;
    public float field_3674;
    public boolean field_3665 = true;
    private final List<class_628> field_3663;
    private final Map<String, class_630> field_3661;

    public class_630(List<class_628> cuboids, Map<String, class_630> children) {
        this.field_3663 = cuboids;
        this.field_3661 = children;
    }

    public class_630 method_32086(String name) {
        class_630 child = field_3661.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** Moves to the pivot (model pixels are 1/16 block) and turns by roll, yaw, pitch. */
    public void method_22703(class_4587 matrices) {
        matrices.method_46416(field_3657 / 16f, field_3656 / 16f, field_3655 / 16f);
        if (field_3654 != 0f || field_3675 != 0f || field_3674 != 0f) {
            matrices.method_22907(new Quaternionf().rotationZYX(field_3674, field_3675, field_3654));
        }
    }

    public void method_22698(class_4587 matrices, class_4588 vertices, int light, int overlay) {
        if (!field_3665 || (field_3663.isEmpty() && field_3661.isEmpty())) return;
        matrices.method_22903();
        method_22703(matrices);
        class_4587.class_4665 entry = matrices.method_23760();
        Matrix4f pos = entry.method_23761();
        Vector3f n = new Vector3f();
        Vector3f p = new Vector3f();
        for (class_628 cuboid : field_3663) {
            for (class_593 quad : cuboid.field_3649) {
                Vector3f d = quad.comp_3185();
                entry.method_56820(d.x, d.y, d.z, n);
                for (class_618 v : quad.comp_3184()) {
                    pos.transformPosition(v.comp_3186().x / 16f, v.comp_3186().y / 16f, v.comp_3186().z / 16f, p);
                    vertices.method_23919(p.x, p.y, p.z, -1, v.comp_3187(), v.comp_3188(), overlay, light, n.x, n.y, n.z);
                }
            }
        }
        for (class_630 child : field_3661.values()) child.method_22698(matrices, vertices, light, overlay);
        matrices.method_22909();
    }

    /** A face: four vertices in order around it and its outward direction. */
    public record class_593(class_618[] comp_3184, Vector3f comp_3185) {
    }

    /** A corner in model pixels with its texture coordinates (0..1). */
    public record class_618(Vector3f comp_3186, float comp_3187, float comp_3188) {
    }

    /** A box with the six faces mapped onto the usual skin layout at (u, v). */
    public static final class class_628 {
        public final class_593[] field_3649;

        public class_628(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ,
                         float extraX, float extraY, float extraZ, boolean mirror, float textureWidth,
                         float textureHeight, Set<class_2350> sides) {
            float x0 = x - extraX;
            float y0 = y - extraY;
            float z0 = z - extraZ;
            float x1 = x + sizeX + extraX;
            float y1 = y + sizeY + extraY;
            float z1 = z + sizeZ + extraZ;
            if (mirror) {
                float t = x0;
                x0 = x1;
                x1 = t;
            }
            float[] a = {x0, y0, z0};
            float[] b = {x1, y0, z0};
            float[] c = {x1, y1, z0};
            float[] d = {x0, y1, z0};
            float[] e = {x0, y0, z1};
            float[] f = {x1, y0, z1};
            float[] g = {x1, y1, z1};
            float[] h = {x0, y1, z1};
            // Texture columns and rows of the box layout: depth, width, depth, width across; depth
            // then height down.
            float w = (float) Math.floor(sizeX);
            float hgt = (float) Math.floor(sizeY);
            float dep = (float) Math.floor(sizeZ);
            float u0 = u;
            float u1 = u + dep;
            float u2 = u + dep + w;
            float u3 = u + dep + w + w;
            float u4 = u + dep + w + dep;
            float u5 = u + dep + w + dep + w;
            float v0 = v;
            float v1 = v + dep;
            float v2 = v + dep + hgt;
            class_593[] all = new class_593[6];
            int n = 0;
            for (class_2350 dir : class_2350.values()) {
                if (!sides.contains(dir)) continue;
                all[n++] = switch (dir) {
                    case field_11033 -> quad(dir, mirror, textureWidth, textureHeight, u1, v0, u2, v1, f, e, a, b);
                    case field_11036 -> quad(dir, mirror, textureWidth, textureHeight, u2, v1, u3, v0, c, d, h, g);
                    case field_11039 -> quad(dir, mirror, textureWidth, textureHeight, u0, v1, u1, v2, a, e, h, d);
                    case field_11043 -> quad(dir, mirror, textureWidth, textureHeight, u1, v1, u2, v2, b, a, d, c);
                    case field_11034 -> quad(dir, mirror, textureWidth, textureHeight, u2, v1, u4, v2, f, b, c, g);
                    case field_11035 -> quad(dir, mirror, textureWidth, textureHeight, u4, v1, u5, v2, e, f, g, h);
                };
            }
            this.field_3649 = java.util.Arrays.copyOf(all, n);
        }

        private static class_593 quad(class_2350 dir, boolean mirror, float texW, float texH,
                                      float uA, float vA, float uB, float vB, float[]... corners) {
            float[][] uv = {{uB, vA}, {uA, vA}, {uA, vB}, {uB, vB}};
            class_618[] vs = new class_618[4];
            for (int i = 0; i < 4; i++) {
                float[] p = corners[i];
                vs[i] = new class_618(new Vector3f(p[0], p[1], p[2]), uv[i][0] / texW, uv[i][1] / texH);
            }
            Vector3f normal = dir.method_23955();
            if (mirror) {
                // Mirroring flips the winding, so the order is reversed and the normal turned in x.
                for (int i = 0; i < 2; i++) {
                    class_618 t = vs[i];
                    vs[i] = vs[3 - i];
                    vs[3 - i] = t;
                }
                normal.mul(-1f, 1f, 1f);
            }
            return new class_593(vs, normal);
        }
    }
}
