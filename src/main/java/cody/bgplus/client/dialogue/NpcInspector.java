/*
 * Inspects the entity under the crosshair in two ways. dump writes a pretty-printed JSON
 * description of the target and of the other entities within 4 blocks of it to a timestamped file,
 * then reports a summary in chat. If findSkin yields a URL, dump also starts a background download
 * of the skin PNG, whose result comes back to chat through chatLater. captureLookedAt picks a
 * target silently, trying pickNpc before pickLookedAt, and returns a Capture holding either a skin
 * found on the target or on a nearby entity in its column, or otherwise a living entity to render.
 * Both bail out when field_1724 or field_1687 is null, and they share only the PRETTY Gson
 * instance and the fixed pick range.
 */
package cody.bgplus.client.dialogue;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Dumps the attributes/components of the entity the player is looking at into a
 * JSON file under bgplus/dialogue/dumps/, and downloads any discoverable skin
 * (a player entity's skin texture, or a worn item's profile textures) into
 * bgplus/dialogue/skins/.
 */
@Environment(EnvType.CLIENT)
public final class NpcInspector {
	/**
	 * Holds only static methods; no instances are made.
	 */
	private NpcInspector() {}

	/**
	 * Used both to write dumps and to parse decoded texture JSON in decodeSkinUrl; disabling HTML
	 * escaping keeps characters such as '<' or '=' in names literal in the file.
	 */
	private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

	/** Maximum reach of the looked-at ray-cast. */
	private static final double PICK_RANGE = 16.0;

	/** Best-effort inspection; reports each step to the player in chat. */
	public static void dump(net.minecraft.class_310 mc) {
		// Every later step dereferences both fields; feedback drops the message when field_1724 is
		// null.
		if (mc.field_1724 == null || mc.field_1687 == null) {
			feedback(mc, "§c[NPC Dump] No world.");
			return;
		}
		// dump uses only the ray-box pick, not pickNpc, so an entity of any type can be dumped.
		net.minecraft.class_1297 target = pickLookedAt(mc);
		if (target == null) {
			feedback(mc, "§c[NPC Dump] Not looking at any entity (within " + (int) PICK_RANGE
				+ "m). Aim at the NPC and retry.");
			return;
		}
		JsonObject root = new JsonObject();
		describe(mc, target, root);

		// Also describe every other entity within 4 blocks of the target.
		JsonArray nearby = new JsonArray();
		// Distance is measured from the target, not the player, and the player and target are
		// skipped so each appears once in the file.
		for (net.minecraft.class_1297 e : mc.field_1687.method_18112()) {
			if (e == target || e == mc.field_1724) continue;
			if (e.method_5739(target) > 4.0D) continue;
			JsonObject sib = new JsonObject();
			describe(mc, e, sib);
			nearby.add(sib);
		}
		// The "nearby" key is present only when at least one other entity qualified.
		if (!nearby.isEmpty()) root.add("nearby", nearby);

		String name = plainName(target);
		// The stem comes from the custom name, else the type id, e.g. "minecraft:villager" becomes
		// "minecraft_villager"; the skin PNG reuses the same stem without a timestamp.
		String safe = safeName(name.isBlank() ? typePath(target) : name);
		// May be null; the last chat line then reports "(write failed)" instead of a file name.
		Path file = writeDump(safe, root);

		feedback(mc, "§6§l[NPC Dump] §r§f" + (name.isBlank() ? "(unnamed)" : name)
			+ " §8(" + typePath(target) + ")");
		// The team line is printed only for entities with a team, and blank prefix or suffix parts
		// are left out.
		net.minecraft.class_268 team = target.method_5781();
		if (team != null) {
			String pre = team.method_1144().getString();
			String suf = team.method_1136().getString();
			feedback(mc, "§7 team: §f" + team.method_1197()
				+ (pre.isBlank() ? "" : " §7prefix:§f'" + pre + "'")
				+ (suf.isBlank() ? "" : " §7suffix:§f'" + suf + "'"));
		}

		if (target instanceof net.minecraft.class_1309 living) {
			for (net.minecraft.class_1304 slot : net.minecraft.class_1304.values()) {
				net.minecraft.class_1799 st;
				// A failure while reading one slot skips that slot instead of aborting the whole
				// report.
				try { st = living.method_6118(slot); } catch (Throwable t) { continue; }
				if (st.method_7960()) continue;
				String cmd = customModelData(st);
				boolean prof = hasProfile(st);
				feedback(mc, "§7 " + slot.method_5923() + ": §f" + itemId(st)
					+ (cmd != null ? " §7cmd:§e" + cmd : "")
					+ (prof ? " §7profile:§ayes" : ""));
			}
		}

		// Only the target itself is searched for a skin here, not its neighbours.
		SkinSource skin = findSkin(target);
		if (skin != null && skin.url != null) {
			Path png = skinDir().resolve(safe + ".png");
			feedback(mc, "§a Grabbing skin (" + skin.via + ") → §fbgplus/dialogue/skins/" + safe + ".png");
			// Returns immediately; the download's own result arrives as a later chat line, usually
			// after the summary lines below.
			downloadAsync(skin.url, png, mc);
		} else {
			feedback(mc, "§e No grabbable skin (likely a resource-pack model). "
				+ "Item + CustomModelData saved in the dump.");
		}
		if (!nearby.isEmpty()) {
			feedback(mc, "§7 +" + nearby.size() + " other entit" + (nearby.size() == 1 ? "y" : "ies")
				+ " within 4m (in dump)");
		}
		feedback(mc, "§7 Full dump → §fbgplus/dialogue/dumps/" + (file == null ? "(write failed)" : file.getFileName()));
	}

