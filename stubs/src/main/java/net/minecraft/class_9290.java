// Stand-in for Minecraft's net.minecraft.component.type.LoreComponent (class_9290): the lore lines of an item.
package net.minecraft;

import java.util.List;

/**
 * Only the lines here; Minecraft's record also carries their styled copies.
 */
public record class_9290(List<class_2561> comp_2400) {
    public class_9290 {
        comp_2400 = List.copyOf(comp_2400);
    }
}
