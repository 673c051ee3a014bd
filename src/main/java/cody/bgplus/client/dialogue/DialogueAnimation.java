package cody.bgplus.client.dialogue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A timeline of poses played back over time. Keyframes blend linearly in time, eased by the target keyframe's
 * {@link Keyframe#easing()}. Copyable, nameable, and persisted separately from emotion poses ({@link DialogueAnimations}).
 */
@Environment(EnvType.CLIENT)
public final class DialogueAnimation {

    private static final float[] ZERO = new float[]{0f, 0f, 0f};

    public List<Keyframe> keyframes = new ArrayList<>();   // sorted by time when sampled
    public float duration = 2f;                            // seconds; playback length
    public boolean loop = true;

    /** Interpolated pose at {@code t} seconds (clamped/looped per {@link #loop}). Empty pose if there are no keyframes. */
    public DialoguePose sample(float t) {
        // A fresh pose, so callers may change the result.
        if (keyframes.isEmpty()) return new DialoguePose();
        // Sorts a copy, so the order of the public list stays as the editor left it.
        List<Keyframe> ks = new ArrayList<>(keyframes);
        ks.sort(Comparator.comparingDouble(kf -> kf.time));
        if (ks.size() == 1) return ks.get(0).pose.copy();
        // The floor of 0.01 keeps the modulo below from dividing by zero or by a negative
        // duration.
        float dur = Math.max(0.01f, duration);
        // The double modulo wraps negative times too: with dur 6, t = -1 gives 5.
        t = loop ? (t % dur + dur) % dur : Math.max(0f, Math.min(dur, t));

        // Segment that contains t: the last keyframe ≤ t, and the next one after it (or wrap to first for a loop).
        Keyframe a = ks.get(0); float at = a.time;
        for (Keyframe k : ks) if (k.time <= t) { a = k; at = k.time; }
        Keyframe b = null; float bt = 0;
        for (Keyframe k : ks) if (k.time > t) { b = k; bt = k.time; break; }
        if (b == null) {                      // past the last keyframe
            if (!loop) return a.pose.copy();
            // A loop's tail blends from the last keyframe back to the first, across the span up to
            // dur. For this to work, the last keyframe must sit before dur.
            b = ks.get(0); bt = dur;          // wrap back to the first over the tail of the loop
        }
        float span = bt - at;
        // Guards against duplicate keyframe times, and against a last keyframe at or beyond dur in
        // a loop.
        if (span <= 0f) return a.pose.copy();
        return lerp(a.pose, b.pose, b.easing().apply((t - at) / span));
    }

    /** Eased linear blend between two poses over every joint either references (missing joints are rest = 0). */
    private static DialoguePose lerp(DialoguePose a, DialoguePose b, float p) {
        DialoguePose out = new DialoguePose();
        out.bodyYaw = a.bodyYaw + (b.bodyYaw - a.bodyYaw) * p;
        Set<String> names = new HashSet<>();
        names.addAll(a.joints.keySet()); names.addAll(b.joints.keySet());
        for (String n : names) {
            // A joint present on only one side blends to or from zero rotation, not to the other
            // pose's value.
            float[] ra = a.joints.getOrDefault(n, ZERO), rb = b.joints.getOrDefault(n, ZERO);
            out.joints.put(n, new float[]{
                    ra[0] + (rb[0] - ra[0]) * p, ra[1] + (rb[1] - ra[1]) * p, ra[2] + (rb[2] - ra[2]) * p});
        }
        return out;
    }

    public DialogueAnimation copy() {
        DialogueAnimation a = new DialogueAnimation();
        a.duration = duration; a.loop = loop;
        for (Keyframe k : keyframes) a.keyframes.add(k.copy());
        return a;
    }

    /** A one-keyframe hold of {@code pose}, so a single pose can play as an animation. */
    public static DialogueAnimation ofPose(DialoguePose pose) {
        DialogueAnimation a = new DialogueAnimation();
        // Any duration works, since a single keyframe is returned as-is by sample().
        a.duration = 1f;
        a.keyframes.add(new Keyframe(0f, pose.copy()));
        return a;
    }

    /**
     * An idle breathing cycle — a slow, looping chest/head-nod swell. Deliberately gentle: a small {@code body.rx} press
     * + {@code head.rx} nod, held to rest at the start and end so the 6s loop is seamless.
     */
    public static DialogueAnimation breathing() {
        DialogueAnimation a = new DialogueAnimation();
        a.duration = 6f; a.loop = true;                       // ~10 breaths/min
        DialoguePose rest = new DialoguePose();               // all zeros = the rig's base pose
        DialoguePose inhale = new DialoguePose();
        inhale.j("body")[0] = -0.03f;                         // chest presses forward a hair
        inhale.j("head")[0] = -0.02f;                         // head nods in step
        a.keyframes.add(new Keyframe(0f, rest));
        a.keyframes.add(new Keyframe(3f, inhale));
        // A separate copy at t = 6 so the segment from 3 to 6 has its own end. With loop on, t = 6
        // wraps to 0 and lands on the same rest pose.
        a.keyframes.add(new Keyframe(6f, rest.copy()));
        return a;
    }
}