	// ---- shared capture (no chat, no downloads) ----

	/**
	 * Snapshot of the NPC the player is looking at: its name, skin (hash, URL,
	 * slim model) and, when no skin was found, a renderable living entity and
	 * its type.
	 */
	@Environment(EnvType.CLIENT)
	public record Capture(String name, String skinHash, String skinUrl, boolean slim,
			String entityType, net.minecraft.class_1309 entity) {}

	/** Resolve the NPC under the crosshair into a {@link Capture}; {@code null} if nothing. */
	public static Capture captureLookedAt(net.minecraft.class_310 mc) {
		// Unlike dump, this reports nothing and just returns null.
		if (mc.field_1724 == null || mc.field_1687 == null) return null;
		// Prefer a named or LD_-team NPC along the aim ray.
		net.minecraft.class_1297 t = pickNpc(mc);
		if (t == null) t = pickLookedAt(mc); // generic fallback: any entity under the crosshair
		if (t == null) return null;

		// The target goes first with distance 0 to itself, so nearestNamed prefers it whenever it
		// has a custom name.
		java.util.List<net.minecraft.class_1297> near = new java.util.ArrayList<>();
		near.add(t);
		for (net.minecraft.class_1297 e : mc.field_1687.method_18112()) {
			if (e == t || e == mc.field_1724) continue;
			// Uses a 4.5 block radius, slightly wider than the 4.0 used by dump.
			if (e.method_5739(t) <= 4.5D) near.add(e);
		}

		boolean tStand = t instanceof net.minecraft.class_1531;

		// 1) skin: use the target itself if it's a player; if it's an armor stand,
		//    use the closest player with a skin standing in the same column.
		SkinSource skin = null;
		net.minecraft.class_1297 skinEntity = null;
		// Skins are only sought for a class_742 target or a class_1531 target; any other target
		// skips straight to the fallback in step 2.
		if (t instanceof net.minecraft.class_742) {
			SkinSource s = findSkin(t);
			if (s != null && s.url != null) { skin = s; skinEntity = t; }
		} else if (tStand) {
			double best = Double.MAX_VALUE;
			for (net.minecraft.class_1297 e : near) {
				if (!(e instanceof net.minecraft.class_742)) continue;
				// columnDist ignores height, so an entity stacked above or below the stand within
				// 1.5 blocks horizontally qualifies; among those, the nearest in full 3D distance
				// wins.
				if (columnDist(e, t) > 1.5D) continue;
				SkinSource s = findSkin(e);
				if (s == null || s.url == null) continue;
				double d = e.method_5739(t);
				if (d < best) { best = d; skin = s; skinEntity = e; }
			}
		}
		String url = skin != null ? skin.url : null;
		// The hash is the last path segment, e.g. "a/b/c123" gives "c123"; it stays null when
		// there is no URL.
		String hash = url != null ? tail(url) : null;
		boolean slim = false;
		if (skinEntity instanceof net.minecraft.class_742 p) {
			// Any failure reading the model leaves slim false.
			try { slim = p.method_52814().comp_1629() == net.minecraft.class_8685.class_7920.field_41122; }
			catch (Throwable ignore) { /* slim default */ }
		}
		// Picks the custom name closest to the target among all gathered entities, or "" if none
		// has one; step 2 may replace it.
		String name = nearestNamed(near, t);

		// 2) no skin: fall back to a renderable living entity — the target itself,
		//    or the closest non-player, non-stand entity in its column.
		String entityType = null;
		net.minecraft.class_1309 renderEntity = null;
		if (skin == null) {
			net.minecraft.class_1309 model = null;
			// Any class_1309 target other than a stand renders as itself; otherwise the nearest
			// qualifying entity in the target's column is chosen.
			if (t instanceof net.minecraft.class_1309 targetLiving && !tStand) {
				model = targetLiving;
			} else {
				double best = Double.MAX_VALUE;
				for (net.minecraft.class_1297 e : near) {
					if (!(e instanceof net.minecraft.class_1309 living)) continue;
					// Entities of these two types are excluded as render models.
					if (e instanceof net.minecraft.class_742 || e instanceof net.minecraft.class_1531 ) continue;
					if (columnDist(e, t) > 1.5D) continue;
					double d = e.method_5739(t);
					if (d < best) { best = d; model = living; }
				}
			}
			if (model != null) {
				renderEntity = model;
				entityType = typePath(model);
				// The model's own custom name overrides the nearest name only when the model has
				// one.
				if (model.method_16914()) name = plainName(model);
			}
		}

		// With no skin, hash and url are null and slim is false; entityType and entity are null
		// when a skin was found or no model qualified.
		return new Capture(name, hash, url, slim, entityType, renderEntity);
	}

