// Stand-in for Minecraft's net.minecraft.client.render.VertexConsumerProvider (class_4597): hands out vertex consumers that draw nothing.
package net.minecraft;

public interface class_4597 {
    class_4588 getBuffer(class_1921 layer);

    /** Buffers drawn at once on {@code method_22993}; here nothing is drawn. */
    class class_4598 implements class_4597 {
        private final class_4588 consumer = new class_4588() {};

        @Override
        public class_4588 getBuffer(class_1921 layer) {
            // Every layer gets this same consumer, while the game keeps one buffer per layer.
            return consumer;
        }

        public void method_22993() {
        }
    }
}
