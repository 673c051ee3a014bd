package cody.bgplus.client.talents;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.ProfileMenuFeature;
import cody.bgplus.client.gui.FlatButton;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_465;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Talent builds: a panel beside the server's Talents container (/talents, key V) that saves the
 * current allocation under a name and applies a saved one (reset, then one click per point).
 * Builds live in {@code <game>/bgplus/talent-builds.json} as {@code {"name":{"stat":points}}}.
 *
 * <p>No copy of that container is in the tree, so this reads the plainest layout the profile menu
 * implies: a stat is a container item whose lore has a "Points: N" line, named after the stat; a
 * left click on it spends one point; the item named "Reset Talents" refunds them all. The server
 * answers each click with a chat line that mentions talents; those are hidden while applying.
 */
@Environment(EnvType.CLIENT)
public final class TalentsFeature {
    private TalentsFeature() {}

    private static final Logger LOG = LoggerFactory.getLogger("Blockgame+/Talents");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * The lore line is matched after § codes are stripped and it is trimmed, and the match must be
     * whole-line, so "Points: 3" gives 3 while "Points: 3/5" is not a stat.
     */
    private static final Pattern POINTS = Pattern.compile("^Points:\\s*(\\d+)$");
    /**
     * Matches "talent" or "talents" as a whole word in any case, so "Talents reset" is hidden but
     * "talented" is not.
     */
    private static final Pattern TALENT_LINE = Pattern.compile("(?i)\\btalents?\\b");
    private static final String RESET = "Reset Talents";

    private static Map<String, Map<String, Integer>> builds = null;
    /**
     * Slot ids still to click, in send order: the reset slot first, then each stat's slot once per
     * point. The tick loop drains one per tick.
     */
    private static final Deque<Integer> clicks = new ArrayDeque<>();
    /**
     * Non-null while an apply runs. It is compared by identity, so closing and reopening the menu
     * counts as leaving it.
     */
    private static class_465<?> applyingOn = null;
    private static String applyingBuild = null;
    /** Ticks after the last click during which the server's late talent lines are still hidden. */
    private static int hideTicks = 0;
    private static String activeBuild = null;
    private static boolean changed = false;
    private static final List<class_339> panel = new ArrayList<>();

    /** The build last applied, saved or recognised on the Talents menu; null until one is known. */
    public static String activeBuild() { return activeBuild; }

    /** True when the Talents menu last showed points that differ from the active build. */
    public static boolean changedSinceApply() { return changed; }

