// Stand-in for Minecraft's net.minecraft.network.message.MessageType (class_2556): only its Parameters type, named in a chat event's signature.
package net.minecraft;

public final class class_2556 {
    private class_2556() {}

    public static final class class_7602 {
    }
}
