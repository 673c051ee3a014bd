// Stand-in for Minecraft's net.minecraft.client.sound.SoundInstance (class_1113): a sound to play, named by its id.
package net.minecraft;

public interface class_1113 {
    class_2960 method_4775();

    class_3419 method_4774();

    float method_4781();

    float method_4782();

    double method_4784();

    double method_4779();

    double method_4778();

    class_1114 method_4777();

    /** AttenuationType. */
    enum class_1114 {
        field_5478,
        field_5476
    }
}
