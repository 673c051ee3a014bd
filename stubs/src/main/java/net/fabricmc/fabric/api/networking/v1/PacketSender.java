// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PacketSender: passed to JOIN listeners; the mod sends nothing through it.
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