    public static void register() {
        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            // Runs on every init, including resizes, because the panel's position depends on the
            // screen size.
            if (screen instanceof class_465<?> hs && isTalents(hs) && enabled()) buildPanel(hs);
        });
        ClientTickEvents.END_CLIENT_TICK.register(TalentsFeature::tick);
    }

    /** Client thread: true hides a talent line while a build is being applied. */
    public static boolean onChat(String text) {
        return (applyingOn != null || hideTicks > 0) && TALENT_LINE.matcher(text).find();
    }

    private static boolean enabled() {
        ModConfig cfg = ModConfig.get();
        return cfg.talentProfilesEnabled && cfg.customMenusEnabled && ServerGuard.isAllowed();
    }

    private static boolean isTalents(class_465<?> s) {
        return s.method_25440().getString().contains("Talents");
    }

    private static void tick(class_310 mc) {
        if (hideTicks > 0) hideTicks--;
        class_465<?> hs = mc.field_1755 instanceof class_465<?> s && isTalents(s) && enabled() ? s : null;
        // This runs before the null check so that leaving the menu for any screen, or for none,
        // cancels the queue.
        if (applyingOn != null && hs != applyingOn) {
            // The menu closed mid-apply: the rest of the clicks are dropped.
            clicks.clear();
            applyingOn = null;
        }
        if (hs == null) return;
        if (applyingOn != null) {
            Integer slot = clicks.poll();
            if (slot != null) {
                mc.field_1761.method_2906(hs.method_17577().field_7763, slot, 0, class_1713.field_7790, mc.field_1724);
                // Every click restarts the 20-tick window, so late replies stay hidden for about a
                // second after the last click.
                hideTicks = 20;
            }
            // The build counts as active on the tick its last click is sent, not when the server
            // confirms it.
            if (clicks.isEmpty()) {
                applyingOn = null;
                activeBuild = applyingBuild;
                changed = false;
            }
            return;
        }
        // Idle on the menu: recognise a saved build, or flag the active one as changed.
        Map<String, Integer> now = stats(hs);
        // An empty map means no spent stat is visible, for example while the menu fills or after a
        // reset. It is skipped, so a build saved with no points is never recognised here.
        if (now.isEmpty()) return;
        for (Map.Entry<String, Map<String, Integer>> e : builds().entrySet()) {
            // Map equality ignores order, and both sides hold only stats with points above zero.
            if (e.getValue().equals(now)) { activeBuild = e.getKey(); changed = false; return; }
        }
        if (activeBuild != null) changed = true;
    }

    private static void buildPanel(class_465<?> hs) {
        List<class_339> buttons = Screens.getButtons(hs);
        // Drops the previous panel's widgets first, so rebuilding after a save or delete does not
        // stack copies.
        buttons.removeAll(panel);
        panel.clear();
        class_310 mc = class_310.method_1551();
        // 176x166 is the container background. The panel sits 6px to its right, level with its
        // top: on a 480x270 screen, x = (480+176)/2+6 = 334 and y = (270-166)/2 = 52.
        int x = (hs.field_22789 + 176) / 2 + 6, y = (hs.field_22790 - 166) / 2;
        class_342 name = new class_342(mc.field_1772, x, y, 110, 14, class_2561.method_43470("Build name"));
        name.method_47404(class_2561.method_43470("§8build name"));
        name.method_1880(24);
        panel.add(name);
        panel.add(new FlatButton(x, y + 18, 110, 14, class_2561.method_43470("§aSave build"), b -> {
            String n = name.method_1882().trim();
            if (n.isEmpty()) return;
            // A build with the same name is overwritten. Only spent stats are stored.
            builds().put(n, stats(hs));
            save();
            activeBuild = n;
            changed = false;
            // Rebuilding adds the new build's row and recreates the name field empty.
            buildPanel(hs);
        }));
        int ry = y + 40, total = ProfileMenuFeature.talentTotal();
        for (Map.Entry<String, Map<String, Integer>> e : builds().entrySet()) {
            String n = e.getKey();
            int spent = e.getValue().values().stream().mapToInt(Integer::intValue).sum();
            // A yellow ! marks a build that leaves points unspent (e.g. after a level-up).
            String label = (spent < total ? "§e! " : "") + "§fApply " + n;
            // Each row captures its own name, so its buttons act on that build only.
            panel.add(new FlatButton(x, ry, 92, 14, class_2561.method_43470(label), b -> apply(hs, n)));
            panel.add(new FlatButton(x + 94, ry, 16, 14, class_2561.method_43470("§c✕"), b -> {
                builds().remove(n);
                save();
                if (n.equals(activeBuild)) activeBuild = null;
                buildPanel(hs);
            }));
            ry += 16;
        }
        buttons.addAll(panel);
    }

    /** Queues the reset click, then one click per point; the tick loop sends one per tick. */
    private static void apply(class_465<?> hs, String name) {
        // Nothing is queued without the reset item, because the clicks would then add to the
        // current points instead of replacing them.
        int reset = slotOf(hs, RESET, false);
        if (reset < 0) {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470("§c[Blockgame+] No reset item in this menu."), false);
            return;
        }
        // Clearing first drops an apply that is already in progress.
        clicks.clear();
        clicks.add(reset);
        for (Map.Entry<String, Integer> e : builds().get(name).entrySet()) {
            int slot = slotOf(hs, e.getKey(), true);
            // A stat this menu does not show gives -1 and is skipped, and the other stats still
            // apply.
            for (int i = 0; slot >= 0 && i < e.getValue(); i++) clicks.add(slot);
        }
        applyingOn = hs;
        applyingBuild = name;
    }

    /** Stat name -> points, from the menu's own slots (not the player's inventory); only spent stats. */
    private static Map<String, Integer> stats(class_465<?> hs) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (class_1735 slot : menuSlots(hs)) {
            int p = points(slot.method_7677());
            // If two slots carry the same name, the later slot's points win.
            if (p > 0) out.put(name(slot.method_7677()), p);
        }
        return out;
    }

    /** Slot id of the item with this name (a stat item when {@code stat}), or -1. */
    private static int slotOf(class_465<?> hs, String name, boolean stat) {
        for (class_1735 slot : menuSlots(hs)) {
            class_1799 st = slot.method_7677();
            // With stat set, the item must also carry a Points line, so a plain item that shares a
            // stat's name is never clicked. The first match in slot order wins.
            if (!st.method_7960() && name(st).equals(name) && (!stat || points(st) >= 0)) return slot.field_7874;
        }
        return -1;
    }

    private static List<class_1735> menuSlots(class_465<?> hs) {
        class_310 mc = class_310.method_1551();
        // The player's own inventory slots are left out, so a carried item with a stat's name is
        // neither counted nor clicked.
        return hs.method_17577().field_7761.stream()
                .filter(s -> mc.field_1724 == null || s.field_7871 != mc.field_1724.method_31548()).toList();
    }

    private static String name(class_1799 st) {
        // § colour codes are stripped so names compare as plain text with saved builds.
        return st.method_7964().getString().replaceAll("§.", "").trim();
    }

    /** The "Points: N" lore value, or -1 for an item that is no stat. */
    private static int points(class_1799 st) {
        class_9290 lore = st.method_7960() ? null : st.method_57824(class_9334.field_49632);
        if (lore == null) return -1;
        for (class_2561 l : lore.comp_2400()) {
            Matcher m = POINTS.matcher(l.getString().replaceAll("§.", "").trim());
            if (m.matches()) return Integer.parseInt(m.group(1));
        }
        return -1;
    }

    private static Path file() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus/talent-builds.json");
    }

    private static Map<String, Map<String, Integer>> builds() {
        // The file is read only on first use. A file that fails to parse leaves an empty map,
        // which the next save writes over.
        if (builds != null) return builds;
        builds = new LinkedHashMap<>();
        if (Files.isRegularFile(file())) {
            try (Reader r = Files.newBufferedReader(file(), StandardCharsets.UTF_8)) {
                Map<String, Map<String, Integer>> read = GSON.fromJson(r,
                        new TypeToken<LinkedHashMap<String, LinkedHashMap<String, Integer>>>() {}.getType());
                // A file holding only a JSON null gives null here, which leaves the map empty.
                if (read != null) builds.putAll(read);
            } catch (Exception e) {
                LOG.warn("talent builds unreadable: {}", e.toString());
            }
        }
        return builds;
    }

    private static void save() {
        try {
            Files.createDirectories(file().getParent());
            // Every save rewrites the whole map, pretty-printed.
            Files.writeString(file(), GSON.toJson(builds()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOG.warn("talent builds not saved: {}", e.toString());
        }
    }
}
