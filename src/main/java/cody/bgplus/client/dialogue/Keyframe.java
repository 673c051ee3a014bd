package cody.bgplus.client.dialogue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A single pose at a point in time, with the name of its {@link Easing}.
 */
@Environment(EnvType.CLIENT)
public final class Keyframe {
    public float time;
    public DialoguePose pose = new DialoguePose();
    /**
     * Stored as a name and resolved on each easing() call, so an unknown name is handled by
     * Easing.from.
     */
    public String easing = "EASE_IN_OUT";

    public Keyframe() {}

    public Keyframe(float time, DialoguePose pose) {
        this.time = time;
        this.pose = pose;
    }

    public Easing easing() { return Easing.from(easing); }

    public Keyframe copy() {
        // Pose is copied, so editing the copy's pose does not affect this keyframe; the easing
        // string is shared, which is fine as strings are immutable.
        Keyframe k = new Keyframe(time, pose.copy());
        k.easing = easing;
        return k;
    }
}
