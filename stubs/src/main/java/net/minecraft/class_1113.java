// Stand-in for Minecraft's net.minecraft.client.sound.SoundInstance (class_1113): a sound to play, named by its id.
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();

    float method_4781();

    /** AttenuationType. */
    enum class_1114 {
        field_5478,
        field_5476
    }
}
