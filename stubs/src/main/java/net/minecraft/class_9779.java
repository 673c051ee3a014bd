// Stand-in for Minecraft's net.minecraft.client.render.RenderTickCounter (class_9779): answers the partial tick.
package net.minecraft;

@FunctionalInterface
public interface class_9779 {
    /**
     * The only method here; Minecraft's counter also reports frame durations.
     */
    float method_60637(boolean ignoreFreeze);
}
