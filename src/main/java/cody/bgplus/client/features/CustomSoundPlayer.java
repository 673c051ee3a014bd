package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;

import org.lwjgl.openal.AL10;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Dependency-free audio playback via LWJGL OpenAL + STB Vorbis (lwjgl-stb,
 * bundled with Minecraft) for .ogg files, and JavaSound for .wav files.
 *
 * - Minecraft's built-in sound system only handles .ogg (no .wav, no .mp3).
 * - Files play one-shot and clean themselves up after completion — no
 *   dependency on the game's music volume or sound-category settings.
 * - Every user-facing feature plays files out of ITS OWN subfolder of
 *   bgplus/sounds/.
 *
 * Layered alerts: "File.ogg@50" starts the sound 50ms later (delays up to 8s),
 * "File.ogg*0.5" scales that layer to half volume (split on the last '*'); both
 * modifiers work in a single token, and any number of ';'-separated layers can
 * play at once (e.g. "Alert A.ogg;Alert B.ogg;Alert C.ogg*0.6@20").
 */
@Environment(EnvType.CLIENT)
public final class CustomSoundPlayer {

    private CustomSoundPlayer() {}

    /** The folder every custom-sound feature reads from. */
    public static Path soundDir(String folderName) {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("sounds").resolve(folderName);
    }

    /** The five feature folders that used to sit directly in the game root. */
    private static final String[] LEGACY_FOLDERS = {
            "fishing-sounds", "hunger-pings", "loot-pings", "party-sounds", "structure-sounds"};

