// Stand-in for Minecraft's net.minecraft.client.model.ModelData (class_5609): holds the root part description.
package net.minecraft;

public class class_5609 {
    private final class_5610 field_27727 = new class_5610(new class_5606(), class_5603.field_27701);

    public class_5610 method_32111() {
        return field_27727;
    }
}
