package cody.bgplus.client.emote;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Playback/auto-cancel rules for an {@link Emote} — how its clip loops, how it blends out, what
 *  automatically stops it, its speed, and an optional facing lock. */
@Environment(EnvType.CLIENT)
public final class EmoteOptions {
    /** What happens when the sampled clip reaches its end. */
    @Environment(EnvType.CLIENT)
    public enum LoopMode { ONCE, LOOP, HOLD }

    public LoopMode loop = LoopMode.LOOP;
    /** Auto-cancel when the player moves. Turn off for emotes you can do while walking. */
    public boolean cancelOnMove = true;
    /** Auto-cancel when the player takes damage. */
    public boolean cancelOnDamage = true;
    /** Ramp-out in ms as the emote stops, so joints fade to rest instead of snapping. */
    public float blendOutMs = 150f;
    /** Playback speed multiplier (1 = normal). */
    public float speed = 1f;
    /** Visual-only facing lock while emoting. */
    public boolean lockFacing = false;
    /** Optional sound id for this emote; blank = none. */
    public String sound = "";

    /**
     * Gson can leave loop null from an old or hand-edited file; that reads as LOOP.
     */
    public LoopMode loopMode() { return loop == null ? LoopMode.LOOP : loop; }
    /**
     * Zero, negative or tiny speeds mean 1; the top is capped at 4, so 10 plays at 4.
     */
    public float speedClamped() { return speed <= 0.01f ? 1f : Math.min(4f, speed); }

    public EmoteOptions copy() {
        EmoteOptions o = new EmoteOptions();
        o.loop = loopMode(); o.cancelOnMove = cancelOnMove; o.cancelOnDamage = cancelOnDamage;
        o.blendOutMs = blendOutMs; o.speed = speed; o.lockFacing = lockFacing;
        o.sound = sound == null ? "" : sound;
        return o;
    }
}
