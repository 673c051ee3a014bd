// Stand-in for Minecraft's net.minecraft.server.world.ServerWorld (class_3218): the integrated server's world, plain blocks and state.
package net.minecraft;

public class class_3218 extends class_1937 {
    public class_3218(class_5321<class_1937> registryKey) {
        super(registryKey);
    }
}
