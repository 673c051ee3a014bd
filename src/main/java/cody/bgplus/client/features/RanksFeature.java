/*
 * Replaces the server's Ranks container with RanksScreen while keeping the container open but
 * hidden. onOpenScreen accepts only a container of one menu type titled Ranks, stores its id and
 * installs a handler; onContent parses that container's items into the shared rank list and
 * current rank name, then refreshes the screen. Each rank's status follows from where the entries
 * without a coin price sit in slot order. buy sends a left click on the hidden container, and
 * onScreenClosed requests the close and resets the id.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.RanksScreen;

import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.class_3917;
import net.minecraft.class_3944;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

@Environment(EnvType.CLIENT)
public final class RanksFeature {

    private RanksFeature() {}

    /** Display/click state of a rank relative to the player. */
    @Environment(EnvType.CLIENT)
    public enum Status {OWNED, CURRENT, PURCHASABLE, LOCKED}

    /**
     * One rank as parsed from its slot. {@code cost} is the coin price from the
     * lore, or -1 when the lore carries no coin line (the player's current rank).
     */
    @Environment(EnvType.CLIENT)
    public record RankEntry(int slot, String name, int auctions, int chestShops, String backpack,
            List<String> commands, long cost, String requirement, Status status) {}

    /**
     * -1 means no Ranks container is tracked; onContent, buy and onScreenClosed all check it.
     */
    private static int containerId = -1;
    private static final List<RankEntry> ranks = new ArrayList<>();
    private static String currentRank = "";

    private static final Pattern RANK_NAME = Pattern.compile("\\[([^\\]]+)\\]");

    public static List<RankEntry> ranks() { return ranks; }

    public static String currentRank() { return currentRank; }

    public static boolean onOpenScreen(class_3944 packet) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null || !ModConfig.get().customMenusEnabled || !ModConfig.get().ranksScreenEnabled || !ServerGuard.isAllowed()) return false;
        // Packets whose menu type is not class_3917.field_17326 are rejected before the title is
        // read.
        if (packet.method_17593() != class_3917.field_17326) return false;

        String title = packet.method_17594().getString();
        if (!"Ranks".equals(title)) return false;

        // The id is stored before content arrives, since onContent ignores packets for any other
        // id.
        containerId = packet.method_17592();
        mc.field_1724.field_7512 = class_1707.method_19248(containerId, mc.field_1724.method_31548());
        if (!(mc.field_1755 instanceof RanksScreen)) {
            mc.method_1507(new RanksScreen());
        }
        return true;
    }

    public static boolean onContent(class_2649 packet) {
        if (containerId < 0 || packet.method_11440() != containerId) return false;
        // The screen is notified only after parse has rebuilt the rank list and current rank.
        parse(packet.method_11441());
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof RanksScreen rs) rs.onDataChanged();
        return true;
    }

    public static void onScreenClosed() {
        if (containerId >= 0) {
            SilentReadCloser.requestClose(containerId);
            containerId = -1;
        }
        class_310 mc = class_310.method_1551();
        // Points field_7512 back at the player's own field_7498 handler in place of the hidden
        // one.
        if (mc.field_1724 != null) mc.field_1724.field_7512 = mc.field_1724.field_7498;
    }

    private static void parse(List<class_1799> items) {
        List<RankEntry> raw = new ArrayList<>();
        // Runs over the 9x3 container slots only, not the player inventory; only items whose
        // name has a bracketed tag are treated as ranks.
        for (int slot = 0; slot < Math.min(items.size(), 27); slot++) {
            class_1799 st = items.get(slot);
            if (st == null || st.method_7960()) continue;

            // The name is the text inside the first brackets: "[VIP] Rank" gives "VIP"; items
            // without brackets are skipped.
            Matcher nm = RANK_NAME.matcher(st.method_7964().getString());
            if (!nm.find()) continue;

            String name = nm.group(1).trim();
            int auctions = 0, shops = 0;
            String backpack = "", requirement = "";
            long cost = -1L; // -1 => no coin line => this is the current rank
            List<String> cmds = new ArrayList<>();

            // Lore checks run in this order and each line matches at most one, so a line starting
            // with "[" and mentioning Rank is a requirement even if it also mentions Coin.
            for (class_2561 c : loreOf(st)) {
                String l = c.getString().trim();
                if (l.startsWith("Total Auctions")) {
                    auctions = trailingInt(l);
                } else if (l.startsWith("Total Chest Shops")) {
                    shops = trailingInt(l);
                } else if (l.startsWith("Backpack Size")) {
                    backpack = afterColon(l);
                } else if (l.startsWith("Command :")) {
                    cmds.add(afterColon(l));
                } else if (l.startsWith("[") && l.contains("Rank")) {
                    // Keeps text up to and including the first "]": "[VIP] Rank required" gives
                    // "[VIP]"; with no "]" the result is "".
                    requirement = l.substring(0, l.indexOf(']') + 1);
                } else if (l.contains("Coin")) {
                    // A Coin line without digits gives -1, the same as having no coin line.
                    cost = parseCoin(l);
                }
            }
            raw.add(new RankEntry(slot, name, auctions, shops, backpack, cmds, cost, requirement, Status.LOCKED));
        }

        // The current rank is the last one with no purchase cost. Anything after it
        // is an upgrade; the first of those is the purchasable step.
        int currentIdx = -1;
        // Example costs [-1, -1, 5000, 10000]: currentIdx is 1, so statuses become OWNED, CURRENT,
        // PURCHASABLE, LOCKED. With no negative cost currentIdx stays -1, currentRank is "", the
        // first rank is PURCHASABLE and the rest LOCKED.
        for (int i = 0; i < raw.size(); i++) {
            if (raw.get(i).cost() < 0) currentIdx = i;
        }
        currentRank = currentIdx >= 0 ? raw.get(currentIdx).name() : "";

        ranks.clear();
        for (int i = 0; i < raw.size(); i++) {
            RankEntry e = raw.get(i);
            Status s = i < currentIdx ? Status.OWNED
                    : i == currentIdx ? Status.CURRENT
                    : i == currentIdx + 1 ? Status.PURCHASABLE : Status.LOCKED;
            ranks.add(new RankEntry(e.slot(), e.name(), e.auctions(), e.chestShops(), e.backpack(), e.commands(), e.cost(), e.requirement(), s));
        }
    }

    private static List<class_2561> loreOf(class_1799 st) {
        class_9290 lore = st.method_57824(class_9334.field_49632);
        return lore != null ? lore.comp_2400() : List.of();
    }

    /** "Total Auctions: 0" → 0. */
    private static int trailingInt(String l) {
        // Takes the first digit run in the line, commas allowed: "Total Chest Shops: 1,500" gives
        // 1500; a line without digits gives 0.
        Matcher m = Pattern.compile("(\\d[\\d,]*)").matcher(l);
        return m.find() ? (int) parseNum(m.group(1)) : 0;
    }

    /** "1,000 Coins" → 1000; -1 when the line has no number. */
    private static long parseCoin(String l) {
        Matcher m = Pattern.compile("(\\d[\\d,]*)").matcher(l);
        return m.find() ? parseNum(m.group(1)) : -1L;
    }

    /**
     * Commas are removed; malformed or out-of-long-range text gives 0.
     */
    private static long parseNum(String s) {
        try {
            return Long.parseLong(s.replace(",", ""));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String afterColon(String l) {
        // "Command : /spawn" gives "/spawn"; a line without a colon is returned whole.
        int i = l.indexOf(':');
        return i >= 0 ? l.substring(i + 1).trim() : l;
    }

    /** Left-click the rank slot to buy. */
    public static void buy(int slot) {
        class_310 mc = class_310.method_1551();
        // Ignored for a negative slot, with no tracked container, or when the player or field_1761
        // is missing; otherwise a left click on that slot.
        if (slot < 0 || containerId < 0 || mc.field_1724 == null || mc.field_1761 == null) return;
        mc.field_1761.method_2906(containerId, slot, 0, class_1713.field_7790, mc.field_1724);
    }

    public static void open() {
        class_310 mc = class_310.method_1551();
        // Sends the ranks command only when a player exists and ServerGuard allows it.
        if (mc.field_1724 != null && ServerGuard.isAllowed()) mc.field_1724.field_3944.method_45730("ranks");
    }
}
