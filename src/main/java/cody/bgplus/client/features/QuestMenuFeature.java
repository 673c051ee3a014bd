/*
 * Replaces three server quest containers with custom screens while the real container stays open
 * but hidden. onOpenScreen recognises a container by its title, records its id and installs a
 * matching handler, then shows QuestScreen or QuestDetailScreen. onContent parses each item list
 * for that id into the shared static lists or the detail record and tells the open screen to
 * refresh. Player actions in the screens go back to the server as slot clicks on the hidden
 * container through click, and onScreenClosed requests the close and resets the id. All state is
 * static, so only one quest container is tracked at a time.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.QuestDetailScreen;
import cody.bgplus.client.gui.QuestScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_3944;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Custom quest GUI. The quest list, the quest history and the quest details
 * containers are intercepted and shown through {@link QuestScreen} and
 * {@link QuestDetailScreen}; the hidden container is driven by clicking its slots.
 */
@Environment(EnvType.CLIENT)
public final class QuestMenuFeature {
    /**
     * Slot clicked on the active list to switch to history; HISTORY_BACK_SLOT (53) is clicked on
     * the history list to switch back.
     */
    private static final int HISTORY_BTN_SLOT = 43;
    private static final int HISTORY_BACK_SLOT = 53;

    private QuestMenuFeature() {}

    /** Which quest surface the container currently holds. */
    @Environment(EnvType.CLIENT)
    public enum View {
        ACTIVE, HISTORY
    }

    /** An in-progress quest parsed off a list slot. */
    @Environment(EnvType.CLIENT)
    public record ActiveQuest(int slot, String name, class_1799 icon, List<String> description,
            String objective, int progressCur, int progressMax) {}

    /** A completed quest parsed off a history slot. */
    @Environment(EnvType.CLIENT)
    public record HistoryQuest(int slot, String name, class_1799 icon, String location, String level,
            int completed, boolean oneTime) {}

    /** A quest detail screen, parsed off the dedicated detail container. */
    @Environment(EnvType.CLIENT)
    public record QuestDetail(String title, List<String> objectives, List<String> rewards,
            int trackSlot, int abandonSlot, int backSlot) {}

    // --- state read by QuestScreen / QuestDetailScreen ---
    private static int containerId = -1;
    /**
     * Set only when a list container opens; opening the detail container leaves it unchanged, so a
     * later list refresh keeps the previous list kind.
     */
    private static View view = View.ACTIVE;
    /**
     * Both lists are cleared and refilled in place on every matching content packet, and the
     * accessors hand out these same lists, so screens holding them see the new entries.
     */
    private static final List<ActiveQuest> active = new ArrayList<>();
    private static final List<HistoryQuest> history = new ArrayList<>();
    /**
     * Null until the first content packet arrives while QuestDetailScreen is showing; detailTrack
     * and detailAbandon do nothing while it is null.
     */
    private static QuestDetail detail = null;
    /** Name of the quest whose detail we just opened; used as the detail title. */
    private static String pendingDetailName = "";

    public static List<ActiveQuest> active() { return active; }
    public static List<HistoryQuest> history() { return history; }
    public static QuestDetail detail() { return detail; }
    public static View view() { return view; }
    public static String pendingDetailName() { return pendingDetailName; }

    /**
     * "Progress: 1,250 / 2,000" captures "1,250" and "2,000", which num turns into 1250 and 2000.
     */
    private static final Pattern PROGRESS = Pattern.compile("Progress:\\s*([\\d,]+)\\s*/\\s*([\\d,]+)");
    private static final Pattern LEVEL = Pattern.compile("Level:\\s*(\\d+)");
    /**
     * Matches e.g. "completed this quest 3 times", capturing "3"; the singular "time" also
     * matches. A line ending in "quest!" has no number and falls through to the oneTime check
     * instead.
     */
    private static final Pattern TIMES = Pattern.compile("completed this quest\\s+([\\d,]+)\\s+time");

    /**
     * Known name fixes: a quest whose list name differs from its real name
     * ({@code Uncraftable Potion} is shown as {@code The Strongest Potion}),
     * plus the objective text to show for it on the detail screen.
     */
    @Environment(EnvType.CLIENT)
    private record QuestFix(String name, String objective) {}

