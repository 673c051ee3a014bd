/*
 * Turns the server's party menus into custom screens and drives them. Each of the three entry
 * points copies the menu's items, then on the client thread stores the container id, parses the
 * items into static fields and opens or refreshes the matching screen. Screens read that state
 * through the getters and call the action methods. These either click recorded slots in the stored
 * container or send chat commands. The party, browser and creation menus all share one
 * containerId, so the last menu parsed is the one that clicks reach, until onScreenClosed resets
 * it.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.PartyBrowserScreen;
import cody.bgplus.client.gui.PartyCreationScreen;
import cody.bgplus.client.gui.PartyScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Reader for the server's party GUIs. Each menu is parsed into a typed model and
 * the matching custom screen opens in its place; actions click the original
 * slots through the open container. Gated by ServerGuard.
 */
@Environment(EnvType.CLIENT)
public final class PartyMenuFeature {
    /**
     * Holds only static state and helpers and is never instantiated.
     */
    private PartyMenuFeature() {}

    /**
     * Built by parse from a head item whose name matches MEMBER_NAME; level, town, nation and
     * online-since come from lore lines and stay 0 or empty when those lines are absent.
     */
    @Environment(EnvType.CLIENT)
    public record PartyMember(
            String name,        // username without the [rank] prefix
            String rank,
            int level,
            String town,
            String nation,
            String onlineSince,
            int slot,           // GUI slot of this member's head
            boolean self,       // this row is you
            boolean leader,     // this member created the party
            class_1799 head     // the player head icon
    ) {}

    // ---- state for the currently open party screen -----
    private static int containerId = -1;
    /**
     * The menu title as given, or empty when the title is null.
     */
    private static String partyName = "";
    /**
     * parse sets this only when a privacy item is present; otherwise it keeps its last value.
     */
    private static boolean privacyPrivate = true;
    /**
     * True only when the row matching the local player also carries the "Created this party" lore
     * line.
     */
    private static boolean selfIsCommander = false;
    /**
     * A value of -1 means the item was not found; the has* getters and clickSlot both test for it.
     */
    private static int inviteSlot = -1, privacySlot = -1, renameSlot = -1, leaveSlot = -1;
    /**
     * Cleared and refilled on every parse; the getter hands out this same list.
     */
    private static final List<PartyMember> members = new ArrayList<>();
    /**
     * Counts items named "Empty" or whose lore mentions inviting more players.
     */
    private static int emptyMemberSlots = 0;

    // ---- state for the party browser ------------------------------
    @Environment(EnvType.CLIENT)
    public record BrowserEntry(String name, String sub, int slot) {}
    /**
     * Entries in slot order from the last browser parse.
     */
    private static final List<BrowserEntry> browserEntries = new ArrayList<>();
    /**
     * Page text taken from the title with spaces removed, e.g. "2/5", or empty when the title has
     * no page.
     */
    private static String browserPage = "";
    /**
     * Each holds -1 when that control item was absent from the last browser menu.
     */
    private static int bPrev = -1, bNext = -1, bRefresh = -1, bSearch = -1, bBack = -1;

    // ---- state for the create / browse chooser -------------------------------------
    private static int cCreate = -1, cBrowse = -1, cBack = -1;

    /**
     * Returns the live list, so a screen that keeps it sees the next parse's contents.
     */
    public static List<BrowserEntry> browserEntries() { return browserEntries; }
    public static String browserPage() { return browserPage; }
    /**
     * The screens use these to decide which browser controls to offer.
     */
    public static boolean hasPrev() { return bPrev >= 0; }
    public static boolean hasNext() { return bNext >= 0; }
    public static boolean hasRefresh() { return bRefresh >= 0; }
    public static boolean hasSearch() { return bSearch >= 0; }

    public static List<PartyMember> members() { return members; }
    public static String partyName() { return partyName; }
    public static boolean privacyPrivate() { return privacyPrivate; }
    public static boolean selfIsCommander() { return selfIsCommander; }
    /**
     * Both are false until a party menu containing the item has been parsed.
     */
    public static boolean hasPrivacyToggle() { return privacySlot >= 0; }
    public static boolean hasRename() { return renameSlot >= 0; }
    /** Empty member slots seen in the open GUI. */
    public static int emptySlots() { return emptyMemberSlots; }
    /**
     * Returns -1 when no server menu is being tracked.
     */
    public static int containerId() { return containerId; }

    // ---- entry points ----------------------------------------------

