// Stand-in for Minecraft's net.minecraft.client.texture.NativeImageBackedTexture (class_1043): a texture holding its image; nothing is uploaded.
package net.minecraft;

public class class_1043 extends class_1044 {
    private class_1011 field_5200;

    public class_1043(class_1011 image) {
        this.field_5200 = image;
    }

    @Override
    public void close() {
        if (field_5200 != null) {
            field_5200.close();
            field_5200 = null;
        }
    }
}
