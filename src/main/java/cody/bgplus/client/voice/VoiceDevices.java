package cody.bgplus.client.voice;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Enumerates the Java Sound capture devices the voice mic can open. Devices are
 * identified by their {@link javax.sound.sampled.Mixer.Info} name, which is what
 * the config stores and {@link #openMic} looks up.
 */
@Environment(EnvType.CLIENT)
public final class VoiceDevices {
    /** Stored in {@code voiceMicDevice} to mean "follow the OS default". */
    public static final String DEFAULT = "Default";
    private VoiceDevices() {}

    /**
     * Capture (microphone) device names, {@link #DEFAULT} first. Skips mixers
     * that can't open a {@link TargetDataLine} for the given format, unnamed
     * mixers and duplicate names.
     */
    public static List<String> inputDeviceNames(AudioFormat fmt) {
        List<String> out = new ArrayList<>();
        // DEFAULT is always first, so the list is never empty even when enumeration fails.
        out.add(DEFAULT);
        try {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, fmt);
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                try {
                    Mixer mx = AudioSystem.getMixer(mi);
                    String name = mi.getName();
                    if (!mx.isLineSupported(info)) continue;
                    if (name == null || name.isBlank()) continue;
                    // Identical names from different mixers appear once, and the first one wins.
                    if (!out.contains(name)) out.add(name);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    /**
     * Open and start a mic line for {@code fmt}, honoring the configured device.
     * {@link #DEFAULT}/blank/unknown/unusable falls back to the OS default.
     * Throws on no-mic/permission — callers keep their own backoff around this.
     */
    public static TargetDataLine openMic(String deviceName, AudioFormat fmt, int bufBytes) throws LineUnavailableException {
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, fmt);
        TargetDataLine line = null;
        // Null, blank and DEFAULT skip the lookup and use the system default.
        if (deviceName != null && !deviceName.isBlank() && !deviceName.equals(DEFAULT)) {
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                // The match is exact and case-sensitive. Only the first mixer with that name is
                // tried, even if it can't supply the line.
                if (deviceName.equals(mi.getName())) {
                    try {
                        Mixer mx = AudioSystem.getMixer(mi);
                        if (mx.isLineSupported(info)) line = (TargetDataLine) mx.getLine(info);
                    } catch (Throwable ignored) {}
                    break;
                }
            }
        }
        // An unknown or unsupported device falls back to the system default. If that fails too,
        // the exception goes to the caller.
        if (line == null) line = (TargetDataLine) AudioSystem.getLine(info);
        // Java Sound may open the line with a buffer size other than the one requested.
        line.open(fmt, bufBytes);
        line.start();
        return line;
    }
}
