package cody.bgplus.client.dev;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.gui.RuneLibraryScreen;
import cody.bgplus.client.rune.RuneEntry;
import cody.bgplus.client.rune.RuneIndex;
import cody.bgplus.client.rune.RuneScan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_2509;
import net.minecraft.class_2520;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_408;
import net.minecraft.class_437;
import net.minecraft.class_5455;
import net.minecraft.class_6903;
import net.minecraft.class_7923;

/**
 * In-game inspection and capture commands for {@code /bgdev}. Dumps go to the
 * clipboard; chat gets a short status line.
 */
@Environment(EnvType.CLIENT)
public final class DevInspect {
    private DevInspect() {}

    /** {@code /bgdev held} — full SNBT of the main-hand item. */
    public static int held() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return feedback("§cNo player.");
        class_1799 stack = mc.field_1724.method_6047();
        if (stack.method_7960()) return feedback("§eHold an item in your main hand first.");

        String snbt = snbt(mc, stack);
        mc.field_1774.method_1455(snbt);
        return feedback("§a[bgdev] Held item NBT copied ("
                + stack.method_7947() + "x " + class_7923.field_41178.method_10221(stack.method_7909())
                + ", " + snbt.length() + " chars).");
    }

    /**
     * {@code /bgdev container} — copies an SNBT dump of the open chest/menu: every filled
     * slot as {@code [slot] count item}. Empty slots are skipped.
     */
    public static int container() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return feedback("§cNo player.");
        class_1703 menu = mc.field_1724.field_7512;
        if (menu == null || menu == mc.field_1724.field_7498) {
            return feedback("§eNo container open (open the chest/menu first).");
        }

        StringBuilder sb = new StringBuilder();
        sb.append("# container ").append(menu.getClass().getSimpleName())
          .append("  slots=").append(menu.field_7761.size()).append('\n');
        int filled = 0;
        for (int i = 0; i < menu.field_7761.size(); i++) {
            class_1799 s = menu.field_7761.get(i).method_7677();
            if (s.method_7960()) continue;
            filled++;
            sb.append('[').append(i).append("] ").append(s.method_7947()).append("x ")
              .append(snbt(mc, s)).append('\n');
        }

        mc.field_1774.method_1455(sb.toString());
        return feedback("§a[bgdev] Container dump copied (" + filled + " filled / "
                + menu.field_7761.size() + " slots).");
    }

    @Environment(EnvType.CLIENT)
    private record RuneSource(List<RuneScan.Agg> aggs, String src) {}

    /**
     * Rune set for the dev scan: prefers the container open right now, then the most
     * recent open-container snapshot if it is under a minute old, otherwise your inventory.
     */
    private static RuneSource currentRunes() {
        class_310 mc = class_310.method_1551();
        // Assumes a player exists; every caller checks field_1724 first.
        class_1703 menu = mc.field_1724.field_7512;
        boolean liveContainer = menu != null && menu != mc.field_1724.field_7498;
        // A snapshot counts only when non-empty and under 60 000 ms old; e.g. captured at t=1000
        // it is used until t=60999.
        boolean freshSnapshot = !ContainerSnapshot.items.isEmpty()
                && System.currentTimeMillis() - ContainerSnapshot.capturedMs < 60_000L;
        if (liveContainer) return new RuneSource(RuneScan.scan(menu), "open container");
        if (freshSnapshot) return new RuneSource(RuneScan.scanStacks(ContainerSnapshot.items),
                "last container" + (ContainerSnapshot.title.isBlank() ? "" : " (" + ContainerSnapshot.title
                        + ")"));
        // Here menu is either null or the player's inventory menu, and the scan runs on that.
        return new RuneSource(RuneScan.scan(menu), "inventory");
    }

    /** Screen waiting to be opened by {@link #drainPendingScreen}. */
    private static volatile class_437 pendingScreen = null;

    public static void queueScreen(class_437 s) { pendingScreen = s; }

    /** Opens the queued screen, but only once the chat screen is no longer showing. */
    public static void drainPendingScreen(class_310 mc) {
        class_437 s = pendingScreen;
        if (s == null || mc == null) return;
        // While the chat screen is up the queued screen stays pending; opening now would be
        // replaced when chat closes after the command.
        if (mc.field_1755 instanceof class_408) return; // /bgdev command overlay
        // Cleared before opening so the same screen is opened only once.
        pendingScreen = null;
        mc.method_1507(s);
    }

    /**
     * {@code /bgdev rune save [name]} — saves one stack per distinct rune of the current
     * rune source to a fixture file (see {@link RuneFixtures}).
     */
    public static int runeSave(String name) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return feedback("§cNo player.");
        RuneSource rs = currentRunes();
        if (rs.aggs().isEmpty()) {
            return feedback("§eNo runes in " + rs.src()
                    + ". Open a rune chest then close it, or hold runes.");
        }

        List<class_1799> stacks = new ArrayList<>();
        // One icon stack per distinct rune; empty icons are left out of the fixture.
        for (RuneScan.Agg a : rs.aggs()) if (!a.icon().method_7960()) stacks.add(a.icon());
        int saved = RuneFixtures.save(mc, stacks, name);
        // A negative count from save means failure; zero is still a success.
        if (saved < 0) return feedback("§cSave failed (see log).");
        return feedback("§a[bgdev] Saved §f" + saved + "§a runes → bgplus/dev/runes/"
                + RuneFixtures.safe(name) + ".json. In a creative test world: §f/bgdev rune give "
                + RuneFixtures.safe(name));
    }

    /** {@code /bgdev rune give [name]} — creative only: gives a saved rune fixture back,
     *  packed into bundles. */
    public static int runeGive(String name) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return feedback("§cNo player.");
        List<class_1799> runes = RuneFixtures.load(mc, name);
        if (runes.isEmpty()) return feedback("§eNo fixture '" + RuneFixtures.safe(name)
                + "' (or it's empty). Save one on Blockgame first with §f/bgdev rune save§e.");
        int bundles = RuneFixtures.give(mc, runes);
        // A negative count from give is taken to mean the player is not in Creative.
        if (bundles < 0) return feedback("§eSwitch to Creative in this test world first, then re-run.");
        return feedback("§a[bgdev] Gave §f" + bundles + "§a bundle(s) (§f" + runes.size()
                + "§a runes). Drop them in a chest, or run §f/bgdev rune lib§a.");
    }

    /**
     * {@code /bgdev gear save [name]} — saves the item in your main hand as a single-item
     * fixture under bgplus/dev/runes/. Name defaults to "gear".
     */
    public static int gearSave(String name) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return feedback("§cNo player.");
        class_1799 held = mc.field_1724.method_6047();
        if (held.method_7960())
            return feedback("§eHold the gear in your main hand, then re-run §f/bgdev gear save§e.");
        // Null or blank names fall back to "gear", matching gearGive so both use the same file.
        String fname = (name == null || name.isBlank()) ? "gear" : name;
        int n = RuneFixtures.save(mc, List.of(held), fname);
        if (n < 0) return feedback("§cSave failed (see log).");
        return feedback("§a[bgdev] Saved §f" + held.method_7964().getString() + "§a → bgplus/dev/runes/"
                + RuneFixtures.safe(fname) + ".json. In a creative test world: §f/bgdev gear give "
                + RuneFixtures.safe(fname));
    }

    /**
     * {@code /bgdev gear give [name]} — creative only: gives a gear fixture back as loose
     * items. Name defaults to "gear".
     */
    public static int gearGive(String name) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return feedback("§cNo player.");
        String fname = (name == null || name.isBlank()) ? "gear" : name;
        List<class_1799> gear = RuneFixtures.load(mc, fname);
        if (gear.isEmpty()) return feedback("§eNo fixture '" + RuneFixtures.safe(fname)
                + "' (or it's empty). Save one on Blockgame first with §f/bgdev gear save§e.");
        int placed = RuneFixtures.giveLoose(mc, gear);
        if (placed < 0) return feedback("§eSwitch to Creative in this test world first, then re-run.");
        return feedback("§a[bgdev] Gave §f" + placed + "§a item(s). Hold one and open "
                + "§f/bgdev rune lib§a, then click the Item slot for best-fit runes.");
    }

    /** {@code /bgdev rune lib} — opens the rune library screen on the current rune source. */
    public static int runeLibrary() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return feedback("§cNo player.");
        RuneSource rs = currentRunes();
        if (rs.aggs().isEmpty()) {
            return feedback("§eNo runes in " + rs.src()
                    + ". Open a rune chest then close it, or hold runes.");
        }
        // Opened later by drainPendingScreen, once the chat screen has closed.
        pendingScreen = new RuneLibraryScreen(null, rs.aggs(), rs.src());
        // No chat line here; the screen opening is the feedback.
        return 1;
    }

    /**
     * {@code /bgdev rune find &lt;query&gt;} — searches the current rune source (open container /
     * last-opened / inventory). Shows match counts per kind in chat and copies the full hit
     * list to the clipboard.
     */
    public static int runeFind(String query) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return feedback("§cNo player.");
        RuneSource rs = currentRunes();
        List<RuneScan.Agg> aggs = rs.aggs();
        if (aggs.isEmpty())
            return feedback("§eNo runes found in " + rs.src()
                    + ". Open a rune chest then close it, or hold them.");

        List<RuneScan.Agg> hits = RuneIndex.search(aggs, query);
        // The miss message gives the number of distinct runes searched, not the total count.
        if (hits.isEmpty()) return feedback("§e[bgdev] §f0§e matches for §f" + query
                + "§e (of " + aggs.size() + " runes in " + rs.src() + ").");

        // total sums stack counts, so 3 hits of 4, 2 and 1 give 7 matches.
        int total = hits.stream().mapToInt(RuneScan.Agg::count).sum();
        Map<String, Integer> byKind = RuneIndex.countByKind(hits);
        feedback("§a[bgdev] §f" + total + "§a match(es) for §f" + query + "§a across §f"
                + byKind.size() + "§a kind(s):");

        StringBuilder clip = new StringBuilder("# " + total + " matches for: " + query + "\n");
        int shown = 0;
        for (var e : byKind.entrySet()) {
            clip.append(e.getKey()).append("  x").append(e.getValue()).append('\n');
            // Chat lists at most 14 kinds; the clipboard gets all of them.
            if (shown++ < 14) feedback("§7 " + e.getKey() + " §8x" + e.getValue());
        }
        for (RuneScan.Agg a : hits) {
            StringBuilder st = new StringBuilder();
            for (var s : a.rune().stats()) { if (st.length() > 0) st.append(", ");
                st.append(s.label()).append(' ').append(s.value()); }
            clip.append("  - ").append(a.rune().display()).append("  ").append(st)
                .append("  key=").append(a.rune().key()).append('\n');
        }
        mc.field_1774.method_1455(clip.toString());
        return 1;
    }

    /**
     * {@code /bgdev rune scan} — lists every distinct rune in the current rune source with
     * its count, rarity and stats. The whole list goes to the clipboard; chat shows the
     * headline and the first few.
     */
    public static int runeScan() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return feedback("§cNo player.");
        RuneSource rs = currentRunes();
        List<RuneScan.Agg> aggs = rs.aggs();
        String src = rs.src();
        if (aggs.isEmpty()) return feedback("§eNo runes found in " + src
                + ". Open a chest of runes/bundles then close it, or hold them in inventory.");

        int total = aggs.stream().mapToInt(RuneScan.Agg::count).sum();
        feedback("§a[bgdev] §f" + total + "§a rune(s), §f" + aggs.size() + "§a distinct in §f" + src
                + "§a (full list copied):");

        StringBuilder clip = new StringBuilder();
        clip.append("# ").append(total).append(" runes, ").append(aggs.size()).append(" distinct\n");

        // Chat shows the first 12 runes; the clipboard gets all of them.
        int shown = 0;
        for (RuneScan.Agg a : aggs) {
            RuneEntry r = a.rune();
            StringBuilder st = new StringBuilder();
            for (var s : r.stats()) { if (st.length() > 0) st.append(", ");
                st.append(s.label()).append(' ').append(s.value()); }
            clip.append(r.display()).append("  x").append(a.count()).append("  [").append(r.rarity())
                .append("]  ").append(st).append("  base=").append(r.baseItemId()).append("  key=")
                .append(r.key()).append('\n');
            // Compares before incrementing, so exactly 12 runes reach chat.
            if (shown++ < 12)
                feedback("§7 " + r.display() + " §8x" + a.count() + " §7[" + r.rarity() + "] §8" + st);
        }

        mc.field_1774.method_1455(clip.toString());
        return 1;
    }

    /** {@code /bgdev actionbar} — copies the last action-bar line to the clipboard. */
    public static int actionbar() {
        class_310 mc = class_310.method_1551();
        String txt = ActionBarTracker.lastText;
        // A null last line copies an empty string, so the clipboard is always set.
        mc.field_1774.method_1455(txt == null ? "" : txt);
        return feedback("§a[bgdev] Action bar copied: §f" + (txt == null || txt.isEmpty() ? "(empty)" : txt));
    }

    private static String snbt(class_310 mc, class_1799 stack) {
        try {
            // Prefers the loaded world's registries and falls back to the connection's; with
            // neither, no encoding is tried.
            class_5455 registryAccess = mc.field_1687 != null
                    ? mc.field_1687.method_30349()
                    : (mc.method_1562() != null ? mc.method_1562().method_29091() : null);
            if (registryAccess == null) return "(no registry access)";
            class_6903<class_2520> registryOps = registryAccess
                    .method_57093(class_2509.field_11560);
            return class_1799.field_24671.encodeStart(registryOps, stack)
                    .result()
                    .map(class_2520::toString)
                    .orElse("(encode failed)");
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] dev inspect encode failed", t);
            return "(error: " + t.getMessage() + ")";
        }
    }

    /**
     * Always returns 1 so a command can return its result directly; with no player the message is
     * silently dropped.
     */
    private static int feedback(String msg) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(msg), false);
        return 1;
    }
}