	/** Horizontal (XZ) distance, ignoring height. */
	private static double columnDist(net.minecraft.class_1297 a, net.minecraft.class_1297 b) {
		// E.g. offsets of 3 on X and 4 on Z give 5, whatever the Y gap.
		return Math.hypot(a.method_23317() - b.method_23317(), a.method_23321() - b.method_23321());
	}

	private static String nearestNamed(java.util.List<net.minecraft.class_1297> near, net.minecraft.class_1297 t) {
		String name = "";
		double best = Double.MAX_VALUE;
		for (net.minecraft.class_1297 e : near) {
			String n = plainName(e);
			if (n.isBlank()) continue;
			double d = e.method_5739(t);
			if (d < best) { best = d; name = n; }
		}
		return name;
	}

	private static String tail(String s) {
		// Null gives "", and a string without '/' is returned whole.
		if (s == null) return "";
		int i = s.lastIndexOf('/');
		return i >= 0 ? s.substring(i + 1) : s;
	}

	/**
	 * Fills o in place; optional sections (name, team, armorStand, player, equipment, passengers,
	 * vehicle) are added only when they apply.
	 */
	private static void describe(net.minecraft.class_310 mc, net.minecraft.class_1297 e, JsonObject o) {
		o.addProperty("type", typePath(e));
		o.addProperty("uuid", e.method_5667().toString());
		o.addProperty("entityId", e.method_5628());
		o.addProperty("x", round(e.method_23317()));
		o.addProperty("y", round(e.method_23318()));
		o.addProperty("z", round(e.method_23321()));
		o.addProperty("invisible", e.method_5767());
		// Custom name as plain text, its visibility flag, and the serialized text JSON.
		if (e.method_16914() && e.method_5797() != null) {
			o.addProperty("name", e.method_5797().getString());
			o.addProperty("nameVisible", e.method_5807());
			// Serializing needs registry access from field_1687, which both callers have already
			// checked is non-null.
			try {
				o.addProperty("nameJson", net.minecraft.class_2561.class_2562.method_10867(e.method_5797(), mc.field_1687.method_30349()));
			} catch (Throwable ignore) { /* display-only */ }
		}

		net.minecraft.class_268 team = e.method_5781();
		if (team != null) {
			JsonObject t = new JsonObject();
			t.addProperty("name", team.method_1197());
			t.addProperty("color", team.method_1202().method_537());
			t.addProperty("prefix", team.method_1144().getString());
			t.addProperty("suffix", team.method_1136().getString());
			o.add("team", t);
		}

		// --- armor stand: flags and poses ---
		if (e instanceof net.minecraft.class_1531 stand) {
			JsonObject a = new JsonObject();
			// A failure partway keeps the properties read so far, and the armorStand object is
			// still added.
			try {
				a.addProperty("small", stand.method_6914());
				a.addProperty("showArms", stand.method_6929());
				a.addProperty("showBasePlate", stand.method_61489());
				a.addProperty("marker", stand.method_6912());
				a.add("headPose", rot(stand.method_6921()));
				a.add("bodyPose", rot(stand.method_6923()));
				a.add("leftArmPose", rot(stand.method_6930()));
				a.add("rightArmPose", rot(stand.method_6903()));
				a.add("leftLegPose", rot(stand.method_6917()));
				a.add("rightLegPose", rot(stand.method_6900()));
			} catch (Throwable ignore) { /* keep what was read so far */ }
			o.add("armorStand", a);
		}

		if (e instanceof net.minecraft.class_742 player) {
			JsonObject p = new JsonObject();
			p.addProperty("profileName", player.method_7334().getName());
			// String.valueOf turns a null id into the text "null" instead of throwing.
			p.addProperty("profileId", String.valueOf(player.method_7334().getId()));
			try {
				net.minecraft.class_8685 sk = player.method_52814();
				p.addProperty("skinModel", sk.comp_1629().name());
				if (sk.comp_1911() != null) p.addProperty("skinUrl", sk.comp_1911());
			} catch (Throwable ignore) { /* skin info is optional */ }
			o.add("player", p);
		}

		if (e instanceof net.minecraft.class_1309 living) {
			JsonObject eq = new JsonObject();
			for (net.minecraft.class_1304 slot : net.minecraft.class_1304.values()) {
				net.minecraft.class_1799 st;
				try { st = living.method_6118(slot); } catch (Throwable t) { continue; }
				if (st.method_7960()) continue;
				eq.add(slot.method_5923(), itemJson(st));
			}
			if (!eq.isEmpty()) o.add("equipment", eq);
		}

		// Passengers get only their type and name, not a full recursive describe.
		if (!e.method_5685().isEmpty()) {
			JsonArray pas = new JsonArray();
			for (net.minecraft.class_1297 p : e.method_5685()) {
				JsonObject po = new JsonObject();
				po.addProperty("type", typePath(p));
				if (p.method_16914() && p.method_5797() != null) po.addProperty("name", p.method_5797().getString());
				pas.add(po);
			}
			o.add("passengers", pas);
		}
		if (e.method_5854() != null) o.addProperty("vehicle", typePath(e.method_5854()));
	}

