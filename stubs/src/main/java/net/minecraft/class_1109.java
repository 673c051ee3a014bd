// Stand-in for Minecraft's net.minecraft.client.sound.PositionedSoundInstance (class_1109): a sound at a place, or a "master" UI sound heard everywhere.
package net.minecraft;

public class class_1109 extends class_1102 {
    public class_1109(class_3414 sound, class_3419 category, float volume, float pitch, class_5819 random,
                      boolean repeat, int repeatDelay, class_1113.class_1114 attenuationType, double x, double y, double z) {
        super(sound, category, random);
        // The repeat and repeatDelay arguments are dropped here; the game keeps them.
        this.field_5442 = volume;
        this.field_5441 = pitch;
        this.field_5440 = attenuationType;
        this.field_5439 = x;
        this.field_5450 = y;
        this.field_5449 = z;
    }

    /** master(sound, pitch, volume): master category, no attenuation, relative to the listener. */
    public static class_1109 method_4757(class_3414 sound, float pitch, float volume) {
        return new class_1109(sound, class_3419.field_15250, volume, pitch, class_5819.method_43047(), false, 0,
                class_1113.class_1114.field_5478, 0.0, 0.0, 0.0);
    }

    /** master(sound, pitch) at volume 0.25, as the game does. */
    public static class_1109 method_4758(class_3414 sound, float pitch) {
        return method_4757(sound, pitch, 0.25f);
    }
}
