/*
 * Takes over the server's profile-style containers and turns their item lore into data for
 * ProfileScreen. onOpenScreen accepts an open-screen packet whose title contains a tab title and
 * records the container id and tab; onContent then accepts only content packets for that id. Each
 * content packet is parsed on the client thread into shared static lists, and an open
 * ProfileScreen is told to refresh. The order is open, then content, then onScreenClosed, which
 * requests a silent close and sets the id back to -1 so later content packets are ignored.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.ProfileScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1707;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_3944;
import net.minecraft.class_437;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Takes over the server's profile/profession/reputation/proficiency containers:
 * the container is never shown as a vanilla screen, its contents are parsed as
 * data and rendered by {@link ProfileScreen} instead. When that screen closes,
 * the hidden container is closed through {@link SilentReadCloser}.
 */
@Environment(EnvType.CLIENT)
public final class ProfileMenuFeature {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private ProfileMenuFeature() {}

    /** Backpack tabs reachable from the on-screen nav. */
    @Environment(EnvType.CLIENT)
    public enum Tab {
        PROFILE("Character Stats", "profile"),
        PROFESSIONS("Your Professions", "professions"),
        REPUTATIONS("Your Reputations", "reputations"),
        PROFICIENCIES("Your Proficiencies", "proficiencies");

        public final String title;
        public final String command;

        Tab(String t, String c) { title = t; command = c; }
    }

    /**
     * -1 means no container is taken over. It is written by the packet handlers and read inside
     * queued client tasks, which is why it is volatile.
     */
    private static volatile int containerId = -1;
    private static volatile Tab activeTab = Tab.PROFILE;
    /** Time of the last taken-over open, used to skip a refresh on quick reopens. */
    private static volatile long lastOpenMs = 0L;

    public static Tab activeTab() { return activeTab; }

    /* ---- Parsed data ---- */

    @Environment(EnvType.CLIENT)
    public record Identity(String name, String clazz, int level, int prestige, long cur, long max, float pct) {}

    /**
     * Stays null until an item named "Profile" whose lore has a "Name:" line is parsed, and goes
     * back to null at the start of every profile parse.
     */
    private static Identity identity = null;
    private static final List<String> offense = new ArrayList<>();
    private static final List<String> defense = new ArrayList<>();
    /** [profession name, level] pairs parsed from the Professions block. */
    private static final List<String[]> skills = new ArrayList<>();
    /** Cleaned lines of the Professions block, blank lines kept. */
    private static final List<String> profBlock = new ArrayList<>();
    /**
     * Holds copies of the buff slot stacks, replaced on each profile parse. buffReadMs records
     * when that read happened.
     */
    private static final List<class_1799> buffs = new ArrayList<>();
    private static long buffReadMs = 0L;

    public static Identity identity() { return identity; }
    public static List<String> offense() { return offense; }
    public static List<String> defense() { return defense; }
    public static List<String[]> skills() { return skills; }
    public static List<String> profBlock() { return profBlock; }
    public static List<class_1799> buffs() { return buffs; }
    public static long buffReadMs() { return buffReadMs; }
    /** Talent summary from the last parsed read (0 until the first one). */
    private static int talentTotal = 0;
    private static int talentUnspent = 0;
    public static int talentTotal() { return talentTotal; }
    public static int talentUnspent() { return talentUnspent; }

    /** One reputation / proficiency entry. */
    @Environment(EnvType.CLIENT)
    public record ProgEntry(String name, int level, int prestige, long cur, long max, float pct, List<String> perks, class_1799 icon) {}

    /**
     * Rebuilt from scratch each time a non-profile tab is parsed.
     */
    private static final List<ProgEntry> entries = new ArrayList<>();

    public static List<ProgEntry> entries() { return entries; }

