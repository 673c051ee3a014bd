// Stand-in for Minecraft's net.minecraft.world.BlockView (class_1922): block states and block entities by position.
package net.minecraft;

public interface class_1922 {
    class_2680 method_8320(class_2338 pos);

    class_2586 method_8321(class_2338 pos);
}