    /**
     * Keyed by the cleaned item name; fixName applies it to list and detail titles, and
     * parseDetail swaps in the objective text.
     */
    private static final Map<String, QuestFix> FIXES = Map.of(
            "Uncraftable Potion",
            new QuestFix("The Strongest Potion", "Go talk to the Potion Seller in Origin."));

    /**
     * Names without an entry pass through unchanged; "Uncraftable Potion" becomes "The Strongest
     * Potion".
     */
    private static String fixName(String raw) {
        QuestFix f = FIXES.get(raw);
        return f != null ? f.name() : raw;
    }

    /**
     * Returns true when the packet was handled here, so the caller should not open the normal
     * screen. Returns false for any other title, or when no player exists, either config switch is
     * off, or ServerGuard refuses.
     */
    public static boolean onOpenScreen(class_3944 packet) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || !ModConfig.get().customMenusEnabled || !ModConfig.get().questScreenEnabled || !ServerGuard.isAllowed()) return false;

        String title = packet.method_17594().getString();
        switch (title) {
            case "Your Quests" -> {
                // The id must be stored before content arrives, because onContent drops packets
                // for any other id.
                containerId = packet.method_17592();
                view = View.ACTIVE;
                // Each title builds its handler with a different class_1707 factory for the same
                // id and assigns it to the player, so slot updates and clicks address the hidden
                // container.
                mc.field_1724.field_7512 = class_1707.method_19250(containerId, mc.field_1724.method_31548());
                showList();
                return true;
            }
            case "Your Quest History" -> {
                containerId = packet.method_17592();
                view = View.HISTORY;
                mc.field_1724.field_7512 = class_1707.method_19251(containerId, mc.field_1724.method_31548());
                showList();
                return true;
            }
            case "Quest Details" -> {
                containerId = packet.method_17592();
                mc.field_1724.field_7512 = class_1707.method_19249(containerId, mc.field_1724.method_31548());
                // A detail screen that is already open is kept; its data is refreshed later by
                // onContent.
                if (!(mc.field_1755 instanceof QuestDetailScreen)) {
                    mc.method_1507(new QuestDetailScreen());
                }
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /** List surface = {@link QuestScreen}; reuse it if it is already open. */
    private static void showList() {
        // Reusing an open list screen means switching between active list and history only
        // notifies it through onViewChanged instead of opening a new screen.
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof QuestScreen qs) {
            qs.onViewChanged();
        } else {
            mc.method_1507(new QuestScreen());
        }
    }

    public static boolean onContent(class_2649 packet) {
        // Packets for other containers, or any packet while no quest container is tracked (id -1),
        // are left to the caller.
        if (containerId < 0 || packet.method_11440() != containerId) return false;
        class_310 mc = class_310.method_1551();
        List<class_1799> items = packet.method_11441();
        // The open screen picks the parser: a detail screen gets parseDetail, otherwise the
        // current view chooses the active or history parser.
        if (mc.field_1755 instanceof QuestDetailScreen ds) {
            detail = parseDetail(items);
            ds.onDataChanged();
        } else {
            if (view == View.ACTIVE) parseActive(items);
            else parseHistory(items);
            if (mc.field_1755 instanceof QuestScreen qs) qs.onDataChanged();
        }
        return true;
    }

    public static void onScreenClosed() {
        // Only an intercepted container is closed; resetting the id makes later content packets
        // and clicks be ignored.
        if (containerId >= 0) {
            SilentReadCloser.requestClose(containerId);
            containerId = -1;
        }
        class_310 mc = class_310.method_1551();
        // Points field_7512 back at the player's own field_7498 handler so the hidden container's
        // handler is no longer the current one.
        if (mc.field_1724 != null) mc.field_1724.field_7512 = mc.field_1724.field_7498;
    }

    // --- parsing ------------------------------------------------------------

    /** Slots up to (excluding) the player-inventory tail belong to the chest. */
    private static int containerSize(List<class_1799> items) {
        // Content lists end with 36 player-inventory slots; with 90 items the chest part is 54,
        // and fewer than 36 items give 0 so nothing is parsed.
        return Math.max(0, items.size() - 36);
    }

    /** A real quest entry: not a barrier/pane/info/nav item, and has a name. */
    private static boolean isQuestEntry(class_1799 st) {
        // Filters by registry id suffix, so any id ending in one of these words counts as
        // decoration or a control; a remaining item also needs a non-blank cleaned name.
        if (st == null || st.method_7960()) return false;
        String id = idOf(st);
        if (id.endsWith("gray_stained_glass_pane")) return false;
        if (id.endsWith("barrier") || id.endsWith("book")) return false;
        if (id.endsWith("player_head")) return false;
        if (id.endsWith("tnt") || id.endsWith("spyglass")) return false;
        return !clean(st.method_7964().getString()).isBlank();
    }

    private static void parseActive(List<class_1799> items) {
        // Entries keep their container slot so track and openDetail can click them later.
        active.clear();
        int n = containerSize(items);
        for (int slot = 0; slot < n && slot < items.size(); slot++) {
            class_1799 st = items.get(slot);
            if (!isQuestEntry(st)) continue;

            String name = fixName(clean(st.method_7964().getString()));
            List<String> desc = new ArrayList<>();
            String objective = "";
            int cur = 0, max = 0;

            // Each cleaned lore line is sorted: an Objective prefix sets the objective, a progress
            // match sets the counters, click hints are dropped, and everything else is kept as
            // description in order. Without a progress line cur and max stay 0.
            for (class_2561 c : loreOf(st)) {
                String l = clean(c.getString());
                if (l.isBlank()) continue;
                if (l.startsWith("Objective:")) {
                    // "Objective: Slay 10 Goblins" becomes "Slay 10 Goblins".
                    objective = l.substring("Objective:".length()).trim();
                    continue;
                }
                Matcher pm = PROGRESS.matcher(l);
                if (pm.find()) {
                    cur = num(pm.group(1));
                    max = num(pm.group(2));
                    continue;
                }
                if (l.startsWith("Left Click") || l.startsWith("Right Click")) continue;
                desc.add(l);
            }
            active.add(new ActiveQuest(slot, name, st.method_7972(), desc, objective, cur, max));
        }
    }

    private static void parseHistory(List<class_1799> items) {
        history.clear();
        int n = containerSize(items);
        for (int slot = 0; slot < n && slot < items.size(); slot++) {
            class_1799 st = items.get(slot);
            if (!isQuestEntry(st)) continue;

            String name = fixName(clean(st.method_7964().getString()));
            String location = "", level = "";
            int completed = 0;
            boolean oneTime = false;

            // Level and completion count come from matching lines; a completion line with "!" and
            // no count marks a one-time quest.
            for (class_2561 c : loreOf(st)) {
                String l = clean(c.getString());
                if (l.isBlank()) continue;
                Matcher lm = LEVEL.matcher(l);
                if (lm.find()) {
                    level = lm.group(1);
                    continue;
                }
                Matcher tm = TIMES.matcher(l);
                if (tm.find()) {
                    completed = num(tm.group(1));
                    continue;
                }
                if (l.contains("completed this quest!")) {
                    oneTime = true;
                    continue;
                }
                if (l.startsWith("Left Click") || l.startsWith("Right Click")) continue;
                // This branch and the one below both take the line while location is still empty,
                // so location ends up as the first non-blank lore line not claimed by an earlier
                // check; later lines are ignored.
                if (location.isEmpty() && l.contains("may be interested")) {
                    location = l;
                    continue;
                }
                if (location.isEmpty()) location = l;
            }
            history.add(new HistoryQuest(slot, name, st.method_7972(), location, level, completed, oneTime));
        }
    }

    private static QuestDetail parseDetail(List<class_1799> items) {
        int n = containerSize(items);
        List<String> objectives = new ArrayList<>();
        List<String> rewards = new ArrayList<>();
        int trackSlot = -1, abandonSlot = -1, backSlot = -1;

        // One pass over chest slots: spyglass, tnt and barrier items give the track, abandon and
        // back slots (-1 when absent, which click ignores), and every other named item except
        // panes and heads is an objective.
        for (int slot = 0; slot < n && slot < items.size(); slot++) {
            class_1799 st = items.get(slot);
            if (st == null || st.method_7960()) continue;
            String id = idOf(st);
            String name = clean(st.method_7964().getString());
            if (id.endsWith("spyglass")) {
                trackSlot = slot;
                continue;
            }
            if (id.endsWith("tnt")) {
                abandonSlot = slot;
                continue;
            }
            if (id.endsWith("barrier")) {
                backSlot = slot;
                continue;
            }
            if (id.endsWith("gray_stained_glass_pane") || id.endsWith("player_head") || name.isBlank()) continue;

            // Each body slot is an objective; its lore carries "Rewards" then "-" lines.
            QuestFix ofix = FIXES.get(name);
            // A name found in FIXES is replaced by that fix's objective text.
            objectives.add(ofix != null ? ofix.objective() : name);
            boolean inRewards = false;
            for (class_2561 c : loreOf(st)) {
                String l = clean(c.getString());
                // Reward mode never switches off within a lore list, so every later line starting
                // with "-" counts; "- 500 Coins" becomes "500 Coins". Rewards from all objectives
                // collect in one list.
                if (l.startsWith("Rewards")) {
                    inRewards = true;
                    continue;
                }
                if (inRewards && l.startsWith("-")) rewards.add(l.substring(1).trim());
            }
        }
        // The title comes from the name passed to openDetail, run through fixName; with none set
        // it is the first objective, and with no objectives the fixed "Quest Details".
        String title = !pendingDetailName.isBlank() ? fixName(pendingDetailName)
                : (objectives.isEmpty() ? "Quest Details" : objectives.get(0));
        return new QuestDetail(title, objectives, rewards, trackSlot, abandonSlot, backSlot);
    }

    // --- helpers ------------------------------------------------------------

    private static List<class_2561> loreOf(class_1799 st) {
        // Items without the lore component yield an empty list, so the lore loops simply do
        // nothing.
        class_9290 lore = st.method_57824(class_9334.field_49632);
        return lore != null ? lore.comp_2400() : List.of();
    }

    private static String idOf(class_1799 st) {
        // Registry id as a string, namespace included; callers test only suffixes, so the
        // namespace does not affect matching.
        return class_7923.field_41178.method_10221(st.method_7909()).toString();
    }

    /** Strip § formatting and the leading arrow glyphs from names. */
    private static String clean(String s) {
        // Removes each § together with the character after it, then any leading run of », ➤ or
        // whitespace: "§6» Slay Goblins" becomes "Slay Goblins". Null becomes "".
        if (s == null) return "";
        s = s.replaceAll("§.", "");
        s = s.replaceAll("^[»➤\\s]+", "");
        return s.trim();
    }

    private static int num(String s) {
        try {
            // Commas are dropped first, so "1,234" gives 1234; a value beyond int range or any
            // other parse failure gives 0.
            return Integer.parseInt(s.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // --- actions ------------------------------------------------------------

    /** List surface: open completed-quest history (slot 43). */
    public static void openHistory() {
        click(HISTORY_BTN_SLOT, 0);
    }

    /** History surface: return to the active list. */
    public static void backToActive() {
        click(HISTORY_BACK_SLOT, 0);
    }

    /** Toggle tracking on an active quest (right-click its slot). */
    public static void track(int slot) {
        // Button 1 is a right click on the quest's own slot.
        click(slot, 1);
    }

    /** Open a quest's detail screen; remember the quest name for its title. */
    public static void openDetail(int slot, String name) {
        // Stored before the click so the detail content that follows uses it as the title; it
        // stays set until the next openDetail call.
        pendingDetailName = name;
        click(slot, 0);
    }

    /** Detail surface actions. */
    public static void detailTrack() {
        if (detail != null) click(detail.trackSlot(), 0);
    }

    public static void detailAbandon() {
        if (detail != null) click(detail.abandonSlot(), 0);
    }

    public static void detailBack() {
        // Without parsed detail it falls back to the fixed slot 33.
        click(detail != null ? detail.backSlot() : 33, 0);
    }

    /** Clicks a slot of the hidden container with the given mouse button. */
    private static void click(int slot, int button) {
        class_310 mc = class_310.method_1551();
        // Negative slots, such as a -1 track or abandon slot, and calls with no tracked container,
        // no player or no field_1761 are dropped silently.
        if (slot < 0 || containerId < 0 || mc.field_1724 == null || mc.field_1761 == null) return;
        // Button 0 is a left click and 1 a right click; every click uses the same class_1713
        // action type.
        mc.field_1761.method_2906(containerId, slot, button, class_1713.field_7790, mc.field_1724);
    }

    public static void open() {
        class_310 mc = class_310.method_1551();
        // Sends the quests command only when a player exists and ServerGuard allows it.
        if (mc.field_1724 != null && ServerGuard.isAllowed()) mc.field_1724.field_3944.method_45730("quests");
    }
}
