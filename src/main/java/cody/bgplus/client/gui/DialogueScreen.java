package cody.bgplus.client.gui;

import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.dialogue.Conversation;
import cody.bgplus.client.dialogue.DialogueConditions;
import cody.bgplus.client.dialogue.DialogueLine;
import cody.bgplus.client.dialogue.DialogueManager;
import cody.bgplus.client.dialogue.DialogueNode;
import cody.bgplus.client.dialogue.DialoguePuppet3D;
import cody.bgplus.client.dialogue.Puppet;
import cody.bgplus.client.features.CustomSoundPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_437;
import net.minecraft.class_5481;
import net.minecraft.class_8685;

/**
 * The in-game RPG dialogue screen: puppet portrait + dark box with the
 * speaker name, a type-in line and a bobbing continue arrow. Reads a
 * {@link Conversation}; the whole thing is data-driven from the NPC's dialogue.
 */
@Environment(EnvType.CLIENT)
public class DialogueScreen extends class_437 {
    private final Conversation convo;
    private final Puppet puppet;
    /** Entry node id to start on, or null → the conversation's startNode. */
    private final String startNodeId;
    /** Cube model for the player's portrait (built lazily). */
    private DialoguePuppet3D playerPuppet;

    private DialogueNode node;
    private int lineIdx;
    private DialogueLine line;
    private String fullText = "";
    private long lineStartMs;
    private boolean skipFull;     // space/click reveals the rest of this line instantly
    private boolean choosing;
    private int choiceScroll;     // first visible choice index when the list must scroll
    private final List<int[]> choiceRects = new ArrayList<>(); // [x1,y1,x2,y2, choiceIndex]
    /** True while the PLAYER'S chosen reply is revealing in the reply panel. */
    private boolean replying;
    private DialogueNode.Choice activeChoice;  // the chosen choice whose 'to'/'action' run after the reply
    private String replyText = "";
    private long replyStartMs;
    private boolean replySkip;
    private final long openedMs = System.currentTimeMillis();

    private static final Random RANDOM = new Random();
    /** The last pool entry that was spoken, so a random pick avoids repeating it. */
    private String lastPoolPick = "";

    public DialogueScreen(Conversation convo, Puppet puppet) {
        this(convo, puppet, null);
    }

    public DialogueScreen(Conversation convo, Puppet puppet, String startNodeId) {
        super(class_2561.method_43470(convo.speaker == null ? "" : convo.speaker));
        this.convo = convo;
        this.puppet = puppet;
        this.startNodeId = startNodeId;
    }

    @Override
    protected void method_25426() {
        // init runs again on every resize. The guard keeps the current node and line from
        // restarting.
        if (node == null) {
            // An unknown start id falls back to the conversation's startNode.
            DialogueNode n = startNodeId != null && !startNodeId.isBlank() ? convo.node(startNodeId) : null;
            node = n != null ? n : convo.startNode();
            lineIdx = 0;
            showLine();
        }
    }

    private void showLine() {
        // lineIdx is clamped to the last line, so a stale index can't throw. A node with no lines
        // gives a null line and empty text.
        line = node.lines.isEmpty() ? null : node.lines.get(Math.min(lineIdx, node.lines.size() - 1));
        // Per-line text: the plain text, or a random entry from a non-empty pool.
        fullText = resolveTokens(line == null ? null : pickText(line));
        lineStartMs = System.currentTimeMillis();
        skipFull = false;
        if (line != null) {
            playVoice(line);
            playSpeakSound();
        }
    }

    /** Picks this line's text: a single {@code text}, or a random {@code pool} entry that
        tries to avoid repeating the last one spoken (when the pool has more than one). */
    private String pickText(DialogueLine l) {
        if (l.pool == null || l.pool.isEmpty()) return l.text;
        if (l.pool.size() == 1) return l.pool.get(0);
        String pick = l.pool.get(RANDOM.nextInt(l.pool.size()));
        int tries = 0;
        while (pick.equals(lastPoolPick) && tries++ < 5) pick = l.pool.get(RANDOM.nextInt(l.pool.size()));
        // The assignment records the pick as it is returned.
        return lastPoolPick = pick;
    }

    /** Plays the conversation's optional "speaking" sound (a short blip on every new line). */
    private void playSpeakSound() {
        if (convo.speakSound == null || convo.speakSound.isBlank()) return;
        try {
            // Any bad sound id is swallowed, so a broken config never stops the dialogue.
            class_3414 ev = class_3414.method_47908(class_2960.method_60654(convo.speakSound.trim()));
            if (field_22787 != null) field_22787.method_1483().method_4873(class_1109.method_4757(ev, 1.0F, 0.8F));
        } catch (Exception ignored) {}
    }

