// Stand-in for Minecraft's net.minecraft.network.message.SignedMessage (class_7471): only named in a chat event's signature.
package net.minecraft;

public final class class_7471 {
}
