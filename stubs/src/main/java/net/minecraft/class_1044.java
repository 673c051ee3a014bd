// Stand-in for Minecraft's net.minecraft.client.texture.AbstractTexture (class_1044): a texture with no GL object behind it.
package net.minecraft;

public abstract class class_1044 implements AutoCloseable {
    @Override
    public void close() {
    }
}