    /** Expands the macro tokens the NPC's text can use: {@code {player}} / {@code {name}} →
        the connected player's name, {@code {npc}} → the speaker. Lets dialogue address you
        personally and adapt to who's talking. */
    private String resolveTokens(String s) {
        if (s == null || s.isEmpty()) return "";
        String player = (field_22787 != null && field_22787.field_1724 != null)
                ? field_22787.field_1724.method_7334().getName() : "you";
        String npc = convo.speaker == null ? "" : convo.speaker;
        // Both {player} and {name} map to the player's name. With no player loaded, "you" is used.
        return s.replace("{player}", player).replace("{name}", player).replace("{npc}", npc);
    }

    private void playVoice(DialogueLine l) {
        if (l.voice == null || l.voice.isBlank()) return;
        // Voice files are looked up under a folder named for this conversation's id. Failures are
        // ignored.
        try { CustomSoundPlayer.play(CustomSoundPlayer.soundDir("dialogue/" + convo.id), l.voice, 1.0F); }
        catch (Throwable ignored) {}
    }

    private int revealed(String text, long startMs, boolean skip) {
        if (skip) return text.length();
        int cps = Math.max(4, ModConfig.get().dialogueTypeSpeed);
        // Characters revealed grow with elapsed time times the configured speed, floored at 4 per
        // second. At 30 cps, 500 ms reveals 15 characters. The result is clamped to 0..length, so
        // clock jumps can't index outside the text.
        int n = (int) ((System.currentTimeMillis() - startMs) / 1000.0 * cps);
        return Math.min(text.length(), Math.max(0, n));
    }

    private boolean lineTalking() { return revealed(fullText, lineStartMs, skipFull) < fullText.length(); }
    private boolean replyTalking() { return revealed(replyText, replyStartMs, replySkip) < replyText.length(); }

    private void advance() {
        if (replying) {                                       // advancing the player's reply
            // The reply gets the same two-press handling: finish typing, then apply the choice.
            if (replyTalking()) replySkip = true; else afterReply();
            return;
        }
        if (choosing) return;                                 // must pick from the options
        // The first press finishes the typing, and a second press moves on.
        if (lineTalking()) { skipFull = true; return; }       // reveal current line instantly
        // more lines remain in this node
        if (lineIdx + 1 < node.lines.size()) { lineIdx++; showLine(); return; }
        // node's lines are done — offer choices if any are visible, else follow 'next'
        if (node.choices != null && !node.choices.isEmpty() && !visibleChoiceIdx(node).isEmpty()) {
            choosing = true;
            choiceScroll = 0;
            return;
        }
        if (node.next != null && !node.next.isBlank()) { goNode(node.next); return; }
        method_25419();                                       // no lines, choices or next node left
    }

    /** Choices whose (optional) condition currently passes — hidden ones are skipped and
        the rest numbered contiguously, keeping click/1-9 selection aligned with what's
        actually drawn. */
    private List<Integer> visibleChoiceIdx(DialogueNode n) {
        List<Integer> out = new ArrayList<>();
        if (n == null || n.choices == null) return out;
        for (int i = 0; i < n.choices.size(); i++) {
            if (DialogueConditions.passes(n.choices.get(i).condition)) out.add(i);
        }
        return out;
    }

    private void pickChoice(DialogueNode.Choice c) {
        if (c == null) return;
        choosing = false;
        activeChoice = c;
        // A choice with no label skips the reply panel and runs its action and 'to' at once.
        if (c.label == null || c.label.isBlank()) { afterReply(); return; } // no reply → just follow
        // Show the player's reply in the box, then follow this choice afterwards.
        replying = true;
        replyText = resolveTokens(c.label);
        replyStartMs = System.currentTimeMillis();
        replySkip = false;
        ensurePlayerPuppet();
    }

