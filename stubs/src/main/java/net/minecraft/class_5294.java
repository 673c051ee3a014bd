// Stand-in for Minecraft's net.minecraft.client.render.DimensionEffects (class_5294): a dimension's sky type.
package net.minecraft;

public abstract class class_5294 {
    private final class_5401 field_25637;

    protected class_5294(class_5401 skyType) {
        this.field_25637 = skyType;
    }

    public class_5401 method_29992() {
        return field_25637;
    }

    public enum class_5401 {
        field_25639,
        field_25640,
        field_25641
    }

    public static class class_5297 extends class_5294 {
        public class_5297() {
            super(class_5401.field_25640);
        }
    }

    public static class class_5296 extends class_5294 {
        public class_5296() {
            super(class_5401.field_25639);
        }
    }

    public static class class_5295 extends class_5294 {
        public class_5295() {
            super(class_5401.field_25641);
        }
    }
}
