// Stand-in for Minecraft's net.minecraft.client.gl.ShaderProgramKey (class_10156): names a shader program.
package net.minecraft;

public final class class_10156 {
    private final String name;

    class_10156(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