    /** Takes over an open_screen whose title matches the tab, without showing the
     *  vanilla container UI. Returns true when the packet was handled. */
    public static boolean onOpenScreen(class_3944 packet, Tab tab) {
        // Returning false lets the caller handle the packet the normal way when the feature is off
        // or the server is not allowed.
        if (!ModConfig.get().customMenusEnabled || !ModConfig.get().profileScreenEnabled ||
                !ServerGuard.isAllowed()) return false;
        // This is a substring test, so a title that wraps "Your Professions" in extra text still
        // matches the PROFESSIONS tab.
        if (!packet.method_17594().getString().contains(tab.title)) return false;

        containerId = packet.method_17592();
        activeTab = tab;
        // The id is captured before the task is queued, so the task still uses it if containerId
        // changes before the task runs.
        final int id = containerId;

        // a reopen within 300 ms does not trigger another refresh of an open screen
        boolean recentReopen = System.currentTimeMillis() - lastOpenMs < 300L;
        // The timestamp is updated on every takeover, so opens at 1000 ms and 1250 ms count as a
        // quick reopen. The screen still refreshes when the following content packet arrives.
        lastOpenMs = System.currentTimeMillis();
        class_310.method_1551().execute(() -> {
            class_310 mc = class_310.method_1551();
            // With no player the task stops here, but containerId stays set, so content for this
            // container is still parsed.
            if (mc.field_1724 == null) return;
            // point the player's menu at the hidden container so its content updates apply
            mc.field_1724.field_7512 = class_1707.method_19251(id, mc.field_1724.method_31548());
            class_437 current = mc.field_1755;
            // An open ProfileScreen is reused rather than replaced; otherwise a new one is shown.
            if (current instanceof ProfileScreen ps) {
                if (!recentReopen) ps.onDataChanged();
            } else mc.method_1507(new ProfileScreen());
        });
        return true;
    }

    /** Parses the content of the taken-over container and refreshes an open
     *  {@link ProfileScreen}. Returns true when the packet was handled. */
    public static boolean onContent(class_2649 packet) {
        // Rejects every content packet while no container is taken over (id -1) and any packet for
        // a different container.
        if (containerId < 0 || packet.method_11440() != containerId) return false;
        // The item list is copied before queueing, so the parse works on a snapshot.
        List<class_1799> items = new ArrayList<>(packet.method_11441());
        // The tab is captured now, so a tab change before the task runs cannot switch the parse
        // branch.
        Tab tab = activeTab;
        class_310.method_1551().execute(() -> {
            parse(tab, items);
            class_310 mc = class_310.method_1551();
            if (mc.field_1755 instanceof ProfileScreen ps) ps.onDataChanged();
        });
        return true;
    }

    /** Closes the hidden container silently and restores the player's inventory menu. */
    public static void onScreenClosed() {
        // The id is cleared after the close request, so onContent stops claiming packets for it.
        if (containerId >= 0) { SilentReadCloser.requestClose(containerId); containerId = -1; }
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.field_7512 = mc.field_1724.field_7498;
    }

