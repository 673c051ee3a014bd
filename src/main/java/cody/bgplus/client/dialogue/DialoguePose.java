package cody.bgplus.client.dialogue;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A 3D puppet pose: per-joint rotation (x,y,z) plus whole-body facing. */
@Environment(EnvType.CLIENT)
public final class DialoguePose {
    /** Joint id -> three rotation values; created zeroed on first access via {@link #j}. */
    public Map<String, float[]> joints = new HashMap<>();
    /** Whole-character facing. */
    public float bodyYaw = 0f;

    /**
     * Missing joints are created zeroed and stored, so reading a joint also adds it to the map.
     */
    public float[] j(String id) { return joints.computeIfAbsent(id, k -> new float[3]); }

    /** Deep copy: joint arrays are cloned, not shared. */
    public DialoguePose copy() {
        DialoguePose p = new DialoguePose();
        p.bodyYaw = bodyYaw;
        for (Map.Entry<String, float[]> e : joints.entrySet())
            p.joints.put(e.getKey(), e.getValue().clone());
        return p;
    }
}
