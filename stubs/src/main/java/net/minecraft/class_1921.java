// Stand-in for Minecraft's net.minecraft.client.render.RenderLayer (class_1921): a named layer with its texture, no GL state.
package net.minecraft;

public class class_1921 {
    private final String name;
    private final class_2960 texture;

    private class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    public static class_1921 method_23580(class_2960 texture) {
        return new class_1921("entity_translucent", texture);
    }

    public static class_1921 method_62277(class_2960 texture) {
        return new class_1921("gui_textured", texture);
    }

    @Override
    public String toString() {
        return name + "[" + texture + "]";
    }
}
