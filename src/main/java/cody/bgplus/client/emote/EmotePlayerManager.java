package cody.bgplus.client.emote;

import cody.bgplus.client.dialogue.DialogueAnimation;
import cody.bgplus.client.dialogue.DialoguePose;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Tracks which players are currently emoting and where each one is in their
 * clip. An active entry maps the player UUID to the {@link Emote} it is
 * playing and the wall-clock time the playback started.
 *
 * <p>{@link #pose(UUID, long)} samples the clip at the current play-head time,
 * applies the emote's speed multiplier, and returns the sampled
 * {@link DialoguePose} -- or {@code null} if the player is not emoting.
 *
 * <p>Looping emotes pass the unclamped elapsed time to the clip sampler.
 * Once-mode emotes have their time clamped to {@code clip.duration}; when the
 * play-head passes the end, the entry is removed (or starts blending out) during
 * the {@code pose()} call.
 */
@Environment(EnvType.CLIENT)
public final class EmotePlayerManager {

    /**
     * Never instantiated; all state lives in the static map.
     */
    private EmotePlayerManager() {}

    @Environment(EnvType.CLIENT)
    private static final class Active {
        final Emote emote;
        final long startMs;
        /**
         * Zero means no blend-out has started; any positive value is the wall-clock time the fade
         * began.
         */
        long stopAtMs;

        Active(Emote emote, long start) {
            this.emote = emote;
            this.startMs = start;
        }
    }

    /**
     * Concurrent map because entries can be removed from inside pose() as well as from
     * play/stop/clear calls.
     */
    private static final Map<UUID, Active> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Starts playing {@code emote} for {@code id}. Replaces any emote the player
     * was already performing and immediately resets the play-head to time 0.
     */
    public static void play(UUID id, Emote emote) {
        // A null clip would fail later in pose(), so such emotes are never stored.
        if (id == null || emote == null || emote.clip == null) return;
        ACTIVE.put(id, new Active(emote, System.currentTimeMillis()));
    }

    /**
     * Stops the active emote for {@code id}. If the emote has a
     * {@link EmoteOptions#blendOutMs} > 0, the pose is faded back toward neutral
     * over that window. With no fade-out the emote is cleared immediately.
     */
    public static void stop(UUID id) {
        if (id == null) return;
        Active a = ACTIVE.get(id);
        if (a == null) return;
        // Without a fade window the entry is dropped at once, so pose() returns null from the next
        // call on.
        if (a.emote.options().blendOutMs <= 0f) {
            ACTIVE.remove(id);
        } else if (a.stopAtMs == 0L) {
            a.stopAtMs = System.currentTimeMillis();
        }
    }

    /** Immediately clears the active emote without a fade-out. */
    public static void clear(UUID id) {
        if (id != null) ACTIVE.remove(id);
    }

    /** Clears all active emotes. */
    public static void clearAll() {
        ACTIVE.clear();
    }

    /** Returns {@code true} if {@code id} currently has an active emote. */
    public static boolean isEmoting(UUID id) {
        return id != null && ACTIVE.containsKey(id);
    }

    /** Returns the active emote for {@code id}, or {@code null} if not emoting. */
    public static Emote current(UUID id) {
        Active a = id == null ? null : ACTIVE.get(id);
        return a == null ? null : a.emote;
    }

    /** Snapshot of all player UUIDs with active emotes. */
    public static Set<UUID> emotingPlayers() {
        // Copied so callers can iterate while entries are added or removed.
        return new HashSet<>(ACTIVE.keySet());
    }

    /**
     * Builds the {@link DialoguePose} the player's mesh should adopt this frame
     * for the given clock value.
     *
     * @param id  target player UUID
     * @param now wall-clock milliseconds used to advance the play-head
     * @return a {@link DialoguePose} to apply to the model, or {@code null} when
     *         the player is not emoting
     */
    public static DialoguePose pose(UUID id, long now) {
        Active a = id == null ? null : ACTIVE.get(id);
        if (a == null) return null;

        EmoteOptions opts = a.emote.options();
        DialogueAnimation clip = a.emote.clip;
        // Floor of 0.01 s keeps a zero or negative clip duration from ending a once-mode clip
        // before it starts.
        float dur = Math.max(0.01f, clip.duration);
        // Seconds scaled by speed: 1500 ms at speed 2 gives a play-head of 3.0 s.
        float elapsed = (now - a.startMs) / 1000f * opts.speedClamped();

        boolean once = opts.loopMode() == EmoteOptions.LoopMode.ONCE;
        boolean hold = opts.loopMode() == EmoteOptions.LoopMode.HOLD;
        float t;
        if (once || hold) {
            // Clamping holds the last frame, of a once-mode clip during its blend-out and of a
            // hold-mode clip until it is stopped, instead of sampling past the end.
            t = Math.min(elapsed, dur);
        } else {
            t = elapsed;
        }
        DialoguePose base = clip.sample(t);

        // Once-mode clip is done: remove the entry right away, or start blending out.
        if (once && a.stopAtMs == 0L && elapsed >= dur) {
            if (opts.blendOutMs <= 0f) {
                ACTIVE.remove(id);
                return null;
            }
            a.stopAtMs = now;
        }

        // Blend out toward neutral during the configured fade window.
        if (a.stopAtMs > 0L) {
            // Example: 200 ms into a 400 ms fade gives progress 0.5 and eased 0.75.
            float progress = opts.blendOutMs <= 0f
                    ? 1f : (now - a.stopAtMs) / opts.blendOutMs;
            if (progress >= 1f) {
                ACTIVE.remove(id);
                return null;
            }
            // Ease-out makes the pose leave the clip quickly and settle slowly at neutral.
            float eased = 1f - (1f - progress) * (1f - progress); // ease-out quadratic
            return blendToNeutral(base, eased);
        }
        return base;
    }

    /**
     * Lerps {@code base} joint angles and body yaw toward zero. Used in the
     * blend-out phase so the pose smoothly returns to neutral.
     */
    private static DialoguePose blendToNeutral(DialoguePose base, float blend) {
        // A new pose is built so the sampled base is left unchanged.
        DialoguePose out = new DialoguePose();
        out.bodyYaw = base.bodyYaw * (1f - blend);
        for (Map.Entry<String, float[]> e : base.joints.entrySet()) {
            float[] rot = e.getValue();
            out.joints.put(e.getKey(),
                    new float[]{
                            rot[0] * (1f - blend),
                            rot[1] * (1f - blend),
                            rot[2] * (1f - blend)
                    });
        }
        return out;
    }
}
