// Stand-in for Minecraft's net.minecraft.client.toast.Toast (class_368): a notification shown in the corner.
package net.minecraft;

public interface class_368 {
}