	/**
	 * Builds the JSON for one non-empty stack: id, count, display name, optional custom model
	 * data, profile and a capped component dump.
	 */
	private static JsonObject itemJson(net.minecraft.class_1799 st) {
		JsonObject it = new JsonObject();
		it.addProperty("id", itemId(st));
		it.addProperty("count", st.method_7947());
		it.addProperty("name", st.method_7964().getString());
		String cmd = customModelData(st);
		if (cmd != null) it.addProperty("customModelData", cmd);

		// The same profile component is tested by hasProfile and read by findSkin.
		net.minecraft.class_9296 rp = st.method_57824(net.minecraft.class_9334.field_49617);
		if (rp != null) {
			JsonObject prof = new JsonObject();
			rp.comp_2410().ifPresent(n -> prof.addProperty("name", n));
			rp.comp_2411().ifPresent(id -> prof.addProperty("id", id.toString()));
			// Both the raw base64 value and, when decodable, the skin URL inside it are kept.
			String tex = textureValue(rp.comp_2413());
			if (tex != null) {
				prof.addProperty("texturesBase64", tex);
				String url = decodeSkinUrl(tex);
				if (url != null) prof.addProperty("skinUrl", url);
			}
			it.add("profile", prof);
		}
		try {
			String comps = st.method_57353().toString();
			// The component text is capped at 1500 characters plus an ellipsis to bound the dump
			// size.
			it.addProperty("components", comps.length() > 1500 ? comps.substring(0, 1500) + "…" : comps);
		} catch (Throwable ignore) { /* components are optional */ }
		return it;
	}

