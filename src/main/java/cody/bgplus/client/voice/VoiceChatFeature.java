package cody.bgplus.client.voice;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Proximity voice for modded players. Captures the local mic while push-to-talk
 * is held or voice activation is on, and sends 20ms PCM frames (16 kHz, 16-bit
 * mono) to the backend {@code /voice} WebSocket, which relays them to others in
 * the same channel. Incoming frames are attenuated by distance unless a server
 * channel or voice group is active.
 *
 * Frame wire format (little-endian):
 *   [u8 nameLen][name bytes][u8 dimLen][dim bytes]
 *   [i32 x][i32 y][i32 z][s16 pcm...]
 */
@Environment(EnvType.CLIENT)
public final class VoiceChatFeature {
    private VoiceChatFeature() {}

    /**
     * Signed, little-endian, 16 kHz mono. The sample decoding in passesGate and scale and the PCM
     * part of the wire frame all assume this layout.
     */
    private static final AudioFormat FORMAT = new AudioFormat(16000.0F, 16, 1, true, false);
    /**
     * 20 ms at 16 kHz is 320 samples, and at 2 bytes each that makes 640 bytes per frame.
     */
    private static final int FRAME_BYTES = 640;
    // ~2 s of 20 ms frames. Drops the oldest on overflow so a stall never builds lag.
    private static final BlockingQueue<byte[]> playQueue = new ArrayBlockingQueue<>(96);
    private static volatile boolean started = false;
    private static volatile boolean transmitting = false;
    private static volatile boolean micWarned = false;
    private static volatile String selfName = "";
    private static volatile String selfDim = "";
    private static volatile String serverKey = "sp";
    private static volatile int selfX, selfY, selfZ;

    // The most recently heard speaker and when their last frame arrived. Written
    // on the audio thread, read from the client thread, hence volatile.
    private static volatile String lastSpeaker = "";
    private static volatile long lastSpeakerMs = 0;

    /** The speaker to show in the HUD, or "" once they've been silent for 600 ms. */
    public static String currentSpeaker() {
        // This uses the same 600 ms window as isSpeaking.
        return (System.currentTimeMillis() - lastSpeakerMs) < 600 ? lastSpeaker : "";
    }

    /** Every voice-chat user heard within {@code windowMs}, sorted case-insensitively.
     *  Entries older than a further minute are pruned. */
    public static List<String> recentSpeakers(long windowMs) {
        long cut = System.currentTimeMillis() - windowMs;
        // Pruning keeps entries up to a minute past the window. With windowMs 5000, only entries
        // older than 65 s are removed.
        recent.values().removeIf(t -> t < cut - 60_000);
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Long> e : recent.entrySet()) {
            if (e.getValue() >= cut) out.add(e.getKey());
        }
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** Per-player time (millis) of the last received frame. */
    private static final Map<String, Long> recent = new ConcurrentHashMap<>();

    /** True while this player is on voice right now (spoke within the speaker window). */
    public static boolean isSpeaking(String user) {
        Long t = recent.get(user);
        return t != null && System.currentTimeMillis() - t < 600;
    }
    public static void register() {
        // A repeat call returns before installing the sink or starting more threads.
        if (started) return;
        started = true;
        VoiceClient.setFrameSink(VoiceChatFeature::handleIncoming);
        // Always-on capture: the thread ticks frequently and only reads the mic
        // while it should transmit (gated on config + PTT inside the loop), so
        // toggling voice on/off or PTT takes effect live without restarting.
        Thread cap = new Thread(VoiceChatFeature::captureLoop, "bgplus-voice-capture");
        Thread play = new Thread(VoiceChatFeature::playbackLoop, "bgplus-voice-playback");
        // Daemon threads do not keep the JVM alive when the game exits.
        cap.setDaemon(true); play.setDaemon(true); cap.start(); play.start();
    }

    public static void setTransmitting(boolean tx) { transmitting = tx; }
    /**
     * PTT alone is not enough. Voice must also be active.
     */
    public static boolean isTransmitting() { return transmitting && active(); }

    public static boolean active() {
        return ModConfig.get().voiceChatEnabled && ServerGuard.isAllowed() && !ModConfig.get().communityToken.isBlank();
    }