    /** After the player's reply is done showing: perform the choice's action (close /
        shop / command) and jump to its next node, or end if it has none. */
    private void afterReply() {
        replying = false;
        // The choice is cleared before acting, so a second advance can't run its action twice.
        DialogueNode.Choice c = activeChoice;
        activeChoice = null;
        if (c != null && c.action != null && !c.action.isBlank()) {
            String a = c.action.trim();
            // "end"/"close" and "shop" return without following 'to'. A "command:" action still
            // goes on to the choice's 'to' node afterwards.
            if (a.equalsIgnoreCase("end") || a.equalsIgnoreCase("close")) { method_25419(); return; }
            if (a.equalsIgnoreCase("shop")) { method_25419(); DialogueManager.openServerShop(convo); return; }
            if (a.startsWith("command:") && field_22787 != null && field_22787.field_1724 != null) {
                // The text after the prefix is sent as a chat command with surrounding spaces
                // trimmed. Nothing is sent without a connected player.
                field_22787.field_1724.field_3944.method_45730(a.substring("command:".length()).trim());
            }
        }
        // A missing or unknown 'to' closes the screen through goNode.
        goNode(c == null ? null : c.to);
    }

    private void goNode(String id) {
        // A blank, null or unknown id ends the conversation instead of leaving a null node.
        DialogueNode nxt = id == null || id.isBlank() ? null : convo.node(id);
        if (nxt == null) { method_25419(); return; }
        // Both modes are reset so the new node starts as a plain line, not left in choice or reply
        // mode.
        node = nxt; lineIdx = 0; choosing = false; replying = false;
        showLine();
    }

    /** Lazily builds the player's portrait from their skin (shown only while the player
        speaks their reply). */
    private void ensurePlayerPuppet() {
        if (playerPuppet != null) return;
        class_310 mc = class_310.method_1551();
        class_2960 skin = mc.field_1724 != null
                ? mc.field_1724.method_52814().comp_1626()
                : class_2960.method_60656("textures/entity/player/wide/steve.png");
        boolean slim = mc.field_1724 != null
                && mc.field_1724.method_52814().comp_1629() == class_8685.class_7920.field_41122;
        playerPuppet = new DialoguePuppet3D(skin, slim);
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25394(g, mx, my, delta);
        long ms = System.currentTimeMillis() - openedMs;
        int sw = field_22789;
        int sh = field_22790;

        // Dialogue box, full width at the bottom.
        int margin = 24;
        // The box is a third of the screen height, never below 130 px, and sits 18 px above the
        // bottom edge.
        int boxH = Math.max(130, (int) (sh * 0.33));
        int boxY = sh - boxH - 18;
        int boxX = margin;
        int boxW = sw - margin * 2;

        // The portrait stands above the box, scaled to the box's height.
        int originY = boxY - (int) (boxH * 0.5f);
        float scale = boxH * 0.60f;

        // Speaker anchors: NPC on the left, player on the right.
        int npcCx = boxX + 80;
        int playerCx = boxX + boxW - 80;

        // Clip the puppets to the area above the box.
        g.method_44379(0, 0, field_22789, boxY + 6);

        // Only the current speaker is drawn: the NPC with the line's emotion, or the player
        // while replying; each animates while talking.
        if (replying) {
            // This covers a screen that starts rendering in reply mode before the puppet has been
            // built.
            ensurePlayerPuppet();
            playerPuppet.render(g, playerCx, originY, scale, "NEUTRAL", ms, replyTalking());
        } else {
            String clipKey = (line != null && line.emotion != null && !line.emotion.isBlank()) ? line.emotion : "NEUTRAL";
            puppet.render(g, npcCx, originY, scale, clipKey, ms, lineTalking());
        }

        // End the clip before drawing the box.
        g.method_44380();

        g.method_25294(boxX, boxY, boxX + boxW, boxY + boxH, 0xEE0B0B11);     // fill
        g.method_25294(boxX, boxY, boxX + boxW, boxY + 3, 0xFFFFAA00);        // gold rim
        g.method_25294(boxX, boxY + boxH - 2, boxX + boxW, boxY + boxH, 0xFF2C2410);

        if (replying) {
            renderReply(g, ms, boxX, boxY, boxW, boxH, playerCx);
        } else {
            renderNpc(g, ms, boxX, boxY, boxW, boxH, npcCx, mx, my);
        }
    }

    /** Draws the NPC's side of the box: name, animated/wrapped line, scrollable choices, and
        the continue arrow. {@code centerX} is the NPC puppet's screen centre from the caller
        so text avoids it. */
    private void renderNpc(class_332 g, long ms, int boxX, int boxY, int boxW, int boxH, int centerX, int mx, int my) {
        int textLeft = centerX + 90;                     // start right of the NPC puppet
        int textRight = boxX + boxW - 16;
        int textW = Math.max(40, textRight - textLeft);
        int ty = boxY + 12;

        String speaker = convo.speaker == null ? "" : convo.speaker;
        if (!speaker.isBlank()) {
            g.method_51433(field_22793, "\u00a76\u00a7l" + speaker, textLeft, ty, 0xFFFFAA00, true);
            ty += field_22793.field_2000 + 6;
        }

        // Type the line in, then word-wrap to the text column. Bracketed item names inside
        // the text are coloured gold.
        String shown = fullText.substring(0, revealed(fullText, lineStartMs, skipFull));
        // formatItems runs on the revealed prefix, so an unclosed '[' stays gold until its ']' is
        // typed.
        String formatted = "\u00a7f" + formatItems(shown) + (lineTalking() ? "\u00a7e\u258c" : "");
        List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(formatted), textW);