	// ---- skin discovery ------------------------------------------------------

	@Environment(EnvType.CLIENT)
	private record SkinSource(String url, String via) {}

	/**
	 * Checks the entity's own skin first, then equipped profiles; the first hit wins, and the via
	 * label says which source was used for the chat line.
	 */
	private static SkinSource findSkin(net.minecraft.class_1297 e) {
		// 1) player entity: its skin texture URL
		if (e instanceof net.minecraft.class_742 player) {
			try {
				String url = player.method_52814().comp_1911();
				if (url != null && !url.isBlank()) return new SkinSource(url, "player disguise");
			} catch (Throwable ignore) { /* fall through */ }
		}
		// 2) any equipped item carrying a profile with skin textures
		if (e instanceof net.minecraft.class_1309 living) {
			// Only these six slots are scanned, in this order, so an earlier slot's profile takes
			// precedence over a later one's.
			net.minecraft.class_1304[] order = {
				net.minecraft.class_1304.field_6169, net.minecraft.class_1304.field_6173,
				net.minecraft.class_1304.field_6171, net.minecraft.class_1304.field_6174,
				net.minecraft.class_1304.field_6172, net.minecraft.class_1304.field_6166};
			for (net.minecraft.class_1304 slot : order) {
				net.minecraft.class_1799 st;
				try { st = living.method_6118(slot); } catch (Throwable t) { continue; }
				if (st.method_7960()) continue;
				net.minecraft.class_9296 rp = st.method_57824(net.minecraft.class_9334.field_49617);
				if (rp == null) continue;
				String url = decodeSkinUrl(textureValue(rp.comp_2413()));
				if (url != null) return new SkinSource(url, "head item: " + slot.method_5923());
			}
		}
		return null;
	}

	/**
	 * Reads only the first "textures" property; a missing profile, missing property or any error
	 * gives null.
	 */
	private static String textureValue(com.mojang.authlib.GameProfile gp) {
		if (gp == null) return null;
		try {
			var it = gp.getProperties().get("textures").iterator();
			if (!it.hasNext()) return null;
			com.mojang.authlib.properties.Property p = it.next();
			return p.value();
		} catch (Throwable e) { return null; }
	}

	/** The base64 `textures` property decodes to JSON with textures.SKIN.url. */
	private static String decodeSkinUrl(String base64) {
		// Malformed base64, non-JSON text or a missing "url" all end in the catch and return null.
		if (base64 == null) return null;
		try {
			String json = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
			JsonObject o = PRETTY.fromJson(json, JsonObject.class);
			JsonObject tex = o.getAsJsonObject("textures");
			if (tex == null) return null;
			JsonObject skin = tex.getAsJsonObject("SKIN");
			if (skin == null) return null;
			return skin.get("url").getAsString();
		} catch (Throwable t) {
			return null;
		}
	}

	/** Download the skin PNG off-thread. */
	private static void downloadAsync(String url, Path dest, net.minecraft.class_310 mc) {
		// A daemon thread keeps a stuck download from holding the game process open on exit; each
		// call builds its own HttpClient.
		Thread th = new Thread(() -> {
			try {
				Files.createDirectories(dest.getParent());
				HttpClient client = HttpClient.newHttpClient();
				HttpRequest req = HttpRequest.newBuilder(URI.create(url))
					.header("User-Agent", "BlockgamePlus").GET().build();
				HttpResponse<InputStream> resp = client.send(req, HttpResponse.BodyHandlers.ofInputStream());
				// No file is written on a non-200 status; HttpClient.newHttpClient does not follow
				// redirects, so a redirect response also ends here.
				if (resp.statusCode() != 200) {
					chatLater(mc, "§c[NPC Dump] skin download HTTP " + resp.statusCode());
					return;
				}
				try (InputStream in = resp.body()) {
					// REPLACE_EXISTING overwrites a PNG saved earlier under the same stem.
					Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
				}
				chatLater(mc, "§a[NPC Dump] skin saved → §fbgplus/dialogue/skins/" + dest.getFileName());
			} catch (Throwable t) {
				BlockgamePlus.LOGGER.warn("[Blockgame+] NPC skin download failed: {}", t.toString());
				// Chat from this thread goes through chatLater so the message is posted on the
				// client thread.
				chatLater(mc, "§c[NPC Dump] skin download failed: " + t.getMessage());
			}
		}, "bgplus-npc-skin-dl");
		th.setDaemon(true);
		th.start();
	}

