// Stand-in for Minecraft's net.minecraft.client.render.BuiltBuffer (class_9801): an (empty) finished buffer.
package net.minecraft;

/**
 * Holds nothing here; Minecraft's built buffer owns vertex memory and is closed after use.
 */
public class class_9801 {
    class_9801() {
    }
}
