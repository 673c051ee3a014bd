// Stand-in for Minecraft's net.minecraft.client.sound.MovingSoundInstance (class_1101): a sound instance that is ticked while it plays.
package net.minecraft;

public abstract class class_1101 extends class_1102 {
    protected class_1101(class_3414 sound, class_3419 category, class_5819 random) {
        super(sound, category, random);
    }

    /** tick: called once per client tick while the sound plays. */
    public abstract void method_16896();
}
