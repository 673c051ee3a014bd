package cody.bgplus.client.emote;

import cody.bgplus.client.dialogue.DialogueAnimation;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A reusable user-authored emote: one {@link DialogueAnimation} clip plus per-emote playback
 *  {@link EmoteOptions}, persisted as its own JSON in {@code bgplus/emotes/}. */
@Environment(EnvType.CLIENT)
public final class Emote {
    /** Filesystem-safe unique name (also the wheel/command id). */
    public String id = "";
    /** Display name. */
    public String name = "";
    /** Who authored it; empty when unknown. */
    public String author = "";

    /** The animation clip. */
    public DialogueAnimation clip = new DialogueAnimation();
    /** How it plays. */
    public EmoteOptions opts = new EmoteOptions();

    public Emote() {}

    public Emote(String id, String name, DialogueAnimation clip, EmoteOptions opts) {
        // Null opts are replaced with defaults; a null clip is kept as given.
        this.id = id; this.name = name; this.clip = clip; this.opts = opts != null ? opts : new EmoteOptions();
    }

    /**
     * Fills in defaults lazily, so a Gson-loaded emote with no options never yields null.
     */
    public EmoteOptions options() { return opts != null ? opts : (opts = new EmoteOptions()); }

    /** Deep copy. */
    public Emote copy() {
        Emote e = new Emote();
        e.id = id; e.name = name; e.author = author;
        e.clip = clip != null ? clip.copy() : new DialogueAnimation();
        // options() also sets defaults on this source object when its opts are null.
        e.opts = options().copy();
        return e;
    }
}