        int bottom = boxY + boxH - 6;                    // hard vertical limit of the box
        List<Integer> vis = choosing ? visibleChoiceIdx(node) : Collections.emptyList();
        // choosing can be true while every choice's condition now fails, leaving vis empty. The
        // box then falls back to the plain line view.
        boolean choosingNow = !vis.isEmpty();

        // Largest number of choice rows that fits between the speaker block and the bottom
        // edge — at least one row is always shown (any overflow is reachable by scrolling).
        int rowStep = field_22793.field_2000 + 9;
        int reserved = 0, visible = 0;
        if (choosingNow) {
            int band = bottom - ty - (field_22793.field_2000 + 3) - 4;
            // Rows that fit below the speaker block, with one text line kept for the NPC's line.
            // For example, a band of 60 with rowStep 18 gives 3 rows. It is never below 1, so a
            // cramped box still shows a scrollable row.
            visible = Math.max(1, Math.min(vis.size(), band / rowStep));
            reserved = visible * rowStep + 4;
        }
        // Draw as many wrapped lines as fit above the space reserved for the choices.
        int maxLines = Math.max(1, (bottom - reserved - ty) / (field_22793.field_2000 + 3));
        for (int i = 0; i < lines.size() && i < maxLines; i++) {
            g.method_51430(field_22793, lines.get(i), textLeft, ty, 0xFFFFFFFF, true);
            ty += field_22793.field_2000 + 3;
        }

