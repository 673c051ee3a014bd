// Stand-in for Minecraft's net.minecraft.client.render.VertexConsumer (class_4588): takes vertices, draws nothing.
package net.minecraft;

import org.joml.Matrix4f;

/**
 * These defaults ignore every argument, while the game's consumers write each vertex into a
 * buffer.
 */
public interface class_4588 {
    default class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        return this;
    }

    default class_4588 method_22913(float u, float v) {
        return this;
    }

    default class_4588 method_22915(float red, float green, float blue, float alpha) {
        return this;
    }

    default void method_23919(float x, float y, float z, int color, float u, float v, int overlay, int light,
                              float normalX, float normalY, float normalZ) {
    }
}
