// Stand-in for Minecraft's net.minecraft.sound.SoundCategory (class_3419): the volume category a sound plays in.
package net.minecraft;

public enum class_3419 {
    /**
     * Only this one category exists here, unlike Minecraft's several.
     */
    field_15250
}