	// ---- helpers --------------------------------------------------------------

	/** Find the NPC (a custom-named living entity, or one on an "LD_"-prefixed
	 *  scoreboard team) the player is aiming at, up to 8 blocks along the aim ray
	 *  and within a size-based distance of it. Nearest-along-ray wins. */
	private static net.minecraft.class_1297 pickNpc(net.minecraft.class_310 mc) {
		net.minecraft.class_243 eye = mc.field_1724.method_5836(1.0F);
		// Normalised so that the dot product below gives a distance along the ray in blocks.
		net.minecraft.class_243 look = mc.field_1724.method_5828(1.0F).method_1029();
		net.minecraft.class_1297 best = null;
		double bestForward = Double.MAX_VALUE;
		for (net.minecraft.class_1297 e : mc.field_1687.method_18112()) {
			// Only class_1309 entities with a custom name or an LD_-prefixed team count as
			// candidates.
			if (e == mc.field_1724 || !(e instanceof net.minecraft.class_1309)) continue;
			// Custom-named entity, or member of an LD_-prefixed scoreboard team.
			boolean npc = e.method_16914()
					|| (e.method_5781() != null && e.method_5781().method_1197().startsWith("LD_"));
			if (!npc) continue;
			// Aims at the entity's vertical centre: its position raised by half its height.
			net.minecraft.class_243 center = e.method_19538().method_1031(0.0D, e.method_17682() * 0.5D, 0.0D);
			net.minecraft.class_243 dir = center.method_1020(eye);
			// forward is the distance of that centre along the ray; the window from 0.1 to 8
			// excludes entities behind the eye or beyond 8 blocks.
			double forward = dir.method_1026(look);
			if (forward <= 0.1D || forward > 8.0D) continue;
			// perp is the distance from the centre to the ray line, found by subtracting the
			// along-ray part.
			double perp = dir.method_1020(look.method_1021(forward)).method_1033();
			// Widen the hit radius with the entity's width.
			double radius = Math.max(0.9, e.method_17681() * 0.6 + 0.5);
			if (perp > radius) continue;
			// The candidate nearest along the ray wins, not the one closest to the crosshair.
			if (forward < bestForward) { bestForward = forward; best = e; }
		}
		return best;
	}

	private static net.minecraft.class_1297 pickLookedAt(net.minecraft.class_310 mc) {
		net.minecraft.class_243 eye = mc.field_1724.method_5836(1.0F);
		net.minecraft.class_243 look = mc.field_1724.method_5828(1.0F);
		// The segment runs PICK_RANGE blocks from the eye along the look direction.
		net.minecraft.class_243 end = eye.method_1019(look.method_1021(PICK_RANGE));
		net.minecraft.class_1297 best = null;
		// Starts just past the range so that any hit on the segment replaces it.
		double bestDist = PICK_RANGE + 1.0D;
		for (net.minecraft.class_1297 e : mc.field_1687.method_18112()) {
			if (e == mc.field_1724) continue;
			// Boxes grow by 0.35 on every side so thin entities are easier to hit.
			net.minecraft.class_238 box = e.method_5829().method_1014(0.35D);
			java.util.Optional<net.minecraft.class_243> hit = box.method_992(eye, end);
			if (hit.isPresent()) {
				// Distance is to the entry point on the inflated box, so the nearest box along the
				// ray wins.
				double d = eye.method_1022(hit.get());
				if (d < bestDist) { bestDist = d; best = e; }
			}
		}
		return best;
	}

