// Stand-in for Minecraft's net.minecraft.client.render.Tessellator (class_289): hands out buffer builders, draws nothing.
package net.minecraft;

public class class_289 {
    private static final class_289 field_1573 = new class_289();

    public static class_289 method_1348() {
        return field_1573;
    }

    public class_287 method_60827(class_293.class_5596 drawMode, class_293 format) {
        return new class_287();
    }
}
