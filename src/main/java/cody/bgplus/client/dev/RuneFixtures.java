package cody.bgplus.client.dev;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2487;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2522;
import net.minecraft.class_310;
import net.minecraft.class_5455;
import net.minecraft.class_6903;
import net.minecraft.class_9276;
import net.minecraft.class_9334;

/**
 * Save / load / give for {@code /bgdev} rune fixtures — named sets of item stacks. A fixture file is a
 * JSON array of encoded item stack strings in a fixed directory (see {@link #dir()}); "give" packs
 * them into bundles of up to 64 and places those in the player inventory, "giveLoose" places them
 * one by one. Encoding and decoding go through the item stack codec with the current registries.
 */
@Environment(EnvType.CLIENT)
public final class RuneFixtures {
	private RuneFixtures() {}

	private static final Gson GSON = new Gson();

	/** Fixture directory — {@code <game>/bgplus/dev/runes/}, created on first use; edit/share files here. */
	private static Path dir() {
		Path d = FabricLoader.getInstance().getGameDir().resolve("bgplus/dev/runes");
		// Failure is ignored here; a missing directory then makes the write in save throw, so the
		// caller gets -1.
		try { Files.createDirectories(d); } catch (Exception ignored) { /* surfaces on write */ }
		return d;
	}

	private static class_6903<class_2520> ops(class_310 mc) {
		// Registry access comes from the loaded world if there is one, else from the network
		// handler, so fixtures can be saved or loaded before a world is joined. Returns null when
		// neither exists.
		class_5455 access = mc.field_1687 != null
			? mc.field_1687.method_30349()
			: (mc.method_1562() != null ? mc.method_1562().method_29091() : null);
		return access == null ? null : access.method_57093(class_2509.field_11560);
	}

	/** Encode {@code stacks} to {@code <name>.json}. Returns the count written, or -1 on failure. */
	public static int save(class_310 mc, List<class_1799> stacks, String name) {
		class_6903<class_2520> ops = ops(mc);
		if (ops == null) return -1;
		JsonArray arr = new JsonArray();
		for (class_1799 s : stacks) {
			if (s == null || s.method_7960()) continue;
			// A stack the codec cannot encode is dropped, so the returned count can be less than
			// the number of non-empty input stacks.
			class_1799.field_24671.encodeStart(ops, s).result()
				.ifPresent(t -> arr.add(t.toString()));
		}
		try {
			// The name passes through safe() first, so a path separator or "..", for example, can
			// never leave the fixture directory.
			Files.writeString(dir().resolve(safe(name) + ".json"), GSON.toJson(arr));
			return arr.size();
		} catch (Exception e) {
			BlockgamePlus.LOGGER.warn("[bgdev] rune fixture save failed", e);
			return -1;
		}
	}

	/** Decode {@code <name>.json} back into stacks (unparseable entries skipped). Empty on any failure. */
	public static List<class_1799> load(class_310 mc, String name) {
		class_6903<class_2520> ops = ops(mc);
		List<class_1799> out = new ArrayList<>();
		if (ops == null) return out;
		Path f = dir().resolve(safe(name) + ".json");
		if (!Files.exists(f)) return out;
		try {
			// A file holding JSON null makes arr null; the loop then throws and lands in the outer
			// catch, giving an empty list.
			JsonArray arr = GSON.fromJson(Files.readString(f), JsonArray.class);
			for (JsonElement el : arr) {
				// The try is per entry, so one bad string skips only itself and the other entries
				// still load.
				try {
					class_2487 tag = class_2522.method_10718(el.getAsString());
					class_1799.field_24671.parse(ops, tag).result().ifPresent(out::add);
				} catch (Exception ignored) { /* skip a malformed entry */ }
			}
		} catch (Exception e) {
			BlockgamePlus.LOGGER.warn("[bgdev] rune fixture load failed", e);
		}
		return out;
	}

	/**
	 * Pack {@code runes} into bundles (up to 64 per bundle) and place up to 36 of them in inventory
	 * slots starting at 9 via creative inventory action. Returns the number of bundles placed, or -1 if
	 * not in creative / no player.
	 */
	public static int give(class_310 mc, List<class_1799> runes) {
		// Creative inventory actions only work in creative mode, so anything else returns -1
		// before bundles are built.
		if (mc.field_1724 == null || mc.field_1761 == null || !mc.field_1761.method_2914()) return -1;
		List<class_1799> bundles = new ArrayList<>();
		for (int i = 0; i < runes.size(); i += 64) {
			// The sublist is copied so that the bundle does not keep a view into the caller's
			// list. For example, 130 runes give chunks of 64, 64 and 2.
			List<class_1799> chunk = new ArrayList<>(runes.subList(i, Math.min(runes.size(), i + 64)));
			class_1799 b = new class_1799(class_1802.field_27023);
			b.method_57379(class_9334.field_49650, new class_9276(chunk));
			bundles.add(b);
		}
		int placed = 0;
		// Only 36 bundles are placed (2304 runes); anything beyond that is built and then dropped.
		for (int s = 0; s < bundles.size() && s < 36; s++) {
			mc.field_1761.method_2909(bundles.get(s), 9 + s); // 9–44 = main inventory + hotbar
			placed++;
		}
		return placed;
	}

	/**
	 * Place {@code stacks} as LOOSE copies in inventory slots starting at 9 via creative inventory
	 * action — no bundling. Up to 36. Returns the count placed, or -1 if not in creative / no player.
	 */
	public static int giveLoose(class_310 mc, List<class_1799> stacks) {
		if (mc.field_1724 == null || mc.field_1761 == null || !mc.field_1761.method_2914()) return -1;
		int placed = 0;
		// s indexes both the list and the slot, so a skipped empty stack leaves its slot untouched
		// and still counts toward the 36.
		for (int s = 0; s < stacks.size() && s < 36; s++) {
			class_1799 st = stacks.get(s);
			if (st == null || st.method_7960()) continue;
			// Each stack is copied so that the caller's list is never placed directly into the
			// inventory.
			mc.field_1761.method_2909(st.method_7972(), 9 + s); // 9–44 = main inventory + hotbar
			placed++;
		}
		return placed;
	}

	/**
	 * Lower-cases and keeps only [a-z0-9_-]. Null, blank or fully-stripped input falls back to
	 * "runes", so "My Set!" becomes "myset".
	 */
	public static String safe(String n) {
		String s = (n == null || n.isBlank()) ? "runes" : n.trim().toLowerCase(Locale.ROOT)
			.replaceAll("[^a-z0-9_-]", "");
		return s.isEmpty() ? "runes" : s;
	}
}