    // ── Per-player mute / volume ──────────────────────────────────────────

    /**
     * True when the user has joined a server voice channel or set a voice group —
     * those are heard regardless of dimension or distance. False for the default
     * nearby channel, which stays distance + same-dimension gated.
     */
    private static boolean globalMode() {
        ModConfig c = ModConfig.get();
        boolean chan = c.voiceActiveChannel != null && !c.voiceActiveChannel.isBlank();
        boolean grp = c.voiceGroup != null && !c.voiceGroup.isBlank();
        return chan || grp;
    }

    private static boolean isMuted(ModConfig cfg, String user) {
        if (cfg.voiceMutedPlayers == null) return false;
        for (String m : cfg.voiceMutedPlayers) if (m.equalsIgnoreCase(user)) return true;
        return false;
    }

    private static int playerVolume(ModConfig cfg, String user) {
        if (cfg.voicePlayerVolumes == null) return 100;
        Integer v = cfg.voicePlayerVolumes.get(user);
        // The exact key is tried first, then any key that differs only in case.
        if (v == null) { // case-insensitive fallback
            for (Map.Entry<String, Integer> e : cfg.voicePlayerVolumes.entrySet()) {
                if (e.getKey().equalsIgnoreCase(user)) { v = e.getValue(); break; }
            }
        }
        // Values are clamped to 0–200, so a stored 250 plays at 200.
        return v == null ? 100 : Math.max(0, Math.min(200, v));
    }

    public static boolean muted(String user) { return isMuted(ModConfig.get(), user); }
    public static int volumeOf(String user) { return playerVolume(ModConfig.get(), user); }

    /** Toggle a user's mute. Returns the new muted state. */
    public static boolean toggleMute(String user) {
        ModConfig cfg = ModConfig.get();
        if (cfg.voiceMutedPlayers == null) cfg.voiceMutedPlayers = new ArrayList<>();
        boolean nowMuted;
        // Removing every case variant unmutes the user. Only when none is found is the user added.
        if (cfg.voiceMutedPlayers.removeIf(m -> m.equalsIgnoreCase(user))) nowMuted = false;
        else { cfg.voiceMutedPlayers.add(user); nowMuted = true; }
        AutoConfig.getConfigHolder(ModConfig.class).save();
        return nowMuted;
    }

