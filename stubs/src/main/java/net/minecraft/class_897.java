// Stand-in for Minecraft's net.minecraft.client.render.entity.EntityRenderer (class_897): fills render states; drawing is a no-op.
package net.minecraft;

public abstract class class_897<T extends class_1297, S extends class_10017> {
    /** Copies what every entity shows: position and the name tag text. */
    public void method_62354(T entity, S state, float tickDelta) {
        // tickDelta is ignored here: these are the current positions, where Minecraft interpolates
        // them from the previous tick.
        state.field_53325 = entity.method_23317();
        state.field_53326 = entity.method_23318();
        state.field_53327 = entity.method_23321();
        state.field_53337 = entity.method_5807() ? entity.method_5797() : null;
    }

    public void method_3936(S state, class_4587 matrices, class_4597 vertexConsumers, int light) {
        if (state.field_53337 != null) method_3926(state, state.field_53337, matrices, vertexConsumers, light);
    }

    protected void method_3926(S state, class_2561 text, class_4587 matrices, class_4597 vertexConsumers, int light) {
    }
}
