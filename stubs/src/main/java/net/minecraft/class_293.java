// Stand-in for Minecraft's net.minecraft.client.render.VertexFormat (class_293): a named format and the draw modes.
package net.minecraft;

public class class_293 {
    private final String name;

    class_293(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum class_5596 {
        field_27382
    }
}
