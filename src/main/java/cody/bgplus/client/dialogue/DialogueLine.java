package cody.bgplus.client.dialogue;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * A line a conversation node speaks — text plus the character's mood when it is said, so a single node can move
 * from a happy greeting to a sad reply mid-monologue. An optional {@code pool} holds alternative lines.
 */
@Environment(EnvType.CLIENT)
public final class DialogueLine {
    public String text = "";
    /**
     * Stored as a string so the JSON stays readable. It is resolved through Emotion.from() when
     * read.
     */
    public String emotion;        // Emotion name
    public String voice;
    /** Alternative lines for this entry. */
    public List<String> pool;

    public DialogueLine() {}
    public DialogueLine(String text, Emotion emotion) {
        // A null emotion is stored as null. Resolving it is left to Emotion.from().
        this.text = text; this.emotion = emotion == null ? null : emotion.name();
    }

    public Emotion emotion() { return Emotion.from(emotion); }
}
