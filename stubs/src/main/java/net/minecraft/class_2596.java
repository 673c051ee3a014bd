// Stand-in for Minecraft's net.minecraft.network.packet.Packet (class_2596): a network packet, applied to the listener of its side.
package net.minecraft;

/**
 * method_11054 has an empty default here; in the game each packet type must define it.
 */
public interface class_2596<T extends class_2547> {
    /** Hands this packet to its handler; server-bound packets are applied by the server, which is not here. */
    default void method_11054(T listener) {
    }
}
