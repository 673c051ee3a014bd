// Stand-in for Minecraft's net.minecraft.network.listener.ClientPlayPacketListener (class_2602): the client's handlers for the server packets the mod hooks.
package net.minecraft;

public interface class_2602 extends class_2547 {
    void method_17587(class_3944 packet);

    void method_11153(class_2649 packet);

    void method_11102(class_2645 packet);

    void method_43596(class_7439 packet);
}
