package cody.bgplus.client.dialogue;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One node (screen) of a conversation: its lines plus an optional branch. */
@Environment(EnvType.CLIENT)
public final class DialogueNode {
    public String id;
    /** The lines shown on this screen. */
    public List<DialogueLine> lines = new ArrayList<>();
    /**
     * Branching choices offered on this node. Each choice may jump to another
     * node, or run an action (e.g. {@code "end"}).
     */
    public List<Choice> choices = new ArrayList<>();
    /** Default node to hop to when there are no choices. */
    public String next;

    /**
     * Either to or action is expected; the comments below describe action as null when to is used.
     */
    @Environment(EnvType.CLIENT)
    public static final class Choice {
        public String label = "";
        /** Destination node id. */
        public String to;
        /** Action such as "end" — null when hopping to a node. */
        public String action;
        /**
         * Optional requirement on the player's level in {@code skill},
         * bounded by {@code min} and {@code max}.
         */
        public Condition condition;

        @Environment(EnvType.CLIENT)
        public static final class Condition {
            /**
             * Skill name; min and max are boxed so either bound can be absent.
             */
            public String skill;
            public Integer min;
            public Integer max;
        }
    }
}
