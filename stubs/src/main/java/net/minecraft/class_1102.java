// Stand-in for Minecraft's net.minecraft.client.sound.AbstractSoundInstance (class_1102): a sound instance's id, volume, pitch, position and attenuation as plain fields.
package net.minecraft;

public abstract class class_1102 implements class_1113 {
    protected final class_2960 field_5448;
    protected final class_5819 field_38800;
    protected float field_5442 = 1.0f;
    protected float field_5441 = 1.0f;
    protected double field_5439;
    protected double field_5450;
    protected double field_5449;
    protected class_1113.class_1114 field_5440 = class_1113.class_1114.field_5476;

    protected class_1102(class_3414 sound, class_3419 category, class_5819 random) {
        this(sound.comp_3319(), category, random);
    }

    /**
     * The category is ignored here, while the game keeps it and returns it from getCategory.
     */
    protected class_1102(class_2960 soundId, class_3419 category, class_5819 random) {
        this.field_5448 = soundId;
        this.field_38800 = random;
    }

    @Override
    public class_2960 method_4775() { return field_5448; }

    @Override
    public float method_4781() { return field_5442; }

    @Override
    public String toString() { return "SoundInstance[" + field_5448 + "]"; }
}
