package cody.bgplus.client.dialogue;

import cody.bgplus.client.ProfessionTracker;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Gates a {@link DialogueNode.Choice} behind a {@link DialogueNode.Choice.Condition}, resolving each
 * requirement against the player's live state. Adding a new condition kind = a new {@code if} branch here.
 */
@Environment(EnvType.CLIENT)
public final class DialogueConditions {
    private DialogueConditions() {}

    /** The player's level in the named skill (case-insensitive), or {@code -1} if unknown. */
    public static int skillLevel(String skill) {
        if (skill == null || skill.isBlank()) return -1;
        String want = skill.trim();
        // The first profession whose name matches wins.
        for (ProfessionTracker.Entry e : ProfessionTracker.professions)
            if (e.name != null && e.name.equalsIgnoreCase(want)) return e.level;
        return -1;
    }

    /** Whether {@code c} passes; a null condition (or one with no skill gate) always passes. */
    public static boolean passes(DialogueNode.Choice.Condition c) {
        if (c == null) return true;
        if (c.skill == null || c.skill.isBlank()) return true;      // no skill gate
        int lvl = skillLevel(c.skill);
        // With an unknown skill, a max-only gate still passes, since the level cannot be shown to
        // exceed it.
        if (lvl < 0) return c.min == null;                           // unknown skill fails any minimum, passes otherwise
        // Both bounds are inclusive: min 5, max 10 accepts levels 5 through 10.
        if (c.min != null && lvl < c.min) return false;
        if (c.max != null && lvl > c.max) return false;
        return true;
    }
}
