// Stand-in for Minecraft's net.minecraft.client.render.entity.LivingEntityRenderer (class_922): fills the living render state; drawing is a no-op.
package net.minecraft;

public abstract class class_922<T extends class_1309, S extends class_10042> extends class_897<T, S> {
    @Override
    public void method_62354(T entity, S state, float tickDelta) {
        super.method_62354(entity, state, tickDelta);
        // Taken as is, where Minecraft interpolates the body yaw by tickDelta.
        state.field_53446 = entity.field_6283;
    }

    @Override
    public void method_3936(S state, class_4587 matrices, class_4597 vertexConsumers, int light) {
        super.method_3936(state, matrices, vertexConsumers, light);
    }
}