    public static void onUserPartyMenu(int id, List<class_1799> items, String title) {
        // Returns early when party screens are off in the config, or when the server guard
        // refuses.
        if (!ModConfig.get().customMenusEnabled || !ModConfig.get().partyScreenEnabled) return;
        if (!ServerGuard.isAllowed()) return;
        // Copies the list first because parsing happens later on the client thread.
        List<class_1799> snapshot = new ArrayList<>(items);
        class_310.method_1551().execute(() -> {
            // Checked again because the settings or the guard may have changed before the task
            // runs.
            if (!ModConfig.get().customMenusEnabled || !ModConfig.get().partyScreenEnabled || !ServerGuard.isAllowed()) return;
            class_310 mc = class_310.method_1551();
            // Without a player there is no profile name to compare member names against.
            if (mc.field_1724 == null) return;
            // Set before parsing so that every action taken from the new screen targets this
            // container.
            containerId = id;
            parse(snapshot, title, mc.field_1724.method_7334().getName());
            // A menu that arrives while PartyScreen is already open refreshes that screen instead
            // of replacing it.
            if (!(mc.field_1755 instanceof PartyScreen)) mc.method_1507(new PartyScreen());
            else ((PartyScreen) mc.field_1755).onDataChanged();
        });
    }

    /**
     * Same scheduling and guards as onUserPartyMenu, applied to the party browser menu.
     */
    public static void onBrowserMenu(int id, List<class_1799> items, String title) {
        if (!ModConfig.get().customMenusEnabled || !ModConfig.get().partyScreenEnabled) return;
        if (!ServerGuard.isAllowed()) return;
        List<class_1799> snap = new ArrayList<>(items);
        class_310.method_1551().execute(() -> {
            if (!ModConfig.get().customMenusEnabled || !ModConfig.get().partyScreenEnabled || !ServerGuard.isAllowed()) return;
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            // Overwrites the id used by the party menu, since both share the one field.
            containerId = id;
            parseBrowser(snap, title);
            class_437 current = mc.field_1755;
            // An open browser screen is refreshed in place; any other screen is replaced.
            if (current instanceof PartyBrowserScreen bs) bs.onDataChanged();
            else mc.method_1507(new PartyBrowserScreen());
        });
    }