        // Rects are rebuilt every frame, so clicks only ever hit rows drawn in the last frame.
        // Scrolled-off choices can't be clicked.
        choiceRects.clear();
        if (choosingNow) {
            ty += 4;
            int n = vis.size();
            boolean scroll = n > visible;
            int maxScroll = Math.max(0, n - visible);
            // This is the only place choiceScroll is clamped. The wheel handler may push it below
            // 0 or past the end, and it is pulled back into 0..n-visible on the next frame, before
            // any row is drawn.
            choiceScroll = Math.max(0, Math.min(choiceScroll, maxScroll));
            int rowRight = scroll ? textRight - 6 : textRight;   // leave room for the scrollbar
            for (int k = choiceScroll, last = Math.min(n, choiceScroll + visible); k < last; k++) {
                int ci = vis.get(k);
                DialogueNode.Choice ch = node.choices.get(ci);
                int rh = rowStep - 4;
                boolean hov = mx >= textLeft - 6 && mx <= rowRight && my >= ty && my <= ty + rh;
                g.method_25294(textLeft - 6, ty, rowRight, ty + rh, hov ? 0x55FFD76B : 0x33FFFFFF);
                String lab = (hov ? "\u00a7f\u276f " : "\u00a7e\u276f ") + resolveTokens(ch.label);
                g.method_51433(field_22793, lab, textLeft, ty + 3, hov ? 0xFFFFFFFF : 0xFFFFD76B, true);
                // The stored index is the choice's position in node.choices, not its visible row.
                // The click handler can then look the choice up directly, even when hidden choices
                // sit in between.
                choiceRects.add(new int[]{textLeft - 6, ty, rowRight, ty + rh, ci});
                ty += rowStep;
            }
            if (scroll) {
                // A slim scrollbar so you know there are more options — scroll the wheel, or
                // click them; number keys select by position in the whole visible list.
                int trackTop = ty - visible * rowStep;       // top of the first drawn row
                int trackBot = ty - 4;
                g.method_25294(textRight - 3, trackTop, textRight - 1, trackBot, 0x33FFFFFF);
                int trackH = trackBot - trackTop;
                int thumbH = Math.max(8, trackH * visible / n);
                // Thumb travels over trackH - thumbH in proportion to choiceScroll / maxScroll.
                // With trackH 60, thumbH 20 and maxScroll 3, a scroll of 3 puts it at trackTop +
                // 40. The zero check guards the division.
                int thumbY = trackTop + (maxScroll == 0 ? 0 : (trackH - thumbH) * choiceScroll / maxScroll);
                g.method_25294(textRight - 3, thumbY, textRight - 1, thumbY + thumbH, 0xFFFFAA00);
            }
        } else if (!lineTalking()) {
            // Own flush-right row at the box's bottom — always the turn-over cue.
            double bob = Math.sin(ms / 220.0) * 2.0;
            g.method_51433(field_22793, "\u00a7e\u25bc", textRight - 8, (int) (boxY + boxH - 16 + bob), 0xFFFFAA00, true);
        }
    }

    /** Draws the PLAYER's chosen reply on the left of the box while they "say" it — the
        mirror of {@link #renderNpc} with a player name and the portrait on the right. */
    private void renderReply(class_332 g, long ms, int boxX, int boxY, int boxW, int boxH, int centerX) {
        int textLeft = boxX + 16;                        // our portrait sits on the right
        int textRight = centerX - 90;
        int textW = Math.max(40, textRight - textLeft);
        int ty = boxY + 12;
        // This reads field_22787 without a null check, unlike resolveTokens.
        String me = field_22787.field_1724 != null ? field_22787.field_1724.method_7334().getName() : "You";
        g.method_51433(field_22793, "\u00a7b\u00a7l" + me, textLeft, ty, 0xFF66CCFF, true);   // blue, vs the NPC's gold
        ty += field_22793.field_2000 + 6;
        String shown = replyText.substring(0, revealed(replyText, replyStartMs, replySkip));
        String formatted = "\u00a7f" + formatItems(shown) + (replyTalking() ? "\u00a7b\u258c" : "");
        List<class_5481> lines = field_22793.method_1728(class_2561.method_43470(formatted), textW);
        // Fixed 14 px bottom padding keeps the reply text clear of the continue arrow.
        int maxLines = Math.max(1, (boxY + boxH - 14 - ty) / (field_22793.field_2000 + 3));
        for (int i = 0; i < lines.size() && i < maxLines; i++) {
            g.method_51430(field_22793, lines.get(i), textLeft, ty, 0xFFFFFFFF, true);
            ty += field_22793.field_2000 + 3;
        }
        if (!replyTalking()) {
            double bob = Math.sin(ms / 220.0) * 2.0;
            g.method_51433(field_22793, "\u00a7b\u25bc", textLeft, (int) (boxY + boxH - 16 + bob), 0xFF66CCFF, true);
        }
    }

    /** Colours item names found inside [square brackets] gold, brackets included, and
        switches back to white after the closing bracket. */
    private static String formatItems(String s) {
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '[') b.append("\u00a76[");
            else if (ch == ']') b.append("]\u00a7f");
            else b.append(ch);
        }
        return b.toString();
    }

    @Override
    public boolean method_25402(double mxd, double myd, int button) {
        if (button == 0) {
            if (choosing) {
                for (int[] r : choiceRects) {
                    if (mxd >= r[0] && mxd <= r[2] && myd >= r[1] && myd <= r[3]) {
                        pickChoice(node.choices.get(r[4]));
                        return true;
                    }
                }
                // While choosing, a left click never advances. The line is already finished and
                // only a choice may move on.
                return true;       // swallow the click so it doesn't advance/close
            }
            advance();
            return true;
        }
        return super.method_25402(mxd, myd, button);
    }

    @Override
    public boolean method_25401(double mxd, double myd, double dx, double dy) {
        if (choosing) {            // scroll through the choice list when it overflows
            // Wheel up (positive dy) moves toward earlier choices. The value is not bounded here;
            // renderNpc clamps it.
            choiceScroll -= (int) Math.signum(dy);
            return true;
        }
        return super.method_25401(mxd, myd, dx, dy);
    }

    @Override
    public boolean method_25404(int key, int scan, int mods) {
        // Keyboard select: press the option's number (1-9) while choosing.
        if (choosing && key >= 49 && key <= 57) {
            List<Integer> vis = visibleChoiceIdx(node);
            int idx = key - 49;
            // Number keys index the visible list, not node.choices. Key 1 (GLFW 49) is the first
            // visible choice, even when earlier ones are hidden, and keys past the list fall
            // through.
            if (idx < vis.size()) { pickChoice(node.choices.get(vis.get(idx))); return true; }
        }
        // GLFW codes 32, 257 and 335 are space, enter and keypad enter.
        if (key == 32 || key == 257 || key == 335) { advance(); return true; } // space / enter / kp-enter
        return super.method_25404(key, scan, mods);
    }

    /**
     * The world pauses while this screen is open.
     */
    @Override
    public boolean method_25421() { return true; } // pause the world while talking
}
