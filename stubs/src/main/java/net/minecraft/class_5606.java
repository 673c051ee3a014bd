// Stand-in for Minecraft's net.minecraft.client.model.ModelPartBuilder (class_5606): collects the cubes of a part.
package net.minecraft;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class class_5606 {
    private record Cube(int u, int v, float x, float y, float z, float sizeX, float sizeY, float sizeZ, class_5605 dilation) {
    }

    private final List<Cube> field_27719 = new ArrayList<>();
    private int field_27720;
    private int field_27721;

    public static class_5606 method_32108() {
        return new class_5606();
    }

    public class_5606 method_32101(int u, int v) {
        this.field_27720 = u;
        this.field_27721 = v;
        return this;
    }

    public class_5606 method_32097(float x, float y, float z, float sizeX, float sizeY, float sizeZ) {
        return method_32098(x, y, z, sizeX, sizeY, sizeZ, class_5605.field_27715);
    }

    public class_5606 method_32098(float x, float y, float z, float sizeX, float sizeY, float sizeZ, class_5605 dilation) {
        field_27719.add(new Cube(field_27720, field_27721, x, y, z, sizeX, sizeY, sizeZ, dilation));
        return this;
    }

    List<class_630.class_628> createCuboids(int textureWidth, int textureHeight) {
        List<class_630.class_628> out = new ArrayList<>();
        for (Cube c : field_27719) {
            // Mirror is always false and all six sides are built here, while the game's builder
            // can set mirroring and pick the sides of each cuboid.
            out.add(new class_630.class_628(c.u, c.v, c.x, c.y, c.z, c.sizeX, c.sizeY, c.sizeZ,
                    c.dilation.field_27716, c.dilation.field_27717, c.dilation.field_27718, false,
                    textureWidth, textureHeight, EnumSet.allOf(class_2350.class)));
        }
        return out;
    }
}