    /** Sends the tab's command. */
    public static void openTab(Tab tab) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.field_3944.method_45730(tab.command);
    }

    /** Sends the talents command. */
    public static void openTalents() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.field_3944.method_45730("talents");
    }

    /* ---- Parsing ---- */

    private static void parse(Tab tab, List<class_1799> items) {
        if (tab == Tab.PROFILE) parseProfile(items);
        else parseEntries(items);
    }

    private static final Pattern PROG = Pattern.compile("([\\d,]+)\\s*/\\s*([\\d,]+)");
    private static final Pattern PCT = Pattern.compile("([\\d.]+)%");
    private static final Pattern SKILL_LINE = Pattern.compile("^(.+?) Skill: \\+?(\\d+)$");

    /**
     * Every profile field is reset first, so an item missing from this read leaves its field empty
     * or zero.
     */
    private static void parseProfile(List<class_1799> items) {
        identity = null;
        offense.clear(); defense.clear(); skills.clear(); profBlock.clear(); buffs.clear();
        talentUnspent = 0; talentTotal = 0;
        for (class_1799 st : items) {
            if (st == null || st.method_7960()) continue;
            String name = st.method_7964().getString();
            List<String> lore = lore(st);
            // Sections are found by exact display name; any other item is ignored here.
            switch (name) {
                case "Profile" -> { if (has(lore, "Name:")) identity = parseIdentity(lore); }
                // An "Offense" or "Defense" item replaces that list rather than adding to it.
                case "Offense" -> { offense.clear(); offense.addAll(cleanStats(lore)); }
                case "Defense" -> { defense.clear(); defense.addAll(cleanStats(lore)); }
                case "Professions" -> { if (has(lore, "Skill:")) { parseSkills(lore); profBlock.addAll(cleanKeepGaps(lore)); } }
                case "Talents" -> parseTalents(lore);
                default -> { }
            }
        }
        // slots 45..53 hold the buffs; copy those that are not filler or controls
        int bmax = Math.min(53, items.size() - 1);
        for (int i = 45; i <= bmax; i++) {
            class_1799 st = items.get(i);
            if (st == null || st.method_7960()) continue;
            String n = st.method_7964().getString();
            // Skips placeholder buffs, stacks of one specific item type, and backpack controls.
            if (n.equals("No Buff") || st.method_31574(class_1802.field_8871) || isControlName(n)) continue;
            // A copy is stored, so later changes to the packet's stacks do not reach the buff
            // list.
            buffs.add(st.method_7972());
        }
        buffReadMs = System.currentTimeMillis();
    }

    /** backpack control items that are not buffs */
    static boolean isControlName(String n) {
        // Exact control names, plus any name that starts with the formatting-code prefix before
        // "Backpack".
        return switch (n) {
            case "Profile", "Offense", "Defense", "Professions", "Talents", "Quests",
                 "Party Morale", "Reputations", "Proficiencies", "Backpack" -> true;
            default -> n.startsWith("\u00a7eBackpack");
        };
    }

    /**
     * Missing lines keep their defaults. For "Progression: 1,250 / 5,000", cur becomes 1250 and
     * max becomes 5000. Any other line that contains '|' and a percentage, such as "||||| 25.0%",
     * sets pct to 25.0.
     */
    private static Identity parseIdentity(List<String> lore) {
        String name = "", clazz = "";
        int level = 0, prestige = 0;
        long cur = 0, max = 0;
        float pct = 0;
        for (String l : lore) {
            String s = l.trim();
            if (s.startsWith("Name:")) name = after(s);
            else if (s.startsWith("Class:")) clazz = after(s);
            else if (s.startsWith("Level:")) level = intOf(after(s));
            else if (s.startsWith("Prestige:")) prestige = intOf(after(s));
            else if (s.startsWith("Progression:")) {
                Matcher m = PROG.matcher(s);
                if (m.find()) { cur = num(m.group(1)); max = num(m.group(2)); }
            } else {
                Matcher pm = PCT.matcher(s);
                if (s.contains("|") && pm.find()) pct = Float.parseFloat(pm.group(1));
            }
        }
        return new Identity(name, clazz, level, prestige, cur, max, pct);
    }

    private static void parseSkills(List<String> lore) {
        skills.clear();
        for (String l : lore) {
            // After strip, "• Mining Skill: +12" becomes "Mining Skill: +12", and the lazy group
            // gives the pair ["Mining", "12"].
            Matcher m = SKILL_LINE.matcher(strip(l.trim()));
            if (m.matches()) skills.add(new String[]{m.group(1).trim(), m.group(2)});
        }
    }

    private static void parseTalents(List<String> lore) {
        for (String l : lore) {
            String s = l.trim();
            // "Total Talent Points: 15" sets talentTotal to 15. Missing lines keep the zeros set
            // by parseProfile.
            if (s.startsWith("Total Talent Points:")) talentTotal = intOf(after(s));
            else if (s.startsWith("Unspent Talent Points:")) talentUnspent = intOf(after(s));
        }
    }

    private static void parseEntries(List<class_1799> items) {
        entries.clear();
        // scan the whole grid, skipping navigation items
        int n = Math.min(items.size(), 54);
        for (int slot = 0; slot < n; slot++) {
            class_1799 st = items.get(slot);
            if (st == null || st.method_7960()) continue;
            String name = st.method_7964().getString();
            // Navigation and placeholder items are skipped by name before their lore is read.
            if (name.equals("No quest") || name.equals("Profile") || name.equals("Back")
                    || name.startsWith("\u00a7eBackpack")) continue;

            List<String> lore = lore(st);
            // Items with neither a "Level:" nor a "Progression:" line are not entries.
            if (!has(lore, "Level:") && !has(lore, "Progression:")) continue;

            int level = 0, prestige = 0; long cur = 0, max = 0; float pct = 0;
            List<String> perks = new ArrayList<>();
            // Turns true at the first progress-bar line; only lines after it can become perks.
            boolean pastBar = false;
            for (String raw : lore) {
                String s = raw.trim();
                if (s.startsWith("Level:")) { level = intOf(after(s)); continue; }
                if (s.startsWith("Prestige:")) { prestige = intOf(after(s)); continue; }
                if (s.startsWith("Progression:")) {
                    Matcher m = PROG.matcher(s);
                    if (m.find()) { cur = num(m.group(1)); max = num(m.group(2)); }
                    continue;
                }
                // A line containing both '|' and '%' is taken as the progress bar, and pct comes
                // from the first number directly before a '%'.
                if (s.contains("|") && s.contains("%")) {
                    Matcher m = PCT.matcher(s);
                    if (m.find()) pct = Float.parseFloat(m.group(1));
                    pastBar = true; continue;
                }
                // after the bar, lines with a number after a colon are perks
                if (pastBar && !s.isEmpty()) {
                    String t = strip(s);
                    int c = t.indexOf(':');
                    // The colon must not be the first character and a digit must follow it. "Bonus
                    // Yield: +5%" is kept, while "Status: Active" is dropped.
                    if (c > 0 && t.substring(c + 1).matches(".*\\d.*")) perks.add(t);
                }
            }
            // The stack is copied for use as the entry's icon.
            entries.add(new ProgEntry(name, level, prestige, cur, max, pct, perks, st.method_7972()));
        }
    }

    /* ---- Text helpers ---- */

    private static List<String> lore(class_1799 st) {
        // A missing lore component yields an empty list, so the callers' "has" checks simply fail.
        class_9290 l = st.method_57824(class_9334.field_49632);
        List<String> out = new ArrayList<>();
        if (l != null) for (class_2561 c : l.comp_2400()) out.add(c.getString());
        return out;
    }

    /** Keep blank lines as "" so the block's spacing is preserved. */
    private static List<String> cleanKeepGaps(List<String> lore) {
        List<String> out = new ArrayList<>();
        for (String l : lore) out.add(strip(l.trim()));
        // trim leading/trailing blanks only
        while (!out.isEmpty() && out.get(0).isEmpty()) out.remove(0);
        while (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1);
        return out;
    }

    /**
     * Like cleanKeepGaps, but drops every blank line.
     */
    private static List<String> cleanStats(List<String> lore) {
        List<String> out = new ArrayList<>();
        for (String l : lore) {
            String s = strip(l.trim());
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Searches the raw, untrimmed lore lines for a substring.
     */
    private static boolean has(List<String> lore, String needle) {
        for (String l : lore) if (l.contains(needle)) return true;
        return false;
    }

    /** Drop leading glyphs other than letters, digits, '-' and '+'. */
    private static String strip(String s) {
        // '-' and '+' are kept so signed values survive; for example "» +5 Strength" becomes "+5
        // Strength".
        int i = 0;
        while (i < s.length() && !Character.isLetterOrDigit(s.charAt(i))
                && s.charAt(i) != '-' && s.charAt(i) != '+') i++;
        return s.substring(i).trim();
    }

    /**
     * Without a colon, the whole string is returned unchanged.
     */
    private static String after(String s) { int i = s.indexOf(':'); return i >= 0 ? s.substring(i + 1).trim() : s; }
    private static int intOf(String s) {
        // All non-digits are removed first, so "1,234" gives 1234 and "-5" gives 5. An empty
        // result or an overflowing value gives 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); }
        catch (Exception e) { return 0; }
    }
    private static long num(String s) {
        // Only commas are removed, so any other non-digit character makes the parse fail and
        // return 0.
        try { return Long.parseLong(s.replace(",", "")); } catch (Exception e) { return 0; }
    }
}