    /** Set a user's playback volume 0-200 (100 = unity, default when unset). */
    public static void setVolume(String user, int pct) {
        ModConfig cfg = ModConfig.get();
        if (cfg.voicePlayerVolumes == null) cfg.voicePlayerVolumes = new HashMap<>();
        // Any case variant is removed first, so each user has at most one volume entry.
        cfg.voicePlayerVolumes.entrySet().removeIf(e -> e.getKey().equalsIgnoreCase(user));
        int v = Math.max(0, Math.min(200, pct));
        if (v != 100) cfg.voicePlayerVolumes.put(user, v); // 100 = default, don't store
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    // ── Server voice channels ─────────────────────────────────────────────
    // joinChannel/leaveChannel persist the choice AND force the voice socket to
    // drop, so the next tick reconnects under the new scope.

    public static void joinChannel(String id, String name) {
        ModConfig c = ModConfig.get();
        // The id is trimmed, and null becomes blank, which inChannel and tick treat as no channel.
        c.voiceActiveChannel = id == null ? "" : id.trim();
        c.voiceActiveChannelName = name == null ? "" : name;
        AutoConfig.getConfigHolder(ModConfig.class).save();
        // The reconnect on a later tick is still subject to VoiceClient's 4 s spacing between
        // attempts.
        VoiceClient.close();
    }
    public static void leaveChannel() { joinChannel("", ""); }
    /** The server channel id we're currently in, or blank when not in a channel. */
    public static String activeChannelId() { return ModConfig.get().voiceActiveChannel; }
    /** The server channel name we're currently in, or blank when not in a channel. */
    public static String activeChannelName() { return ModConfig.get().voiceActiveChannelName; }
    /** True when the user has picked a server channel but not yet left it. */
    public static boolean inChannel() {
        String id = ModConfig.get().voiceActiveChannel;
        return id != null && !id.isBlank();
    }

    /** Called from the client tick — updates our position and (re)connects the voice socket. */
    public static void tick() {
        class_310 mc = class_310.method_1551();
        // The socket is closed on every tick while inactive or while there is no player.
        if (!active() || mc.field_1724 == null) { VoiceClient.close(); return; }
        try {
            selfX = (int) Math.round(mc.field_1724.method_23317());
            selfY = (int) Math.round(mc.field_1724.method_23318());
            selfZ = (int) Math.round(mc.field_1724.method_23321());
            selfDim = mc.field_1724.method_37908().method_27983().method_29177().toString();
            selfName = mc.field_1724.method_7334().getName();
            class_642 srv = mc.method_1558();
            // The server address is lowercased, and characters outside a-z, 0-9, '.', '_' and '-'
            // become '_'. "Play.Example:25565" becomes "play.example_25565". Without a server
            // entry the key is "sp".
            serverKey = (srv != null && srv.field_3761 != null) ? srv.field_3761.toLowerCase().replaceAll("[^a-z0-9._-]", "_") : "sp";
        } catch (Throwable ignored) {}
        // Scope: a joined server voice channel → vc:<id>; else a voice group →
        // g:<group>; else proximity chat among modded players → p:<server>.
        ModConfig cfg = ModConfig.get();
        // Every "/party" occurrence is replaced. VoiceClient still appends "/voice" if the result
        // doesn't end with it.
        String voiceUrl = cfg.partyRelayUrl.replace("/party", "/voice");
        String channel;
        // The precedence here matches globalMode. Group names are lowercased, but channel ids are
        // only trimmed.
        if (cfg.voiceActiveChannel != null && !cfg.voiceActiveChannel.isBlank()) {
            channel = "vc:" + cfg.voiceActiveChannel.trim();
        } else if (cfg.voiceGroup != null && !cfg.voiceGroup.isBlank()) {
            channel = "g:" + cfg.voiceGroup.trim().toLowerCase();
        } else {
            channel = "p:" + serverKey;
        }
        VoiceClient.ensure(voiceUrl, channel, cfg.communityUsername);
    }

    // ── Capture ───────────────────────────────────────────────────────────

    private static void captureLoop() {
        TargetDataLine mic = null;
        byte[] buf = new byte[FRAME_BYTES];
        // Always-on capture: the thread only reads the mic while it should
        // actually transmit — either an open mic (voiceActivation) or the PTT key
        // being held. Otherwise it polls every ~20ms and releases the mic.
        while (true) {
            try {
                ModConfig cfg = ModConfig.get();
                // Sending needs voice active, a live socket, no self-mute or deafen, and either
                // open mic or PTT held.
                boolean tx = active() && VoiceClient.isConnected()
                        && !cfg.voiceSelfMuted && !cfg.voiceDeafened
                        && (cfg.voiceActivation || transmitting);
                if (!tx) {
                    // The mic is released whenever sending stops, so other applications can use
                    // it.
                    if (mic != null) { try { mic.stop(); mic.close(); } catch (Throwable ignored) {} mic = null; }
                    Thread.sleep(20);
                    continue;
                }
                if (mic == null) {
                    mic = openMic();
                    // openMic returns null on failure and warns only once. Retries come every 60
                    // ms after that.
                    if (mic == null) { Thread.sleep(60); continue; }
                }
                // TargetDataLine.read blocks until the buffer fills, so each pass takes about one
                // 20 ms frame.
                int n = mic.read(buf, 0, buf.length);
                if (n > 0 && passesGate(buf, n)) VoiceClient.sendFrame(buildFrame(buf, n));
            } catch (InterruptedException ie) { return; }
            catch (Throwable t) {
                // Drop and recreate the mic on any failure (device unplugged etc.).
                if (mic != null) { try { mic.close(); } catch (Throwable ignored) {} mic = null; }
                // An interrupt during the failure backoff ends the thread.
                try { Thread.sleep(200); } catch (InterruptedException ie) { return; }
            }
        }
    }

    // ── Noise gate (transmit-side) ────────────────────────────────────────
    // Gates on the RMS of the raw 16-bit PCM. The threshold is gate * 30; once
    // open, the gate holds for 250 ms so word endings aren't cut off.
    private static volatile long gateOpenUntil = 0;
    /**
     * This is used by playbackLoop to close an idle speaker line, not by the noise gate.
     */
    private static final long IDLE_CLOSE_MS = 220L;
    /** Returns true if this frame should be sent. Mutates gateOpenUntil. */
    private static boolean passesGate(byte[] buf, int n) {
        int gate = ModConfig.get().voiceNoiseGate;
        if (gate <= 0) return true;                 // 0 = gate off, always send
        long sumSq = 0; int samples = 0;
        for (int i = 0; i + 1 < n; i += 2) {        // 16-bit little-endian mono
            // The low byte is masked and the high byte keeps its sign through the short cast.
            // Bytes 0x34, 0x12 give 0x1234, which is 4660.
            int s = (short) ((buf[i] & 0xFF) | (buf[i + 1] << 8));
            sumSq += (long) s * s;
            samples++;
        }
        double rms = samples > 0 ? Math.sqrt((double) sumSq / samples) : 0;
        // Gate 10 needs an RMS of at least 300. Full-scale 16-bit audio tops out near 32767.
        double threshold = gate * 30.0;
        long now = System.currentTimeMillis();
        if (rms >= threshold) { gateOpenUntil = now + 250; return true; }  // voice → open + hold
        return now < gateOpenUntil;                                        // within hold, else mute
    }

    private static byte[] buildFrame(byte[] pcm, int n) {
        byte[] name = selfName.getBytes(StandardCharsets.UTF_8);
        byte[] dim = selfDim.getBytes(StandardCharsets.UTF_8);
        // Each length has a one-byte prefix, so it is capped at 255. Truncation can split a
        // multi-byte UTF-8 character.
        int nl = Math.min(name.length, 255), dl = Math.min(dim.length, 255);
        // This is an exact size. A 6-byte name, a 19-byte dimension and 640 PCM bytes give
        // 1+6+1+19+12+640 = 679.
        ByteBuffer bb = ByteBuffer.allocate(1 + nl + 1 + dl + 12 + n).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) nl).put(name, 0, nl);
        bb.put((byte) dl).put(dim, 0, dl);
        bb.putInt(selfX).putInt(selfY).putInt(selfZ);
        bb.put(pcm, 0, n);
        return bb.array();
    }

    // ── Receive + playback ────────────────────────────────────────────────

    private static void handleIncoming(byte[] pkt) {
        try {
            ModConfig cfg = ModConfig.get();
            if (!cfg.voiceChatEnabled) return;
            // The fixed header is 14 bytes: two length bytes and three ints. A length byte that
            // points past the end of the packet throws BufferUnderflowException, which the outer
            // catch swallows, so the frame is dropped.
            if (pkt == null || pkt.length < 15) return;
            ByteBuffer bb = ByteBuffer.wrap(pkt).order(ByteOrder.LITTLE_ENDIAN);
            int nl = bb.get() & 0xFF; byte[] nb = new byte[nl]; bb.get(nb);
            int dl = bb.get() & 0xFF; byte[] db = new byte[dl]; bb.get(db);
            String name = new String(nb, StandardCharsets.UTF_8);
            String dim = new String(db, StandardCharsets.UTF_8);
            int sx = bb.getInt(), sy = bb.getInt(), sz = bb.getInt();
            byte[] pcm = new byte[bb.remaining()];
            bb.get(pcm);

            // Track recency for the HUD elements even when we won't play the audio.
            recent.put(name, System.currentTimeMillis());
            if (isMuted(cfg, name)) return;          // per-player mute
            double gain = 1.0;
            if (!globalMode()) {
                // Default nearby chat: distance + same-dimension gated.
                if (!dim.equals(selfDim)) return;    // drop cross-dimension audio
                double dx = sx - selfX, dy = sy - selfY, dz = sz - selfZ;
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                // The range never drops below 8 blocks. With range 32 and a speaker 16 blocks
                // away, f is 0.5 and gain is 0.25.
                int range = Math.max(8, ModConfig.get().voiceProximityRange);
                if (dist >= range) return;           // outside proximity
                double f = 1.0 - (dist / range);
                gain = f * f; // quadratic falloff — close players loud, distant ones quiet
            }
            // (channel/group skip the distance gate entirely)
            gain *= (playerVolume(cfg, name) / 100.0);   // apply per-player volume
            // A near-zero gain, such as a per-player volume of 0, skips playback and does not
            // update the HUD speaker.
            if (gain <= 0.001) return;
            // Frames at unity gain are queued unscaled, which saves a pass over the samples.
            if (Math.abs(gain - 1.0) > 0.001) scale(pcm, gain);
            lastSpeaker = name; lastSpeakerMs = System.currentTimeMillis();   // voice-chat HUD speaker
            if (!playQueue.offer(pcm)) playQueue.poll(); // drop oldest if playback stalls
        } catch (Throwable ignored) {}
    }

    private static TargetDataLine openMic() {
        try {
            // Mic failure (none / no permission) is expected — log it once as a
            // warning. Honors the user's selected capture device (Default = system default).
            return VoiceDevices.openMic(ModConfig.get().voiceMicDevice, FORMAT, FRAME_BYTES * 8);
        } catch (Throwable t) {
            if (!micWarned) {
                micWarned = true;
                BlockgamePlus.LOGGER.warn("[Blockgame+] Voice: no usable microphone ({}). You can still hear others.", t.toString());
            }
            return null;
        }
    }

    private static void playbackLoop() {
        SourceDataLine spk = null;
        long lastWrite = 0;
        // The speaker line is opened only while there is audio to play and closed
        // again once playback goes idle or voice is disabled/deafened.
        while (true) {
            try {
                // The timed poll keeps the idle-close and config checks running even when no
                // frames arrive.
                byte[] frame = playQueue.poll(60, TimeUnit.MILLISECONDS);
                ModConfig cfg = ModConfig.get();
                long now = System.currentTimeMillis();
                boolean playable = frame != null && cfg.voiceChatEnabled && !cfg.voiceDeafened;

                if (playable) {
                    if (spk == null) spk = openSpeaker();   // lazily (re)open
                    if (spk != null) {
                        int vol = cfg.voiceVolume;
                        // Master volume stacks on the per-player gain. For example, per-player 150
                        // with master 50 gives 0.75. Only the lower end is clamped, and scale
                        // clips any overshoot.
                        if (vol != 100) scale(frame, Math.max(0, vol) / 100.0);
                        spk.write(frame, 0, frame.length);
                        lastWrite = now;
                    }
                } else if (!cfg.voiceChatEnabled || cfg.voiceDeafened) {
                    // Queued frames are discarded while disabled or deafened, so stale speech is
                    // not played when voice resumes.
                    playQueue.clear();
                }

                // Idle/disabled → drain + close so no audio line is held while
                // silent. ~220ms lets the line survive short gaps between words.
                if (spk != null && (now - lastWrite > IDLE_CLOSE_MS || !cfg.voiceChatEnabled || cfg.voiceDeafened)) {
                    try { spk.flush(); spk.close(); } catch (Throwable ignored) {}
                    spk = null;
                }
            } catch (InterruptedException ie) { return; }
            catch (Throwable t) {
                if (spk != null) { try { spk.close(); } catch (Throwable ignored) {} spk = null; }
                try { Thread.sleep(200); } catch (InterruptedException ie) { return; }
            }
        }
    }

    private static SourceDataLine openSpeaker() {
        try {
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, FORMAT);
            SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
            line.open(FORMAT, FRAME_BYTES * 16); // ~0.3 s buffer
            line.start();
            return line;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Scale 16-bit little-endian PCM in place by gain (0..1+), with clipping. */
    private static void scale(byte[] pcm, double g) {
        for (int i = 0; i + 1 < pcm.length; i += 2) {
            int s = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            // Products are clipped to the 16-bit range. 20000 × 2.0 gives 40000, which becomes
            // 32767. The cast truncates toward zero.
            s = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s * g));
            pcm[i] = (byte) (s & 0xFF);
            pcm[i + 1] = (byte) ((s >> 8) & 0xFF);
        }
    }
}
