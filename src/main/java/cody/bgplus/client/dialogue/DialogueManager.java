package cody.bgplus.client.dialogue;

import cody.bgplus.client.gui.DialogueDebugScreen;
import cody.bgplus.client.gui.DialogueEditScreen;
import cody.bgplus.client.gui.DialogueScreen;

import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2824;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_742;
import net.minecraft.class_8685;

/**
 * Decides <i>which</i> conversation a clicked entity plays and opens the GUI.
 */
@Environment(EnvType.CLIENT)
public final class DialogueManager {
    private DialogueManager() {}

    /** The GUI to open, deferred to a later tick once no other screen is open
     *  (see {@link #pollOpen}). */
    private static volatile Supplier<class_437> pending;
    /**
     * Timestamp of the latest request; pollOpen measures the 400 ms give-up window from here.
     */
    private static volatile long pendingSince;

    /** Opens the built-in demo conversation; the id is not used. */
    public static void start(String id) {
        open(demoMayor());
    }

    /**
     * Opens the conversation for a clicked entity, if the registry has one.
     * Returns true if a dialogue GUI was opened.
     */
    public static boolean openForEntity(class_1297 e) {
        // Null means no conversation matches this entity, so the click is left to normal handling.
        Conversation c = ConversationRegistry.forEntity(e);
        if (c == null) return false;
        // Any living entity is remembered as the live entity. A living entity
        // that isn't a player is driven as an entity puppet; a player keeps the
        // skin puppet and, if the conversation has no skin, lends its own.
        if (e instanceof class_1309 le) c.liveEntity = le;
        // Players are excluded so they keep the skin-driven puppet rather than being rendered as
        // an entity.
        if (e instanceof class_1309 && !(e instanceof class_742)) {
            c.entityNpc = true;
            c.liveEntity = (class_1309) e;
        } else if (skinEmpty(c.skin) && e instanceof class_742 pl) {
            // Skin lookup on the player can fail; a failure just leaves the skin empty rather than
            // blocking the dialogue.
            try {
                String u = pl.method_52814().comp_1911();
                if (u != null && !u.isBlank()) c.skin.url = u;
            } catch (Throwable ignored) {}
        }
        open(c);
        return true;
    }

    /** True when a conversation has no resolvable skin — neither a pinned
     *  file nor a URL/user to fetch. */
    private static boolean skinEmpty(Conversation.SkinRef s) {
        return s == null || ((s.file == null || s.file.isBlank())
                && (s.url == null || s.url.isBlank())
                && (s.user == null || s.user.isBlank()));
    }

