// Stand-in for Minecraft's net.minecraft.network.message.MessageSignatureData (class_7469): the signature bytes of a player chat message.
package net.minecraft;

public record class_7469(byte[] comp_925) {
}
