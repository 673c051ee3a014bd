// Stand-in for Minecraft's net.minecraft.client.gl.ShaderProgramKeys (class_10142): the shader key the mod names.
package net.minecraft;

public final class class_10142 {
    public static final class_10156 field_53880 = new class_10156("position_tex_color");

    private class_10142() {
    }
}
