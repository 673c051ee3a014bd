// Stand-in for Minecraft's net.minecraft.client.sound.SoundManager (class_1144): opens a real OpenAL context as the game's sound engine does; vanilla sound plays are recorded by id.
package net.minecraft;

import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_1144 {
    private static final Logger field_5593 = LoggerFactory.getLogger("SoundEngine");

    /** One vanilla sound play: the instance and the delay in ticks it was given. */
    public record Played(class_1113 sound, int delay) {
        public class_2960 id() { return sound.method_4775(); }
    }

    private final List<Played> played = new CopyOnWriteArrayList<>();
    private long device;
    private long context;

    public class_1144(class_315 options) {
        openAl();
    }

    /** Opens the default OpenAL device and makes a context current, as SoundEngine.init does; failing is logged, not fatal. */
    private void openAl() {
        try {
            device = ALC10.alcOpenDevice((ByteBuffer) null);
            if (device == 0L) {
                field_5593.error("Failed to open OpenAL device");
                return;
            }
            ALCCapabilities alcCaps = ALC.createCapabilities(device);
            context = ALC10.alcCreateContext(device, (IntBuffer) null);
            if (context == 0L) {
                field_5593.error("Failed to create OpenAL context");
                ALC10.alcCloseDevice(device);
                device = 0L;
                return;
            }
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(alcCaps);
            field_5593.info("OpenAL initialized on device {}", ALC10.alcGetString(device, ALC10.ALC_DEVICE_SPECIFIER));
        } catch (Throwable t) {
            field_5593.error("Error starting SoundSystem. Turning off sounds & music", t);
            device = 0L;
            context = 0L;
        }
    }

    /** Host side: every vanilla sound played, in order. */
    public List<Played> played() { return Collections.unmodifiableList(played); }

    /** Host side: forget the sounds recorded so far. */
    public void clearPlayed() { played.clear(); }

    public void method_4873(class_1113 sound) {
        method_4872(sound, 0);
    }

    public void method_4872(class_1113 sound, int delay) {
        // The sound is only recorded and never played on the OpenAL context, unlike in the game.
        played.add(new Played(sound, delay));
    }
}
