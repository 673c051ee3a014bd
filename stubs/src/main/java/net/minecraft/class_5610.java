// Stand-in for Minecraft's net.minecraft.client.model.ModelPartData (class_5610): a node of a model description.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5610 {
    private final class_5606 cuboids;
    private final class_5603 field_27729;
    private final Map<String, class_5610> field_27730 = new LinkedHashMap<>();

    class_5610(class_5606 cuboids, class_5603 transform) {
        this.cuboids = cuboids;
        this.field_27729 = transform;
    }

    public class_5610 method_32117(String name, class_5606 builder, class_5603 transform) {
        class_5610 child = new class_5610(builder, transform);
        // A name that is already present is replaced outright here, while the game copies the old
        // child's children onto the new one.
        field_27730.put(name, child);
        return child;
    }

    /** Builds the part and its children, posed at this node's transform. */
    class_630 method_32112(int textureWidth, int textureHeight) {
        Map<String, class_630> children = new LinkedHashMap<>();
        field_27730.forEach((name, data) -> children.put(name, data.method_32112(textureWidth, textureHeight)));
        class_630 part = new class_630(cuboids.createCuboids(textureWidth, textureHeight), children);
        part.field_3657 = field_27729.comp_2997();
        part.field_3656 = field_27729.comp_2998();
        part.field_3655 = field_27729.comp_2999();
        part.field_3654 = field_27729.comp_3000();
        part.field_3675 = field_27729.comp_3001();
        part.field_3674 = field_27729.comp_3002();
        return part;
    }
}
