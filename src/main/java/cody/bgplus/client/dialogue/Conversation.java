package cody.bgplus.client.dialogue;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;

/** One NPC conversation: speaker, skin, trigger, and a node graph. */
@Environment(EnvType.CLIENT)
public final class Conversation {
	public String id;
	public String speaker = "";
	public SkinRef skin = new SkinRef();
	public Trigger trigger = new Trigger();
	/** When true this conversation speaks from an entity rather than a skin. */
	public boolean entityNpc = false;
	/** Entity type id the entity-NPC renders as (e.g. "minecraft:villager"); null = none. */
	public String entityType;
	/** Runtime-only: the live entity for {@link #entityNpc}; not serialized. */
	public transient class_1309 liveEntity;
	public String speakSound;
	public String start;
	/** Optional alternate start node id. */
	public String repeatStart;
	public List<DialogueNode> nodes = new ArrayList<>();

	public DialogueNode startNode() {
		DialogueNode n = node(start);
		// If start is missing or unknown, the first node is used. This returns null only when
		// there are no nodes.
		return n != null ? n : (nodes.isEmpty() ? null : nodes.get(0));
	}

	public DialogueNode node(String nodeId) {
		if (nodeId == null) return null;
		// Linear search that returns the first match, so a duplicate id shadows any later node
		// with the same id.
		for (DialogueNode n : nodes) if (nodeId.equals(n.id)) return n;
		return null;
	}

	@Environment(EnvType.CLIENT)
	public static final class SkinRef { public String file, user, url; public boolean slim = false; }

	@Environment(EnvType.CLIENT)
	public static final class Trigger { public String skinHash; public String name; }
}