    /**
     * Open the requested conversation. Marks it seen; on return visits it
     * starts at the {@code repeatStart} node when one is set.
     */
    public static void open(Conversation convo) {
        // A conversation without a resolvable start node would open onto nothing, so the player
        // gets a chat message instead.
        if (convo == null || convo.startNode() == null) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) mc.field_1724.method_7353(
                    class_2561.method_43470("\u00a7c[Blockgame+] That conversation is empty."), false);
            return;
        }
        boolean seen = DialogueSeen.has(convo.id);
        // The repeat start applies only on return visits and only when it is non-blank; otherwise
        // the normal start is used.
        String startId = seen && convo.repeatStart != null && !convo.repeatStart.isBlank()
                ? convo.repeatStart : convo.start;
        // Marked seen up front, before the screen actually opens.
        DialogueSeen.mark(convo.id);
        // The puppet is built only when the screen opens, so a live entity is checked for removal
        // at that later moment.
        pending = () -> new DialogueScreen(convo, makePuppet(convo), startId);
        pendingSince = System.currentTimeMillis();
    }

    /**
     * Opens the shop for a conversation by sending an interact for its live
     * entity, the same packets a right-click on it would send.
     */
    public static void openServerShop(Conversation c) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || mc.method_1562() == null) return;
        class_1297 npc = c == null ? null : c.liveEntity;
        // A removed entity can no longer be interacted with, so the player is told to click it
        // directly.
        if (npc == null || npc.method_31481()) {
            mc.field_1724.method_7353(class_2561.method_43470(
                    "\u00a7c[Blockgame+] Can't reach this shopkeeper - try right-clicking them directly."), false);
            return;
        }
        class_634 conn = mc.method_1562();
        // The real sneak state is forwarded so the server sees the same interaction a manual click
        // would produce.
        boolean sneaking = mc.field_1724.method_5715();
        // Interact-at (aimed at mid-height) followed by a plain interact.
        conn.method_52787(class_2824.method_34208(
                npc, sneaking, class_1268.field_5808, new class_243(0, npc.method_17682() / 2.0, 0)));
        conn.method_52787(class_2824.method_34207(
                npc, sneaking, class_1268.field_5808));
    }

    /**
     * Builds the puppet for a conversation: the live NPC itself for an
     * entity-backed conversation, otherwise the skin-driven puppet.
     */
    public static Puppet makePuppet(Conversation c) {
        // Falls back to the skin puppet if the live entity is gone, even for an entity-backed
        // conversation.
        if (c.entityNpc && c.liveEntity != null && !c.liveEntity.method_31481()) {
            return new EntityPuppet(c.liveEntity);
        }
        // A null skin reference is still passed to resolve; slim stays false in that case.
        class_2960 skin = DialogueSkins.resolve(c.skin);
        return new DialoguePuppet3D(skin, c.skin != null && c.skin.slim);
    }

    /**
     * Opens the in-game conversation editor for an NPC the player just
     * inspected (see {@link NpcInspector}). If a conversation already exists
     * for that NPC it's edited; otherwise a new one is seeded from the NPC's
     * name + skin so the author starts from the right person and just types
     * what they say.
     */
    public static void openEditor(NpcInspector.Capture cap) {
        Conversation convo = null;
        if (cap != null) {
            // A capture without an entity type is a player.
            boolean isPlayer = cap.entityType() == null;
            // Lookup by name and skin hash; a null result falls through to a freshly seeded
            // conversation.
            convo = ConversationRegistry.forCapture(cap.name(), cap.skinHash(), isPlayer);
        }
        if (convo == null) convo = newConversation(cap);

        // Authoring from a real inspected entity -> keep it live so the editor
        // puppet renders it.
        if (cap != null && cap.entity() != null) {
            convo.entityNpc = true;
            convo.liveEntity = cap.entity();
            // An existing conversation's entity type is not overwritten; it is only filled in when
            // missing.
            if (convo.entityType == null) convo.entityType = cap.entityType();
        }
        Conversation c = convo;
        pending = () -> new DialogueEditScreen(c);
        pendingSince = System.currentTimeMillis();
    }

    /** Seeds a fresh conversation from an inspected NPC so only dialogue is needed. */
    private static Conversation newConversation(NpcInspector.Capture cap) {
        Conversation c = new Conversation();
        c.skin = new Conversation.SkinRef();
        c.trigger = new Conversation.Trigger();
        if (cap != null) {
            String name = strip(cap.name());
            c.speaker = name;
            c.trigger.name = name;
            c.trigger.skinHash = cap.skinHash();
            c.skin.url = cap.skinUrl();
            c.skin.slim = cap.slim();
            // A unique id keeps the new conversation from colliding with one already registered
            // under the same name.
            c.id = ConversationRegistry.uniqueId(name);
            // Entity capture: pre-seed the entity type so authoring writes it
            // onto the saved conversation.
            if (cap.entityType() != null) {
                c.entityNpc = true;
                c.entityType = cap.entityType();
                c.liveEntity = cap.entity();
            }
        }
        DialogueNode n = new DialogueNode();
        n.id = "start";
        // One empty neutral line gives the editor a node to type into and keeps startNode
        // resolvable.
        n.lines.add(new DialogueLine("", Emotion.NEUTRAL));
        c.nodes.add(n);
        c.start = "start";
        return c;
    }

    private static String strip(String s) {
        // Removes formatting codes (section sign plus one character), e.g. "§aBob " becomes "Bob";
        // null becomes "".
        return s == null ? "" : s.replaceAll("§.", "").trim();
    }

    /**
     * Opens the rig-tuning lab. Uses the local player's own skin for a
     * real puppet, falling back to the demo conversation's skin if there is
     * no local player. Deferred like the other openers.
     */
    public static void openDebug() {
        // The player is checked when the screen opens, not when requested, so the fallback covers
        // leaving the world in between.
        pending = () -> {
            class_310 m = class_310.method_1551();
            if (m.field_1724 != null) {
                class_8685 st = m.field_1724.method_52814();
                // Only the slim model type selects 3-pixel arms; every other type uses the wide
                // model.
                boolean slim = st.comp_1629() == class_8685.class_7920.field_41122;
                return new DialogueDebugScreen(
                        new DialoguePuppet3D(st.comp_1626(), slim),
                        m.field_1724.method_7334().getName());
            }
            Conversation convo = demoMayor();
            class_2960 skin = DialogueSkins.resolve(convo.skin);
            return new DialogueDebugScreen(
                    new DialoguePuppet3D(skin, convo.skin != null && convo.skin.slim), convo.speaker);
        };
        pendingSince = System.currentTimeMillis();
    }

    /**
     * Opens the queued screen once no other screen is open, so the input
     * that triggered the conversation can't instantly close it. A request
     * that waits behind another screen for more than 400 ms is dropped.
     */
    public static void pollOpen() {
        Supplier<class_437> p = pending;
        if (p == null) return;
        class_310 mc = class_310.method_1551();
        // Leaving the world discards the request so it cannot open later in a new session.
        if (mc.field_1724 == null) { pending = null; return; }      // left the world
        if (mc.field_1755 != null) {
            // Another screen is still open; give up after a beat.
            if (System.currentTimeMillis() - pendingSince > 400) pending = null;
            return;
        }
        // Cleared before building the screen so a failing supplier is not retried every tick.
        pending = null;
        class_437 s = p.get();
        if (s != null) mc.method_1507(s);
    }

    /** A small hand-built conversation demonstrating the full engine. */
    public static Conversation demoMayor() {
        Conversation c = new Conversation();
        c.id = "mayor_mccheese";
        c.speaker = "Mayor McCheese";
        c.skin = new Conversation.SkinRef();
        c.skin.file = "mayor_mccheese.png";
        c.skin.slim = false;
        c.trigger = new Conversation.Trigger();
        c.trigger.skinHash = "5ec6712d0b55f1403931f4587601ba870be9647c51b2257124792323482dba15";
        c.trigger.name = "Mayor McCheese";

        DialogueNode start = new DialogueNode();
        start.id = "start";
        start.lines.add(new DialogueLine("Quests are available from many profession trainers around town.", Emotion.HAPPY));
        start.lines.add(new DialogueLine("Make sure to bring your [Origin Daily Quest Token] to them and select the quest you want!", Emotion.NEUTRAL));
        start.lines.add(new DialogueLine("Also, you just got burgered.", Emotion.SURPRISED));
        start.next = "menu";
        c.nodes.add(start);

        DialogueNode menu = new DialogueNode();
        menu.id = "menu";
        menu.lines.add(new DialogueLine("Anything else I can do for you, friend?", Emotion.NEUTRAL));
        menu.choices.add(choice("So, where do I find quests?", "quests", null));
        menu.choices.add(choice("Just saying hello!", "hello", null));
        // No destination node; the "end" action closes the conversation instead.
        menu.choices.add(choice("Goodbye, Mayor.", null, "end"));
        c.nodes.add(menu);

        DialogueNode quests = new DialogueNode();
        quests.id = "quests";
        quests.lines.add(new DialogueLine("Every profession trainer posts their own! Bring a [Origin Daily Quest Token] and pick the one you like.", Emotion.HAPPY));
        quests.next = "menu";
        c.nodes.add(quests);

        DialogueNode hello = new DialogueNode();
        hello.id = "hello";
        hello.lines.add(new DialogueLine("Well hello to you too! ...And you just got burgered again.", Emotion.SURPRISED));
        hello.next = "menu";
        c.nodes.add(hello);

        c.start = "start";
        return c;
    }

    private static DialogueNode.Choice choice(String label, String to, String action) {
        DialogueNode.Choice ch = new DialogueNode.Choice();
        ch.label = label; ch.to = to; ch.action = action; return ch;
    }
}
