// Stand-in for Minecraft's net.minecraft.component.type.CustomModelDataComponent (class_9280): the float and string model data of an item.
package net.minecraft;

import java.util.List;

/**
 * Only floats and strings here; Minecraft's record also keeps flag and color lists.
 */
public record class_9280(List<Float> comp_3354, List<String> comp_3356) {
    public class_9280 {
        comp_3354 = List.copyOf(comp_3354);
        comp_3356 = List.copyOf(comp_3356);
    }
}
