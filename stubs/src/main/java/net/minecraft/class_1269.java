// Stand-in for Minecraft's net.minecraft.util.ActionResult (class_1269): the outcome of an interaction (pass on, or consumed).
package net.minecraft;

public interface class_1269 {
    class_9859 field_5811 = new class_9859();
    class_9860 field_21466 = new class_9860();

    final class class_9859 implements class_1269 {
        @Override
        public String toString() {
            return "PASS";
        }
    }

    final class class_9860 implements class_1269 {
        @Override
        public String toString() {
            return "CONSUME";
        }
    }
}