	private static Path writeDump(String safe, JsonObject root) {
		try {
			Path dir = dumpDir();
			Files.createDirectories(dir);
			// The stamp has one-second resolution; two dumps of the same stem within a second
			// write the same file, and the second replaces the first.
			String stamp = java.time.LocalDateTime.now().format(
				java.time.format.DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
			Path file = dir.resolve(safe + "-" + stamp + ".json");
			Files.writeString(file, PRETTY.toJson(root), StandardCharsets.UTF_8);
			return file;
		} catch (Throwable t) {
			BlockgamePlus.LOGGER.warn("[Blockgame+] NPC dump write failed: {}", t.toString());
			return null;
		}
	}

	/**
	 * Each pose angle is rounded to two decimals, like the coordinates.
	 */
	private static JsonObject rot(net.minecraft.class_2379 r) {
		JsonObject o = new JsonObject();
		o.addProperty("x", round(r.method_10256()));
		o.addProperty("y", round(r.method_10257()));
		o.addProperty("z", round(r.method_10258()));
		return o;
	}

	/**
	 * Joins the float list and string list with a space, e.g. [1.0] and [a] give "[1.0] [a]"; with
	 * both empty it falls back to the component's toString, and it returns null when the component
	 * is absent or reading fails.
	 */
	private static String customModelData(net.minecraft.class_1799 st) {
		try {
			net.minecraft.class_9280 c = st.method_57824(net.minecraft.class_9334.field_49637);
			if (c == null) return null;
			java.util.List<Float> f = c.comp_3354();
			java.util.List<String> s = c.comp_3356();
			StringBuilder sb = new StringBuilder();
			if (f != null && !f.isEmpty()) sb.append(f);
			if (s != null && !s.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(s);
			return sb.length() == 0 ? c.toString() : sb.toString();
		} catch (Throwable t) {
			return null;
		}
	}

	private static boolean hasProfile(net.minecraft.class_1799 st) {
		// Only tests for presence; findSkin and itemJson read the profile's contents.
		try { return st.method_57824(net.minecraft.class_9334.field_49617) != null; }
		catch (Throwable t) { return false; }
	}

	private static String itemId(net.minecraft.class_1799 st) {
		// Registry id of the stack's item, as used in both chat and dump.
		return net.minecraft.class_7923.field_41178.method_10221(st.method_7909()).toString();
	}

	private static String typePath(net.minecraft.class_1297 e) {
		// Registry id of the entity type; dump and captureLookedAt use it for labels, file stems
		// and Capture.entityType.
		return net.minecraft.class_7923.field_41177.method_10221(e.method_5864()).toString();
	}

	private static String plainName(net.minecraft.class_1297 e) {
		// Custom name only; blank when the entity has none.
		return e.method_16914() && e.method_5797() != null ? e.method_5797().getString() : "";
	}

	/**
	 * E.g. "§6Old Bob!" loses "§6", becomes "Old_Bob_", is lowercased and trimmed to "old_bob"; a
	 * name with nothing left becomes "npc".
	 */
	private static String safeName(String s) {
		String out = s.replaceAll("§.", "").replaceAll("[^a-zA-Z0-9._-]+", "_").toLowerCase();
		out = out.replaceAll("^_+|_+$", "");
		return out.isBlank() ? "npc" : out;
	}

	/**
	 * All output lives under bgplus/dialogue in the game directory, with dumps and skins in
	 * separate subfolders.
	 */
	private static Path dialogueDir() { return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("dialogue"); }
	private static Path dumpDir() { return dialogueDir().resolve("dumps"); }
	private static Path skinDir() { return dialogueDir().resolve("skins"); }

	/**
	 * E.g. 12.3456 becomes 1234.56, rounds to 1235, and is returned as 12.35.
	 */
	private static double round(double v) { return Math.round(v * 100.0) / 100.0; }

	private static void feedback(net.minecraft.class_310 mc, String msg) {
		// Messages are silently dropped when field_1724 is null, e.g. after leaving the world
		// before a download finishes.
		if (mc.field_1724 != null) mc.field_1724.method_7353(net.minecraft.class_2561.method_43470(msg), false);
	}

	/** Download thread → back to the client thread for a chat line. */
	private static void chatLater(net.minecraft.class_310 mc, String msg) {
		// execute queues the message onto the client's own thread instead of touching the player
		// from the download thread.
		mc.execute(() -> feedback(mc, msg));
	}
}
