/*
 * Provides an in-game editor for one Conversation, with an animated puppet preview on the left and
 * a form on the right for the speaker, nameplate, speak sound, nodes, node lines, up to two
 * replies per node and a next-node link. Each button edits the shared Conversation in place and
 * then calls rebuild, which clears every widget and runs init again, so the layout is always
 * rebuilt from the current model. Text boxes write back into the model on each change through
 * their listeners. nodeIdx, sel and scroll are screen state, and node(), render and the mouse
 * handlers clamp them before use.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.dialogue.Conversation;
import cody.bgplus.client.dialogue.ConversationRegistry;
import cody.bgplus.client.dialogue.DialogueAnimations;
import cody.bgplus.client.dialogue.DialogueLine;
import cody.bgplus.client.dialogue.DialogueManager;
import cody.bgplus.client.dialogue.DialogueNode;
import cody.bgplus.client.dialogue.DialogueSkins;
import cody.bgplus.client.dialogue.Emotion;
import cody.bgplus.client.dialogue.Puppet;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class DialogueEditScreen extends class_437 {
    private static final int VIS = 3; // visible line rows per node
    private static final int CVIS = 2; // visible reply rows
    private static final String CLOSE = "(close)";

    private final Conversation convo;
    private Puppet puppet;
    /**
     * Key of the puppet last built. rebuildPuppet compares against it so that an unchanged look
     * reuses the existing puppet.
     */
    private String puppetKey = "";
    /**
     * Render passes the milliseconds since this moment to the puppet, so the preview animation
     * starts at time zero when the screen is created.
     */
    private final long openedMs = System.currentTimeMillis();

    /**
     * nodeIdx indexes convo.nodes. sel is the selected line within the current node and drives the
     * preview and the {player} insertion. scroll is the first line shown in the VIS rows.
     */
    private int nodeIdx, sel, scroll;
    private String status = "";

    private class_342 speakerBox, triggerBox, soundBox;
    /**
     * These are set during init and read by render and the mouse handlers, so they hold layout
     * values only after init has run.
     */
    private int formX, formW, listY, choicesY;

    /**
     * The constructor and every rebuild guarantee one node with one line, so node() and
     * n.lines.get(sel) never see an empty list.
     */
    public DialogueEditScreen(Conversation convo) {
        super(class_2561.method_43470("NPC Dialogue Editor"));
        this.convo = convo;
        // Runs before anything can call node(), because node() on an empty list would clamp to
        // index 0 and then fail on get.
        ensureNode();
    }

    private void ensureNode() {
        if (convo.nodes.isEmpty()) {
            DialogueNode n = new DialogueNode();
            n.id = "start";
            n.lines.add(new DialogueLine("", Emotion.NEUTRAL));
            convo.nodes.add(n);
            convo.start = "start";
        }
        // Even when nodes already exist, a current node with no lines gets a blank neutral line,
        // so n.lines.get(sel) has an element to return.
        if (node().lines.isEmpty()) node().lines.add(new DialogueLine("", Emotion.NEUTRAL));
    }

    private DialogueNode node() {
        // Clamps a stale index into range, for example nodeIdx 5 with 3 nodes becomes 2. With no
        // nodes the bound is -1, which max raises to 0, and get then throws, so ensureNode must
        // come first.
        nodeIdx = Math.max(0, Math.min(convo.nodes.size() - 1, nodeIdx));
        return convo.nodes.get(nodeIdx);
    }

    private List<String> nodeIds() {
        List<String> ids = new ArrayList<>();
        for (DialogueNode n : convo.nodes) ids.add(n.id);
        return ids;
    }

    private void rebuildPuppet() {
        String key;
        // An entity NPC is keyed by its entity id. Any other NPC is keyed by its resolved skin
        // plus the slim flag, so returning from the skin editor with changed settings builds a new
        // puppet.
        if (convo.entityNpc && convo.liveEntity != null) key = "entity:" + convo.liveEntity.method_5628();
        else {
            class_2960 skin = DialogueSkins.resolve(convo.skin);
            key = skin + "|" + (convo.skin != null && convo.skin.slim);
        }
        if (puppet != null && key.equals(puppetKey)) return;
        puppet = DialogueManager.makePuppet(convo);
        puppetKey = key;
    }

    @Override
    protected void method_25426() {
        rebuildPuppet();
        // The form starts at 40% of the width, and render clips the puppet preview to the left
        // 38%, which keeps the two apart.
        formX = (int)(this.field_22789 * 0.40);
        formW = this.field_22789 - formX - 16;
        // The four top buttons sit at fixed offsets from this anchor, 200 pixels from the right
        // edge.
        int bx = this.field_22789 - 200;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7dSkin & Eyes \u2192"), b ->
            this.field_22787.method_1507(new SkinEditScreen(convo))).method_46434(bx - 130, 8, 124, 18).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7aSave"), b -> save())
            .method_46434(bx, 8, 60, 18).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7bPlay"), b -> DialogueManager.open(convo))
            .method_46434(bx + 64, 8, 56, 18).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a77Close"), b -> this.method_25419())
            .method_46434(bx + 124, 8, 56, 18).method_46431());

        speakerBox = new class_342(this.field_22793, formX + 58, 28, formW - 58, 16, class_2561.method_43470("speaker"));
        speakerBox.method_1880(48);
        speakerBox.method_1852(convo.speaker == null ? "" : convo.speaker);
        // Every keystroke is written straight into convo, so Save and Play see the text without
        // any separate apply step.
        speakerBox.method_1863(s -> convo.speaker = s);
        this.method_37063(speakerBox);

        // trigger name-plate, edited next to the speaker name
        int plateW = formW - 58 - 120;
        triggerBox = new class_342(this.field_22793, formX + 58, 48, plateW, 16, class_2561.method_43470("nameplate"));
        triggerBox.method_1880(48);
        triggerBox.method_1852(convo.trigger != null && convo.trigger.name != null ? convo.trigger.name : "");
        // When convo has no trigger, the box starts empty and anything typed into it is discarded.
        triggerBox.method_1863(s -> { if (convo.trigger != null) convo.trigger.name = s; });
        this.method_37063(triggerBox);

        // speak-sound: a Minecraft sound id; blank clears it
        soundBox = new class_342(this.field_22793, formX + formW - 114, 48, 114, 16, class_2561.method_43470("mc sound"));
        soundBox.method_1880(64);
        soundBox.method_47404(class_2561.method_43470("\u266a mc sound id"));
        soundBox.method_1852(convo.speakSound == null ? "" : convo.speakSound);
        // A blank entry clears the sound to null. Any other entry is stored trimmed.
        soundBox.method_1863(s -> convo.speakSound = s.isBlank() ? null : s.trim());
        this.method_37063(soundBox);

        // Init runs again after every edit, so this restores the one-node, one-line rule each time
        // before node() is used.
        ensureNode();
        DialogueNode n = node();
        int ny = 74; // node navigator row
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u25C0"), b -> {
            // Wraps backward, for example from index 0 with 4 nodes: (0 - 1 + 4) % 4 = 3. sel and
            // scroll are reset because they indexed the previous node's lines.
            nodeIdx = (nodeIdx - 1 + convo.nodes.size()) % convo.nodes.size(); sel = 0; scroll = 0; rebuild(); })
            .method_46434(formX, ny, 16, 16).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u25B6"), b -> {
            nodeIdx = (nodeIdx + 1) % convo.nodes.size(); sel = 0; scroll = 0; rebuild(); })
            .method_46434(formX + 18, ny, 16, 16).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7a+ Node"), b -> addNode())
            .method_46434(formX + 38, ny, 50, 16).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7cDel"), b -> deleteNode())
            .method_46434(formX + 90, ny, 34, 16).method_46431());
        // Both flags are fixed when the widgets are built. The toggles can rely on them only
        // because each click rebuilds the screen.
        boolean isStart = n.id.equals(convo.start);
        boolean isRepeat = n.id.equals(convo.repeatStart);
        this.method_37063(class_4185.method_46430(class_2561.method_43470(isStart ? "\u00a7a\u2605 Start" : "\u00a77\u2606 Start"), b -> {
            convo.start = n.id; rebuild(); }).method_46434(formX + 128, ny, 56, 16).method_46431());
        // Repeat entry node of the conversation. Toggle on/off.
        this.method_37063(class_4185.method_46430(class_2561.method_43470(isRepeat ? "\u00a7b\u21BB Repeat" : "\u00a77\u21BB Repeat"), b -> {
            // Clicking clears repeatStart if this node already holds it. Otherwise the click moves
            // the repeat entry to this node.
            convo.repeatStart = isRepeat ? null : n.id; rebuild(); }).method_46434(formX + 186, ny, 64, 16).method_46431());

        // line rows: [editing box ----------------][clip-cycle button] [x]
        listY = 108;
        // Keeps the window from running past the end. For example, 5 lines with VIS 3 gives a
        // maximum scroll of 2.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, n.lines.size() - VIS)));
        for (int row = 0; row < VIS; row++) {
            // Each row's lambdas capture this i and this line, so they stay bound to the row's own
            // line until the next rebuild replaces them.
            int i = scroll + row;
            if (i >= n.lines.size()) break;
            DialogueLine line = n.lines.get(i);
            int y = listY + row * 20;
            class_342 tb = new class_342(this.field_22793, formX + 14, y, formW - 116, 16, class_2561.method_43470("line"));
            tb.method_1880(220); tb.method_1852(line.text == null ? "" : line.text);
            // The listener writes to the captured line object, not to an index, so scrolling
            // cannot send the text to the wrong line.
            tb.method_1863(s -> line.text = s);
            this.method_37063(tb);
            // one button for the clip: click cycles through base emotions and extra animations
            this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7d" + shortKey(clipOf(line))), b -> { setSel(i); cycleClip(line); })
                .method_46434(formX + formW - 98, y, 76, 16).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7cx"), b -> deleteLine(i))
                .method_46434(formX + formW - 20, y, 16, 16).method_46431());
        }
        // The "+ Line" row is placed below all VIS slots whatever the line count, so the controls
        // beneath it do not move as lines are added.
        int addLineY = listY + VIS * 20 + 2;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7a+ Line"), b -> addLine())
            .method_46434(formX + 14, addLineY, 70, 16).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7b+{player}"), b -> insertPlayerToken())
            .method_46434(formX + 88, addLineY, 76, 16).method_46431());
        // The scroll arrows appear only when the node has more lines than the visible rows.
        if (n.lines.size() > VIS) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a77\u25B2"), b -> { scroll = Math.max(0, scroll - 1); rebuild(); })
                .method_46434(formX + formW - 40, addLineY, 16, 16).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a77\u25BC"), b -> { scroll = Math.min(Math.max(0, n.lines.size() - VIS), scroll + 1); rebuild(); })
                .method_46434(formX + formW - 20, addLineY, 16, 16).method_46431());
        }

        // replies
        choicesY = addLineY + 32;
        // At most CVIS replies get rows, and addChoice refuses to add replies past that limit.
        for (int row = 0; row < CVIS && row < n.choices.size(); row++) {
            DialogueNode.Choice c = n.choices.get(row);
            int y = choicesY + row * 20;
            class_342 cb = new class_342(this.field_22793, formX + 14, y, formW - 232, 16, class_2561.method_43470("reply"));
            cb.method_1880(80); cb.method_1852(c.label == null ? "" : c.label);
            cb.method_1863(s -> c.label = s);
            this.method_37063(cb);
            // per-reply action: "" = plain jump, "shop", "end"
            this.method_37063(class_4185.method_46430(class_2561.method_43470(actionLabel(c)), b -> cycleAction(c))
                .method_46434(formX + formW - 214, y, 64, 16).method_46431());
            // A null target is shown as "(close)". Names longer than 9 characters are shortened by
            // shortKey.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7e\u2192 " + shortKey(c.to == null ? CLOSE : c.to)), b -> cycleTarget(c))
                .method_46434(formX + formW - 144, y, 120, 16).method_46431());
            // The reply is removed by object identity, so its row index does not matter.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7cx"), b -> { n.choices.remove(c); rebuild(); })
                .method_46434(formX + formW - 20, y, 16, 16).method_46431());
        }
        // The "+ Reply" button moves up when fewer than CVIS replies exist. With no replies it
        // sits 2 pixels below choicesY.
        int addChoiceY = choicesY + Math.min(CVIS, n.choices.size()) * 20 + 2;
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7a+ Reply"), b -> addChoice())
            .method_46434(formX + 14, addChoiceY, 70, 16).method_46431());

        int nextY = addChoiceY + 24;
        // A blank or null next link is shown as "(close)".
        this.method_37063(class_4185.method_46430(class_2561.method_43470("\u00a77Next \u25B8 \u00a7f" + (n.next == null || n.next.isBlank() ? CLOSE : n.next)),
            b -> cycleNext(n)).method_46434(formX + 14, nextY, formW - 28, 16).method_46431());
    }

    /**
     * Every widget, and every lambda it captured, is dropped and then rebuilt from the current
     * model and screen state.
     */
    private void rebuild() { this.method_37067(); this.method_25426(); }
    private void setSel(int i) { sel = Math.max(0, Math.min(node().lines.size() - 1, i)); }

    private void addNode() {
        DialogueNode n = new DialogueNode();
        // The id will be "node2", "node3" and so on, whichever is the first unused.
        n.id = uniqueId("node");
        DialogueLine dl = new DialogueLine(); dl.emotion = "NEUTRAL";
        n.lines.add(dl);
        convo.nodes.add(n);
        nodeIdx = convo.nodes.size() - 1; sel = 0; scroll = 0;
        rebuild();
    }

    private void deleteNode() {
        // The last node is kept. The click only shows a status message.
        if (convo.nodes.size() <= 1) { status = "\u00a77A conversation needs at least one node."; rebuild(); return; }
        DialogueNode rem = node();
        convo.nodes.remove(rem);
        // When the start node is removed, the first remaining node becomes the start.
        if (rem.id.equals(convo.start)) convo.start = convo.nodes.get(0).id;
        if (rem.id.equals(convo.repeatStart)) convo.repeatStart = null;
        // Moves to the previous node. When node 0 is deleted, the index stays at 0, which is now
        // the next node.
        nodeIdx = Math.max(0, nodeIdx - 1); sel = 0; scroll = 0;
        rebuild();
    }

    private String uniqueId(String base) {
        List<String> ids = nodeIds();
        // Tries base+2 upward. For example, with ids start and node2 present, the result is node3.
        // The loop ends because the id list is finite.
        for (int i = 2; ; i++) { String c = base + i; if (!ids.contains(c)) return c; }
    }

    /** A line's active clip name (stored in its "emotion" field). */
    private static String clipOf(DialogueLine line) {
        return (line.emotion == null || line.emotion.isBlank()) ? "NEUTRAL" : line.emotion;
    }

    /** The full cycle set: base Emotions + the loaded extra animations. */
    private static List<String> clipKeys() {
        // Insertion order puts the Emotion names first and the extra animation names after them.
        // Any animation name that equals an emotion name appears only once.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (Emotion e : Emotion.values()) set.add(e.name());
        set.addAll(DialogueAnimations.names());
        return new ArrayList<>(set);
    }

    private void cycleClip(DialogueLine line) {
        List<String> keys = clipKeys();
        // A clip missing from the list gives indexOf -1, and (-1 + 1) % size = 0, so the cycle
        // restarts at the first key.
        int idx = keys.indexOf(clipOf(line));
        line.emotion = keys.get((idx + 1) % keys.size());
        rebuild();
    }

    private void addLine() {
        DialogueNode n = node();
        DialogueLine nl = new DialogueLine();
        // The new line inherits the last line's clip, so a run of lines keeps the same animation
        // without extra clicks.
        nl.emotion = n.lines.isEmpty() ? "NEUTRAL" : clipOf(n.lines.get(n.lines.size() - 1));
        n.lines.add(nl);
        sel = n.lines.size() - 1;
        // Scrolls to the bottom so the new line is visible. For example, 4 lines gives a scroll of
        // 1.
        scroll = Math.max(0, n.lines.size() - VIS);
        rebuild();
    }

    /** Append the {player} token to the selected line. */
    private void insertPlayerToken() {
        DialogueNode n = node();
        // sel is clamped again here because the node may have lost lines since sel was last set.
        DialogueLine l = n.lines.get(Math.max(0, Math.min(n.lines.size() - 1, sel)));
        l.text = (l.text == null ? "" : l.text) + "{player}";
        status = "\u00a77Added {player} to line " + (sel + 1) + " (shows the player's name).";
        rebuild();
    }

    private void deleteLine(int i) {
        DialogueNode n = node();
        // The only remaining line is blanked instead of being removed, which keeps the node's
        // one-line rule.
        if (n.lines.size() <= 1) { n.lines.get(0).text = ""; status = "\u00a77A node needs at least one line."; rebuild(); return; }
        n.lines.remove(i);
        // Keeps the selection on the same index, or on the new last line if the removed line was
        // at the end.
        setSel(Math.min(sel, n.lines.size() - 1));
        rebuild();
    }

    private void addChoice() {
        if (node().choices.size() >= CVIS) return;
        DialogueNode.Choice c = new DialogueNode.Choice();
        // A null target means the reply closes the dialogue. cycleTarget shows this as the last
        // option.
        c.label = ""; c.to = null; // close the dialogue
        node().choices.add(c);
        rebuild();
    }

    private void cycleTarget(DialogueNode.Choice c) {
        List<String> opts = new ArrayList<>(nodeIds());
        // null stands for the close option, placed after every node id.
        opts.add(null); // close option
        // An id that names no node maps to the last slot, the null option, so the next click moves
        // on to the first node: (last + 1) % size = 0.
        int idx = indexOfNullable(opts, c.to);
        c.to = opts.get((idx + 1) % opts.size());
        rebuild();
    }

    /** Reply action badge: "⚡ -" when there is no action, otherwise "⚡ " + the action. */
    private static String actionLabel(DialogueNode.Choice c) {
        String a = c.action == null ? "" : c.action.trim();
        // Leading and trailing spaces are ignored, so an action of only whitespace shows as no
        // action.
        return a.isBlank() ? "\u00A78\u26A1 -" : "\u00A7b\u26A1 " + a;
    }

    private void cycleAction(DialogueNode.Choice c) {
        String[] opts = {"", "shop", "end"};
        String cur = c.action == null ? "" : c.action.trim();
        int idx = 0;
        // An action that is not in opts keeps idx at 0, so the next click sets it to "shop".
        for (int i = 0; i < opts.length; i++) if (opts[i].equals(cur)) { idx = i; break; }
        c.action = opts[(idx + 1) % opts.length];
        rebuild();
    }

    private void cycleNext(DialogueNode n) {
        List<String> opts = new ArrayList<>(nodeIds());
        opts.add(null);
        // A blank next link is treated the same as null, so the click moves it to the first node.
        int idx = indexOfNullable(opts, (n.next == null || n.next.isBlank()) ? null : n.next);
        n.next = opts.get((idx + 1) % opts.size());
        rebuild();
    }

    private static int indexOfNullable(List<String> opts, String v) {
        for (int i = 0; i < opts.size(); i++) if (opts.get(i) == null ? v == null : opts.get(i).equals(v)) return i;
        // Falling back to the last index, the null slot, makes an unknown value behave like
        // "close" when cycling.
        return opts.size() - 1;
    }

    private void save() {
        // Without an id, one is derived from the speaker name. A second save reuses that id
        // instead of deriving a new one.
        if (convo.id == null || convo.id.isBlank()) convo.id = safeId(convo.speaker);
        Path f = ConversationRegistry.saveToFile(convo);
        // A null path from the registry is reported as a failure in the status line. The status
        // line is drawn by render.
        status = f != null ? "\u00a7aSaved \u2192 conversations/" + f.getFileName() + "  (live now)" : "\u00a7cSave failed (see log).";
    }

    private static String safeId(String s) {
        // Removes the § formatting codes, turns each run of disallowed characters into one
        // underscore, then lowercases. For example, "§6Old Bob!" becomes "Old_Bob_" and then
        // "old_bob_".
        String out = (s == null ? "" : s).replaceAll("\u00a7.", "").replaceAll("[^a-zA-Z0-9._-]+", "_").toLowerCase();
        out = out.replaceAll("^_+|_+$", "");
        // Trimming gives "old_bob". A name that reduces to nothing falls back to "npc".
        return out.isBlank() ? "npc" : out;
    }

    /**
     * Names of up to 9 characters are kept as they are. Longer names keep 8 characters plus a dot,
     * so "greeting_long" becomes "greeting.".
     */
    private static String shortKey(String n) { if (n == null) return CLOSE; return n.length() <= 9 ? n : n.substring(0, 8) + "."; }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 graphics, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 graphics, int mx, int my, float delta) {
        // The override above draws nothing, so the superclass background is called directly here,
        // once per frame.
        super.method_25420(graphics, mx, my, delta);
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0A0A10);
        // Runs every frame so that skin or entity changes show in the preview. rebuildPuppet
        // returns early when the key has not changed.
        rebuildPuppet();
        DialogueNode n = node();
        // Clamps sel before get, because lines may have been deleted since the last click set it.
        sel = Math.max(0, Math.min(n.lines.size() - 1, sel));
        // puppet previews whatever the selected line's clip is (base emotion OR extra animation)
        String clipKey = clipOf(n.lines.get(sel));

        int pcx = (int)(this.field_22789 * 0.20), poy = (int)(this.field_22790 * 0.42);
        float psc = this.field_22790 * 0.30f;
        // The puppet is drawn between these two calls, which cover the region from (0, 0) to 38%
        // of the width and 40 pixels above the bottom edge.
        graphics.method_44379(0, 0, (int)(this.field_22789 * 0.38), this.field_22790 - 40);
        puppet.render(graphics, pcx, poy, psc, clipKey, System.currentTimeMillis() - openedMs, false);
        graphics.method_44380();

        graphics.method_51433(this.field_22793, "\u00a76\u00a7lNPC Dialogue Editor", 12, 10, 0xFFFFFFFF, false);
        String spk = (convo.speaker == null || convo.speaker.isBlank()) ? "(unnamed)" : convo.speaker;
        graphics.method_25300(this.field_22793, "\u00a7f\u00a7l" + spk, pcx, poy + (int)(psc * 0.5f) + 6, 0xFFFFD76B);

        graphics.method_51433(this.field_22793, "\u00a77Speaker:", formX, 32, 0xFFB9C0CC, false);
        graphics.method_51433(this.field_22793, "\u00a77Plate:", formX, 52, 0xFFB9C0CC, false);
        String flag = (n.id.equals(convo.start) ? " \u00a7a[start]" : "") + (n.id.equals(convo.repeatStart) ? " \u00a7b[repeat]" : "");
        graphics.method_51433(this.field_22793, "\u00a76Node \u00a7f" + n.id + " \u00a77(" + (nodeIdx + 1) + "/" + convo.nodes.size() + ")" + flag, formX, 64, 0xFFFFFFFF, false);
        graphics.method_51433(this.field_22793, "\u00a7e\u00a7lLines \u00a77(click a row to preview)", formX, 98, 0xFFFFFFFF, false);

        // The highlight is drawn only when the selected line is inside the visible window.
        int row = sel - scroll;
        if (row >= 0 && row < VIS) {
            graphics.method_25294(formX + 10, listY + row * 20 - 1, formX + formW, listY + row * 20 + 17, 0x33FFD76B);
        }
        for (int r = 0; r < VIS; r++) {
            int i = scroll + r;
            if (i >= n.lines.size()) break;
            // Row numbers are 1-based and follow the scroll offset, so the first visible row can
            // read 3.
            graphics.method_51433(this.field_22793, "\u00A78" + (i + 1), formX + 3, listY + r * 20 + 4, 0xFF6A6F7A, false);
        }
        graphics.method_51433(this.field_22793, "\u00a7a\u00a7lReplies \u00a77(empty = node just ends/continues)", formX, choicesY - 12, 0xFFFFFFFF, false);

        if (!status.isBlank()) graphics.method_25300(this.field_22793, status, this.field_22789 / 2, this.field_22790 - 26, 0xFFFFFFFF);
        graphics.method_25300(this.field_22793,
            "\u00a77Nodes = beats \u00b7 Replies jump to a node \u00b7 \u00a7b\u26a1\u00a77 = action (shop opens this NPC's shop) \u00b7 Next = auto-continue \u00b7 Play tests it",
            this.field_22789 / 2, this.field_22790 - 13, 0xFF8B909C);
        // The widgets are drawn last, on top of the labels and the highlight.
        super.method_25394(graphics, mx, my, delta);
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Rows are measured from listY - 1, matching the highlight. For example, a click at listY
        // + 25 gives (26 / 20) = row 1, which is line scroll + 1.
        if (mx >= formX + 10 && my >= listY - 1 && my < listY + VIS * 20) {
            int r = (int)((my - (listY - 1)) / 20.0); int i = scroll + r;
            if (i >= 0 && i < node().lines.size()) sel = i;
        }
        // The click is still passed on, so the box or button under the cursor also receives it.
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        int max = Math.max(0, node().lines.size() - VIS);
        // Wheel scrolling applies only over the form, above the replies header, and only when
        // there is something to scroll.
        if (max > 0 && mx >= formX && my < choicesY - 14) {
            // A positive sy, the wheel turned up, lowers scroll by one, and the result stays
            // within 0 to max.
            scroll = Math.max(0, Math.min(max, scroll - (int) Math.signum(sy)));
            rebuild();
            return true;
        }
        return super.method_25401(mx, my, sx, sy);
    }

    @Override public boolean method_25421() { return true; }
}