    /**
     * Same flow again, for the create or browse chooser menu.
     */
    public static void onCreationMenu(int id, List<class_1799> items, String title) {
        if (!ModConfig.get().customMenusEnabled || !ModConfig.get().partyScreenEnabled) return;
        if (!ServerGuard.isAllowed()) return;
        List<class_1799> snap = new ArrayList<>(items);
        class_310.method_1551().execute(() -> {
            if (!ModConfig.get().customMenusEnabled || !ModConfig.get().partyScreenEnabled || !ServerGuard.isAllowed()) return;
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null) return;
            containerId = id;
            // Only the three chooser slots are updated.
            parseCreation(snap);
            // An already open PartyCreationScreen gets no refresh call.
            if (!(mc.field_1755 instanceof PartyCreationScreen)) {
                mc.method_1507(new PartyCreationScreen());
            }
        });
    }

    // ---- parsing -----------------------------------------------------------------

    // Member heads are named "[Rank] Name".
    private static final Pattern MEMBER_NAME = Pattern.compile("^\\[([^\\]]+)\\]\\s+(.+?)\\s*$");

    /**
     * Resets the party state, then sorts each non-empty slot by its display name. The control
     * items are tested first, then empty slots, and only then head items, so a head whose name
     * matches a control is never read as a member.
     */
    private static void parse(List<class_1799> items, String title, String selfName) {
        members.clear();
        emptyMemberSlots = 0;
        leaveSlot = renameSlot = privacySlot = inviteSlot = -1;
        selfIsCommander = false;
        // A null title yields an empty party name.
        partyName = title == null ? "" : title;

        for (int slot = 0; slot < items.size(); slot++) {
            class_1799 st = items.get(slot);
            // Empty stacks are skipped and do not count as empty member slots.
            if (st == null || st.method_7960()) continue;
            String name = st.method_7964().getString();
            List<String> lore = loreLines(st);

            // Matches use contains, so extra text or decoration around a control item's name still
            // matches.
            if (name.contains("Leave Party")) {
                leaveSlot = slot;
            } else if (name.contains("Toggle party privacy")) {
                privacySlot = slot;
                // A lore line such as "Currently: Private" makes this true; no such line makes it
                // false.
                privacyPrivate = lore.stream().anyMatch(l -> l.contains("Private"));
            } else if (name.contains("Rename the party")) {
                renameSlot = slot;
            } else if (name.contains("Invite a player")) {
                inviteSlot = slot;
            } else if (name.equalsIgnoreCase("Empty")
                    || lore.stream().anyMatch(l -> l.contains("Invite more players"))) {
                // empty member slot
                emptyMemberSlots++;
            } else if (st.method_31574(class_1802.field_8575)) {
                // For "[Admin] Steve " this gives rank "Admin" and name "Steve"; a head without a
                // bracketed rank is skipped.
                Matcher m = MEMBER_NAME.matcher(name);
                if (!m.matches()) continue;
                String rank = m.group(1).trim();
                String pname = m.group(2).trim();
                // The comparison ignores case, matching how the member's name is shown in the
                // menu.
                boolean self = pname.equalsIgnoreCase(selfName);
                int level = 0;
                String town = "", nation = "", online = "";
                boolean leader = false;
                for (String l : lore) {
                    String s = l.trim();
                    // The substring offsets equal the prefix lengths: "Level " is 6, "Town:" 5,
                    // "Nation:" 7 and "Online Since:" 13. "Level 42" gives 42, while a non-numeric
                    // value leaves 0.
                    if (s.startsWith("Level ")) {
                        try { level = Integer.parseInt(s.substring(6).trim()); } catch (NumberFormatException ignored) {}
                    } else if (s.startsWith("Town:")) town = s.substring(5).trim();
                    else if (s.startsWith("Nation:")) nation = s.substring(7).trim();
                    else if (s.startsWith("Online Since:")) online = s.substring(13).trim();
                    else if (s.contains("Created this party")) leader = true;
                }
                // A leader row counts toward selfIsCommander only when it is also the local
                // player's row.
                if (self && leader) selfIsCommander = true;
                members.add(new PartyMember(pname, rank, level, town, nation, online, slot, self, leader, st.method_7972()));
            }
        }
    }

    /**
     * Returns each lore line as a plain string, or an empty list when the item has no lore
     * component.
     */
    private static List<String> loreLines(class_1799 st) {
        List<String> out = new ArrayList<>();
        class_9290 lore = st.method_57824(class_9334.field_49632);
        if (lore != null) for (class_2561 c : lore.comp_2400()) out.add(c.getString());
        return out;
    }

    // ---- browser parsing ---------------------------------------------
    // Slots inside the GUI's 7x3 content block hold parties; the title carries
    // the page as "(n / m)". The other known items are chrome.
    private static final Pattern PAGE = Pattern.compile("\\((\\d+\\s*/\\s*\\d+)\\)");

    /**
     * Picks out the 21 slots of rows 1–3 and columns 1–7 in a nine-wide grid. Slot 10 (row 1, col
     * 1) is inside, slot 17 (col 8) is outside, and slot 36 (row 4) is outside.
     */
    private static boolean isBrowserEntrySlot(int slot) {
        int row = slot / 9, col = slot % 9;
        return row >= 1 && row <= 3 && col >= 1 && col <= 7;
    }

    /**
     * Unlike parse, this resets all of its slot fields and the entry list before reading the new
     * menu.
     */
    private static void parseBrowser(List<class_1799> items, String title) {
        browserEntries.clear();
        bPrev = bNext = bRefresh = bSearch = bBack = -1;
        Matcher pm = PAGE.matcher(title == null ? "" : title);
        // The title "Parties (2 / 5)" captures "2 / 5" and stores "2/5".
        browserPage = pm.find() ? pm.group(1).replaceAll("\\s", "") : "";
        for (int slot = 0; slot < items.size(); slot++) {
            class_1799 st = items.get(slot);
            if (st == null || st.method_7960()) continue;
            String name = st.method_7964().getString();
            // The chrome items are matched first, so a control that sits inside the entry grid is
            // not listed as a party.
            if (name.contains("Previous Page")) bPrev = slot;
            else if (name.contains("Next Page")) bNext = slot;
            else if (name.equals("Refresh")) bRefresh = slot;
            else if (name.contains("Search Parties")) bSearch = slot;
            else if (name.equals("Back")) bBack = slot;
            else if (isBrowserEntrySlot(slot) && !name.equalsIgnoreCase("No party") && !name.isBlank()) {
                // Only items in the grid that are not a "No party" placeholder or a blank name
                // become entries.
                List<String> lore = loreLines(st);
                // Joins up to the first two non-blank trimmed lore lines. Lines "  Members: 3", ""
                // and "Public" give "Members: 3  ·  Public"; no lore gives "".
                String sub = lore.stream().map(String::trim).filter(s -> !s.isEmpty())
                        .limit(2).reduce((a, b) -> a + "  ·  " + b).orElse("");
                browserEntries.add(new BrowserEntry(name, sub, slot));
            }
        }
    }

    /**
     * Resets all three slots and records the last slot whose name matches each one.
     */
    private static void parseCreation(List<class_1799> items) {
        cCreate = cBrowse = cBack = -1;
        for (int slot = 0; slot < items.size(); slot++) {
            class_1799 st = items.get(slot);
            if (st == null || st.method_7960()) continue;
            String name = st.method_7964().getString();
            if (name.contains("Create a party")) cCreate = slot;
            else if (name.contains("Browse")) cBrowse = slot;
            else if (name.equals("Back")) cBack = slot;
        }
    }

    // ---- actions ---------------------------------------------------------------------

    public static void invite(String name) { runCommand("party invite " + name.trim()); }

    /**
     * Each of these sends the trimmed name as a party subcommand and does not use any menu slot.
     */
    public static void kick(String name) { runCommand("party kick " + name.trim()); }

    public static void promote(String name) { runCommand("party promote " + name.trim()); }

    /**
     * Sends the command instead of clicking leaveSlot, then closes PartyScreen if it is the open
     * screen.
     */
    public static void leave() {
        runCommand("party leave");
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof PartyScreen) mc.method_1507(null);
    }

    /**
     * Left-clicks the recorded slot; nothing is sent while the slot is -1.
     */
    public static void togglePrivacy() { clickSlot(privacySlot, 0); }

    public static void rename() { clickSlot(renameSlot, 0); }

    /**
     * The slot comes from a BrowserEntry parsed from the current container.
     */
    public static void browserJoin(int slot) { clickSlot(slot, 0); }

    public static void browserPrev() { clickSlot(bPrev, 0); }

    public static void browserNext() { clickSlot(bNext, 0); }

    public static void browserRefresh() { clickSlot(bRefresh, 0); }

    public static void browserSearch() { clickSlot(bSearch, 0); }

    /** Right-click on the search item clears an active search. */
    public static void browserClearSearch() { clickSlot(bSearch, 1); }

    /** Clicks the menu's Back item; closes the screen if the item was missing. */
    public static void browserBack() {
        // Clicking Back leaves it to the server to open the next menu, so the screen is not closed
        // here.
        if (bBack >= 0) { clickSlot(bBack, 0); return; }
        closeScreen();
    }

    public static void creationCreate() {
        // Falls back to the chat command when the chooser did not contain the item.
        if (cCreate >= 0) clickSlot(cCreate, 0); else runCommand("party create");
    }

    public static void creationBrowse() {
        if (cBrowse >= 0) clickSlot(cBrowse, 0); else runCommand("party browse");
    }

    public static void creationBack() {
        // Without a Back item, this closes whatever screen is open.
        if (cBack >= 0) clickSlot(cBack, 0); else closeScreen();
    }

    /**
     * A null current screen means nothing is open, so nothing is closed.
     */
    private static void closeScreen() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 != null) mc.method_1507(null);
    }

    /**
     * Sends a slot click for the stored container through the interaction manager, using click
     * type field_7790.
     */
    private static void clickSlot(int slot, int button) {
        class_310 mc = class_310.method_1551();
        // Does nothing for a missing slot, when no container is tracked, or when the player or
        // interaction manager is absent.
        if (slot < 0 || containerId < 0 || mc.field_1724 == null || mc.field_1761 == null) return;
        mc.field_1761.method_2906(containerId, slot, button, class_1713.field_7790, mc.field_1724);
    }

    /**
     * Commands are passed without a leading slash.
     */
    private static void runCommand(String cmd) {
        class_310 mc = class_310.method_1551();
        // Commands need both a player and a non-null method_1562 result.
        if (mc.field_1724 == null || mc.method_1562() == null) return;
        mc.field_1724.field_3944.method_45730(cmd);
    }

    // ---- opening ---------------------------------------------------------------------

    /** Opens the party menu by sending the /p command - still guarded. */
    public static void openFromCommand() {
        // Sends the "p" command only when a player exists and the guard allows.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null && ServerGuard.isAllowed()) mc.field_1724.field_3944.method_45730("p");
    }

    /**
     * Asks SilentReadCloser to close the tracked container, then clears the id. Later clicks then
     * do nothing until a menu arrives, and repeated calls do no further work.
     */
    public static void onScreenClosed() {
        if (containerId >= 0) {
            SilentReadCloser.requestClose(containerId);
            containerId = -1;
        }
    }
}