    /**
     * Moves the old root-level sound folders into bgplus/sounds/. The
     * destination folders are always created; a file already present there
     * is never overwritten.
     */
    public static void migrateLegacyFolders() {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        for (String name : LEGACY_FOLDERS) {
            Path newDir = soundDir(name);
            // Skip this folder entirely if the destination can't be created.
            try { Files.createDirectories(newDir); } catch (IOException e) { continue; }
            Path oldDir = gameDir.resolve(name);
            if (!Files.isDirectory(oldDir)) continue;
            try {
                try (Stream<Path> files = Files.list(oldDir)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        // Subfolders are not moved; they stay behind and also keep the old folder
                        // from being deleted.
                        if (Files.isDirectory(f)) continue;
                        Path target = newDir.resolve(f.getFileName());
                        // An existing destination file wins, and the old copy stays where it is.
                        if (Files.exists(target)) continue;
                        try {
                            Files.move(f, target);
                        } catch (IOException ignored) {
                            // Leave it in the old folder.
                        }
                    }
                }
                // Drop the old folder once empty. Leave it if anything is still inside.
                try (Stream<Path> rem = Files.list(oldDir)) {
                    // Deleted only when empty, so files that failed to move or were skipped are
                    // never lost.
                    if (rem.findAny().isEmpty()) Files.delete(oldDir);
                }
            } catch (IOException ignored) { }
        }
    }

    /**
     * Plays an alert sound from the given folder at the given volume. Each
     * ';'-separated layer can carry an optional delay (@ms) and per-layer volume
     * multiplier (*mult, 0-1) — see parseLayers. Missing or unreadable files are
     * logged, not thrown.
     */
    public static void play(Path folder, String filename, float volume) {
        // A volume of zero or less plays nothing, so no files are resolved or read.
        if (volume <= 0f || filename == null) return;
        for (Layer ly : parseLayers(filename)) {
            // The layer multiplier is at most 1, so a layer can only be quieter than the base
            // volume.
            float v = volume * ly.volMul();
            scheduleLayer(ly.delayMs(), () -> playFile(folder, ly.name(), v));
        }
    }

    /**
     * Plays a vanilla (already-loaded) sound by id, with the same layered syntax
     * as {@link #play} — e.g. "minecraft:entity.player.levelup@100".
     */
    public static void playVanilla(String idSpec, float volume) {
        if (volume <= 0f || idSpec == null) return;
        for (Layer ly : parseLayers(idSpec)) {
            float v = volume * ly.volMul();
            // Even a layer with no delay is queued to the client thread, because this may run on
            // the scheduler thread.
            scheduleLayer(ly.delayMs(), () -> class_310.method_1551().execute(() -> {
                try {
                    class_2960 id = class_2960.method_60654(ly.name());
                    class_3414 ev = class_3414.method_47908(id);
                    class_310.method_1551().method_1483()
                            .method_4873(class_1109.method_4757(ev, 1.0f, v));
                } catch (Exception ignored) { }
            }));
        }
    }

    // ── Layered sounds ("File.ogg@50;Other.ogg*0.6") ─────────────────────────
    // A single alert can start several sounds at once, each optionally delayed
    // and individually scaled.

    /** One sound layer: file (or ns:id) name, ms delay before it starts, and a per-layer volume multiplier (0-1). */
    @Environment(EnvType.CLIENT)
    public record Layer(String name, int delayMs, float volMul) {}

    /**
     * One daemon thread runs every delayed layer, so pending alerts never keep the game from
     * exiting.
     */
    private static final ScheduledExecutorService LAYER_SCHED =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "bgplus-alert-layers");
                t.setDaemon(true);
                return t;
            });

    /**
     * Parses an alert sound spec into its layers. Layers are ';'-separated. Each
     * layer may carry an optional @delay-ms (0-8000) and a per-layer volume
     * multiplier as *mult (clamped to 0-1) — either or both, e.g.
     * "X.ogg@50;Y.ogg*0.6" or "X.ogg*0.5@100".
     */
    public static List<Layer> parseLayers(String spec) {
        List<Layer> out = new ArrayList<>();
        if (spec == null) return out;
        for (String raw : spec.split(";")) {
            String tok = raw.trim();
            if (tok.isEmpty()) continue;
            // Split out the *mult volume multiplier (last '*'). Applies to any
            // layer, including a plain file — "Sound.ogg*0.5" plays at half volume.
            float volMul = 1f;
            int star = tok.lastIndexOf('*');
            // A position above 0 means a '*' at the very start is treated as part of the name and
            // never as a multiplier.
            if (star > 0) {
                // A delay written after the multiplier ("*0.5@100") is kept on the token for the
                // @delay step below.
                String mul = tok.substring(star + 1);
                int mulAt = mul.indexOf('@');
                String rest = mulAt >= 0 ? mul.substring(mulAt) : "";
                if (mulAt >= 0) mul = mul.substring(0, mulAt);
                try {
                    // Clamped to 0..1, so "*2" acts as 1 and "*-1" acts as 0.
                    volMul = Math.max(0f, Math.min(1f, Float.parseFloat(mul.trim())));
                    tok = (tok.substring(0, star).trim() + rest).trim();
                } catch (NumberFormatException ignored) { /* not a multiplier — leave the token intact */ }
            }
            // Split out the @delay-ms (last '@'). "id@100" / "X.ogg@50; Y.ogg@100".
            int delayMs = 0;
            int at = tok.lastIndexOf('@');
            if (at > 0) {
                try {
                    // Clamped to 0..8000 ms, so "@99999" waits 8 s.
                    delayMs = Math.max(0, Math.min(8000, Integer.parseInt(tok.substring(at + 1).trim())));
                    tok = tok.substring(0, at).trim();
                } catch (NumberFormatException ignored) { /* not a delay — leave the token intact */ }
            }
            // A token made only of modifiers is left empty and dropped.
            if (!tok.isEmpty()) out.add(new Layer(tok, delayMs, volMul));
        }
        return out;
    }

    private static void scheduleLayer(int delayMs, Runnable r) {
        // No delay runs on the calling thread right away, which keeps single-layer alerts free of
        // scheduler latency.
        if (delayMs <= 0) r.run();
        else LAYER_SCHED.schedule(r, delayMs, TimeUnit.MILLISECONDS);
    }

    private static void playFile(Path folder, String filename, float volume) {

        // Runs on the scheduler thread for delayed layers, so the disk lookup happens off the
        // render thread.
        File file = resolveFile(folder, filename);
        if (file == null) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Custom sound not found: {} (searched in {})", filename, folder);
            return;
        }

        // OpenAL calls must run on the render thread.
        class_310.method_1551().execute(() -> {
            String lower = file.getName().toLowerCase();
            if (lower.endsWith(".wav")) {
                playWav(file, volume);
            } else {
                playOgg(file, volume);
            }
        });
    }

    /**
     * Tries the filename as-typed, then as filename.ogg, then filename.wav.
     */
    private static File resolveFile(Path folder, String filename) {
        // An exact name with an extension is tried first, so "a.ogg" never becomes "a.ogg.ogg".
        File f = folder.resolve(filename).toFile();
        if (f.exists()) return f;

        String lower = filename.toLowerCase();
        if (!lower.endsWith(".ogg") && !lower.endsWith(".wav")) {
            f = folder.resolve(filename + ".ogg").toFile();
            if (f.exists()) return f;
            f = folder.resolve(filename + ".wav").toFile();
            if (f.exists()) return f;
        }
        return null;
    }

    // ── OGG (Ogg Vorbis) via STB Vorbis + OpenAL ─────────────────────────────

    private static void playOgg(File file, float volume) {

        ByteBuffer fileBuffer = null;
        ShortBuffer pcm = null;
        try {
            // Read the file into a direct buffer STB can seek through.
            byte[] bytes = Files.readAllBytes(file.toPath());
            // STB needs an off-heap buffer; freeing it is left to the finally block on any early
            // return.
            fileBuffer = MemoryUtil.memAlloc(bytes.length);
            fileBuffer.put(bytes).flip();

            // A null decoder means the file couldn't be opened; a common cause
            // for an .ogg file is Ogg Opus, which STB Vorbis can't decode.
            long decoder;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                decoder = STBVorbis.stb_vorbis_open_memory(fileBuffer, stack.mallocInt(1), null);
            }
            // On this path the decoder was never opened, so there is nothing to close.
            if (decoder == 0) {
                warnPlayer(file.getName(), "Couldn't open OGG - must be OGG Vorbis (not OGG Opus). "
                        + "Re-export from Audacity as OGG Vorbis.");
                return;
            }

            int channels, sampleRate;
            try (STBVorbisInfo info = STBVorbisInfo.malloc()) {
                STBVorbis.stb_vorbis_get_info(decoder, info);
                channels = info.channels();
                sampleRate = info.sample_rate();
            }

            // Decode the whole stream into one buffer of the exact length.
            int numSamples = STBVorbis.stb_vorbis_stream_length_in_samples(decoder);
            if (numSamples <= 0) {
                STBVorbis.stb_vorbis_close(decoder);
                warnPlayer(file.getName(), "OGG reported 0 samples - re-export at 44100 or 48000 Hz as OGG Vorbis Quality 5.");
                return;
            }

            // Samples are counted per channel, so stereo needs twice as many shorts.
            pcm = MemoryUtil.memAllocShort(numSamples * channels);
            STBVorbis.stb_vorbis_get_samples_short_interleaved(decoder, channels, pcm);
            STBVorbis.stb_vorbis_close(decoder);
            // The compressed data is no longer needed once decoded; nulling the field stops the
            // finally block freeing it twice.
            MemoryUtil.memFree(fileBuffer);
            fileBuffer = null;

            submitToAL(pcm, channels, sampleRate, volume, file.getName());
            // submitToAL frees pcm, so it is nulled to stop the finally block freeing it again.
            pcm = null; // already freed by submitToAL

        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to read OGG '{}': {}", file.getName(), e.getMessage());
        } finally {
            if (pcm != null) MemoryUtil.memFree(pcm);
            if (fileBuffer != null) MemoryUtil.memFree(fileBuffer);
        }
    }

    // ── WAV via JavaSound + OpenAL ───────────────────────────────────────────

    private static void playWav(File file, float volume) {
        try (AudioInputStream raw = AudioSystem.getAudioInputStream(file)) {
            AudioFormat original = raw.getFormat();

            // OpenAL wants 16-bit signed little-endian PCM. Convert if needed.
            AudioFormat target = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED,
                    original.getSampleRate(), 16, original.getChannels(),
                    original.getChannels() * 2, original.getSampleRate(), false);

            AudioInputStream pcmStream;
            // Data already in the target layout is used as read, avoiding a pointless conversion.
            if (formatsCompatible(original, target)) {
                pcmStream = raw;
            } else {
                // Throws IllegalArgumentException when JavaSound has no converter; that is handled
                // below.
                pcmStream = AudioSystem.getAudioInputStream(target, raw);
            }

            byte[] pcmBytes = pcmStream.readAllBytes();
            int channels   = target.getChannels();
            int sampleRate = (int) target.getSampleRate();

            ByteBuffer buf = MemoryUtil.memAlloc(pcmBytes.length);
            try {
                buf.put(pcmBytes).flip();
                // Any channel count other than 1 is sent as stereo.
                int alFormat = channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
                int alBuffer = AL10.alGenBuffers();
                AL10.alBufferData(alBuffer, alFormat, buf, sampleRate);
                launchSource(alBuffer, volume, file.getName());
            } finally {
                // alBufferData copies the samples into the AL buffer, so the native copy can be
                // freed right after the upload.
                MemoryUtil.memFree(buf);
            }

        } catch (UnsupportedAudioFileException e) {
            warnPlayer(file.getName(), "Not a supported WAV format. Try re-saving as standard PCM WAV (16-bit, 44100 Hz, stereo or mono).");
        } catch (IllegalArgumentException e) {
            warnPlayer(file.getName(), "WAV conversion failed - try re-saving as 16-bit PCM WAV at 44100 Hz.");
            BlockgamePlus.LOGGER.warn("[Blockgame+] WAV conversion failed for '{}': {}", file.getName(), e.getMessage());
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to read WAV '{}': {}", file.getName(), e.getMessage());
        }
    }

    private static boolean formatsCompatible(AudioFormat src, AudioFormat target) {
        return src.getEncoding() == AudioFormat.Encoding.PCM_SIGNED
                && src.getSampleSizeInBits() == 16
                && !src.isBigEndian()
                && src.getChannels() == target.getChannels();
    }

    // ── OpenAL helpers ────────────────────────────────────────────────────────

    /** Uploads the PCM data into an AL buffer, frees it, and starts playback. */
    private static void submitToAL(ShortBuffer pcm, int channels, int sampleRate,
                                   float volume, String label) {
        int alFormat = channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
        int alBuffer = AL10.alGenBuffers();
        AL10.alBufferData(alBuffer, alFormat, pcm, sampleRate);
        MemoryUtil.memFree(pcm); // data now lives in the AL buffer

        launchSource(alBuffer, volume, label);
    }

    private static void launchSource(int alBuffer, float volume, String label) {
        int source = AL10.alGenSources();
        // Relative to the listener, so the sound plays at the same level wherever the player is or
        // looks.
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
        // Max gain is raised so volumes above 1 are not capped at the default.
        AL10.alSourcef(source, AL10.AL_MAX_GAIN, Math.max(1f, volume));
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
        AL10.alSourcei(source, AL10.AL_BUFFER, alBuffer);
        AL10.alSourcePlay(source);

        // Clean up once the sound finishes, without blocking playback.
        Thread cleanup = new Thread(() -> {
            // Polls every 50 ms on its own thread; a source that never leaves the playing state
            // keeps this thread running.
            while (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) {
                try { Thread.sleep(50); } catch (InterruptedException ignored) { }
            }
            // Deletion goes back to the client thread because OpenAL calls are made there.
            class_310.method_1551().execute(() -> {
                AL10.alDeleteSources(source);
                AL10.alDeleteBuffers(alBuffer);
            });
        }, "bgplus-sound-cleanup-" + label);
        cleanup.setDaemon(true);
        cleanup.start();
    }

    /** Logs the problem and, when in game, shows it to the player in chat. */
    private static void warnPlayer(String filename, String hint) {
        BlockgamePlus.LOGGER.warn("[Blockgame+] Sound '{}': {}", filename, hint);
        class_310 mc = class_310.method_1551();
        // Outside a world there is no player, so the message only goes to the log.
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470(
                    "\u00a7c[Blockgame+] '" + filename + "': " + hint), false);
        }
    }
}
