/*
 * Takes over the server's auction-house container screens with custom screens, and turns queued
 * sell requests into timed inventory clicks and commands. Sending an ah command opens a
 * four-second window. In that window onOpenScreen sorts the next container by its title, records
 * its id and installs a hidden menu. onContent then parses each matching contents packet into the
 * lists and confirm record that the screens read through the static getters. Navigation clicks
 * remembered button slots or sends more ah commands, and each of these reopens the window. The
 * end-of-tick hook drains sell jobs one step at a time, and all state is static and shared.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

/**
 * The Auction House: adopts the server's auction containers behind custom screens, parses
 * browse, category, my-items, sales-history and buy/remove confirm pages, drives navigation
 * clicks, and runs queued sells as paced inventory clicks followed by {@code /ah sell}.
 */
@Environment(EnvType.CLIENT)
public final class AuctionFeature {
    private AuctionFeature() {}

    // ============================================================ public views / data

    /** Top-level page. */
    @Environment(EnvType.CLIENT)
    public enum View { BROWSE, CATEGORIES, YOUR_LISTINGS, PURCHASED, EXPIRED, HISTORY, SELL }

    /** A buyable auction-browse listing. */
    @Environment(EnvType.CLIENT)
    public record Listing(int slot, net.minecraft.class_1799 icon, String name, String rarity,
                          long price, String seller, String expire, boolean own) {}

    /** A category tile. */
    @Environment(EnvType.CLIENT)
    public record CategoryEntry(int slot, net.minecraft.class_1799 icon, String name, int count) {}

    /** An item you can retrieve back. */
    @Environment(EnvType.CLIENT)
    public record Retrievable(int slot, net.minecraft.class_1799 icon, String name, String expire) {}

    /** One sales-history row. */
    @Environment(EnvType.CLIENT)
    public record SaleRecord(int slot, net.minecraft.class_1799 icon, String name, String rarity,
                             long price, String buyer, String date) {}

    /** The buy/remove confirmation page. */
    @Environment(EnvType.CLIENT)
    public record Confirm(net.minecraft.class_1799 icon, String name, String rarity, long price,
                          String seller, String expire, boolean buy, int actionSlot, int backSlot) {}

    // ============================================================ state

    private static int containerId = -1;
    /**
     * Set only by onOpenScreen and openSell, and read by parseList to decide how it reads each
     * item, so it must match the page before that page's contents packet arrives.
     */
    private static volatile View view = View.BROWSE;
    /** Deadline until which an unrecognised opened screen is still treated as an auction page. */
    private static long expectUntilMs = 0L;

    /**
     * The getters return these same list objects, and parseList clears and refills them in place
     * on every accepted contents packet.
     */
    private static final List<Listing> listings = new ArrayList<>();
    private static final List<CategoryEntry> categories = new ArrayList<>();
    private static final List<Retrievable> retrievables = new ArrayList<>();
    private static final List<SaleRecord> history = new ArrayList<>();
    /**
     * Null from the moment a confirm page opens until its contents packet has been parsed.
     */
    private static Confirm confirm = null;
    private static String pageTitle = "";

    private static String currentSearch = "";
    private static String sortType = "";
    /**
     * Wall-clock time of the last accepted contents packet.
     */
    private static long readMs = 0L;

    /**
     * Each button slot is -1 when parseList did not find that button on the current page; the has*
     * getters and click both depend on this.
     */
    private static int retrieveAllSlot = -1;
    private static int backSlot = -1;
    private static int categoriesSlot = -1;
    private static int searchSlot = -1;
    private static int sortSlot = -1;
    private static int nextPageSlot = -1;
    private static int prevPageSlot = -1;
    private static int allItemsSlot = -1;

    public static View view() { return view; }
    public static List<Listing> listings() { return listings; }
    public static List<CategoryEntry> categories() { return categories; }
    public static List<Retrievable> retrievables() { return retrievables; }
    public static List<SaleRecord> history() { return history; }
    public static Confirm confirm() { return confirm; }
    public static String pageTitle() { return pageTitle; }
    public static String currentSearch() { return currentSearch; }
    public static String sortType() { return sortType; }
    public static long readMs() { return readMs; }
    public static boolean hasNextPage() { return nextPageSlot >= 0; }
    public static boolean hasPrevPage() { return prevPageSlot >= 0; }
    public static boolean hasCategories() { return categoriesSlot >= 0; }
    public static boolean hasRetrieveAll() { return retrieveAllSlot >= 0; }

    // ============================================================ open classification

    @Environment(EnvType.CLIENT)
    private enum Kind { BROWSE, CATEGORIES, YOUR_LISTINGS, PURCHASED, EXPIRED, HISTORY, BUY_CONFIRM, REMOVE_CONFIRM }

    /**
     * Captures the digits and commas after "Price:", e.g. "Price: 1,250" gives "1,250", which num
     * turns into 1250.
     */
    private static final Pattern PRICE = Pattern.compile("Price:\\s*([\\d,]+)");
    /**
     * Matches the first digit run, commas allowed, anywhere in a category tile's joined lore.
     */
    private static final Pattern COUNT = Pattern.compile("(\\d[\\d,]*)");

    /**
     * queueSell silently drops any request priced below this.
     */
    public static final int MIN_PRICE = 10;

    /**
     * The command hook matches "ah" and "ah ..." but not a longer word such as "ahx". The tick
     * hook runs tickSell at the end of every client tick.
     */
    public static void register() {
        net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents.COMMAND.register(cmd -> {
            if (cmd.equals("ah") || cmd.startsWith("ah ")) expectOpen();
        });
        ClientTickEvents.END_CLIENT_TICK.register(c -> tickSell());
    }

    /** Open the browse screen via the real AH. */
    public static void open() {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Does nothing without a player or when ServerGuard refuses, so no window is opened
        // either.
        if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
        expectOpen();
        mc.field_1724.field_3944.method_45730("ah");
    }

    /**
     * Any unnamed screen that opens within 4000 ms of this call is adopted as the browse page.
     */
    private static void expectOpen() { expectUntilMs = System.currentTimeMillis() + 4000L; }

    private static boolean expecting() { return System.currentTimeMillis() < expectUntilMs; }

    /** Classify + adopt an auction-house OpenScreen; returns true when consumed. */
    public static boolean onOpenScreen(net.minecraft.class_3944 packet) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null || !ModConfig.get().customMenusEnabled
                || !ModConfig.get().auctionScreenEnabled) return false;
        String t = packet.method_17594().getString();
        Kind kind = classify(t);
        // A known title is adopted even outside the window; an unknown one only inside it.
        if (kind == null) {
            if (!expecting()) return false;
            kind = Kind.BROWSE;            // an AH-flow screen we couldn't name -> browse fallback
        }
        // Checked after classification, so a screen unrelated to the auction house returns false
        // whatever the guard says.
        if (!ServerGuard.isAllowed()) return false;
        // onContent ignores contents packets for any other id, and click sends its clicks to this
        // id.
        containerId = packet.method_17592();
        pageTitle = t;
        // Reopening the window here lets a chain of follow-up auction screens be adopted one after
        // another.
        expectOpen();
        // Replaces the player's open container menu with a fresh class_1707 under the server's id.
        // The factory is picked by whether the packet's menu type equals class_3917.field_17326.
        mc.field_1724.field_7512 = (packet.method_17593() == net.minecraft.class_3917.field_17326)
                ? net.minecraft.class_1707.method_19248(containerId, mc.field_1724.method_31548())
                : net.minecraft.class_1707.method_19251(containerId, mc.field_1724.method_31548());

        if (kind == Kind.BUY_CONFIRM || kind == Kind.REMOVE_CONFIRM) {
            // Cleared so the confirm screen shows no stale item before this page's contents
            // arrive.
            confirm = null;
            if (!(mc.field_1755 instanceof cody.bgplus.client.gui.AuctionConfirmScreen)) {
                mc.method_1507(new cody.bgplus.client.gui.AuctionConfirmScreen());
            }
        } else {
            // Every kind that is not a confirm page maps to the View of the same name, and BROWSE
            // covers both "Auction House" titles and adopted unnamed screens.
            view = switch (kind) {
                case CATEGORIES -> View.CATEGORIES;
                case YOUR_LISTINGS -> View.YOUR_LISTINGS;
                case PURCHASED -> View.PURCHASED;
                case EXPIRED -> View.EXPIRED;
                case HISTORY -> View.HISTORY;
                default -> View.BROWSE;
            };
            // An open AuctionScreen is kept and told about the new view rather than recreated.
            if (mc.field_1755 instanceof cody.bgplus.client.gui.AuctionScreen as) as.onViewChanged();
            else mc.method_1507(new cody.bgplus.client.gui.AuctionScreen());
        }
        // Returning true means the packet was consumed here.
        return true;
    }

    /**
     * Prefix tests accept titles with extra text after the name, such as a page suffix, while the
     * three exact tests need the whole title. Anything else gives null.
     */
    private static Kind classify(String t) {
        if (t.startsWith("Auction House")) return Kind.BROWSE;
        if (t.equals("Categories")) return Kind.CATEGORIES;
        if (t.startsWith("Selling items")) return Kind.YOUR_LISTINGS;
        if (t.startsWith("Purchased items")) return Kind.PURCHASED;
        if (t.startsWith("Expired items")) return Kind.EXPIRED;
        if (t.startsWith("Sales History")) return Kind.HISTORY;
        if (t.equals("Purchase this item?")) return Kind.BUY_CONFIRM;
        if (t.equals("Remove this item?")) return Kind.REMOVE_CONFIRM;
        return null;
    }

    /** Server filled our hidden container: parse for whichever screen is open. */
    public static boolean onContent(net.minecraft.class_2649 packet) {
        // Packets arriving with no adopted container, or for another window, are left to the
        // caller.
        if (containerId < 0 || packet.method_11440() != containerId) return false;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        List<net.minecraft.class_1799> items = packet.method_11441();
        readMs = System.currentTimeMillis();
        // The current screen type, not the view, decides whether the packet is read as a confirm
        // page or as a list page.
        if (mc.field_1755 instanceof cody.bgplus.client.gui.AuctionConfirmScreen cs) {
            confirm = parseConfirm(items);
            cs.onDataChanged();
        } else {
            parseList(items);
            if (mc.field_1755 instanceof cody.bgplus.client.gui.AuctionScreen as) as.onDataChanged();
        }
        return true;
    }

    /** Release the backing container and reset state. */
    public static void onScreenClosed() {
        // Setting the id to -1 makes later contents packets pass through and turns navigation
        // clicks into no-ops.
        if (containerId >= 0) { SilentReadCloser.requestClose(containerId); containerId = -1; }
        expectUntilMs = 0L;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Puts the player's own menu (field_7498) back as the open menu, undoing the menu
        // installed in onOpenScreen.
        if (mc.field_1724 != null) mc.field_1724.field_7512 = mc.field_1724.field_7498;
    }

    // ============================================================ parsing

    private static void parseList(List<net.minecraft.class_1799> items) {
        // Everything is reset first, so a button missing from this page reports -1 rather than its
        // slot on the last page.
        listings.clear();
        categories.clear();
        retrievables.clear();
        history.clear();
        sortSlot = searchSlot = categoriesSlot = backSlot = retrieveAllSlot = -1;
        allItemsSlot = prevPageSlot = nextPageSlot = -1;
        currentSearch = "";
        sortType = "";

        // The last 36 entries are left out. For example 90 items give slots 0 to 53, and fewer
        // than 36 items give 0, so nothing is parsed.
        int n = Math.max(0, items.size() - 36);
        // The player's own name, compared against each listing's seller to set Listing.own.
        String self = net.minecraft.class_310.method_1551().field_1724 != null
                ? net.minecraft.class_310.method_1551().field_1724.method_7334().getName() : "";
        for (int slot = 0; slot < n && slot < items.size(); slot++) {
            net.minecraft.class_1799 st = items.get(slot);
            if (st == null || st.method_7960()) continue;
            String id = idOf(st);
            String name = clean(st.method_7964().getString());
            List<String> lore = lore(st);

            // Items with a price line are entries, never navigation buttons.
            if (price(lore) < 0) {
                // Items without a price line are matched as buttons by item-id suffix. A search of
                // "None" is stored as empty.
                if (id.endsWith("compass")) { searchSlot = slot; currentSearch = afterColon(find(lore, "Current search"));
                    if (currentSearch.equalsIgnoreCase("None")) currentSearch = ""; continue; }
                if (id.endsWith("hopper")) { sortSlot = slot; continue; }
                // Only the sort label is read from the bell, and its slot is not kept.
                if (id.endsWith("bell")) { sortType = afterColon(find(lore, "Sort type")); continue; }
                if (id.endsWith("barrier")) { backSlot = slot; continue; }
                // Chests are told apart by lore. "view all" marks all-items, "retrieve" marks
                // retrieve-all, and any other chest is taken as the categories button.
                if (id.endsWith("chest")) {
                    if (loreHas(lore, "view all")) allItemsSlot = slot;
                    else if (loreHas(lore, "retrieve")) retrieveAllSlot = slot;
                    else categoriesSlot = slot;
                    continue;
                }
                // Panes without a price are filler and skipped. A priced item with any of these
                // ids falls through and is parsed as an entry.
                if (id.endsWith("stained_glass_pane")) continue;
            }
            // Heads are checked whether or not they carry a price. Backpack heads, page arrows and
            // status heads are skipped, and other heads fall through as entries.
            if (id.endsWith("player_head")) {
                if (name.startsWith("§eBackpack") || st.method_7964().getString().contains("Backpack")) continue;
                if (loreHas(lore, "next page")) { nextPageSlot = slot; continue; }
                if (loreHas(lore, "previous page")) { prevPageSlot = slot; continue; }
                if (loreHas(lore, "expired") || loreHas(lore, "bought") || loreHas(lore, "on sale")
                        || loreHas(lore, "purchased") || loreHas(lore, "for sale")) continue;
            }

            // For example lore "Weapons", "1,204 listings" gives the name Weapons and the count
            // 1204. A tile whose lore is all blank is dropped.
            if (view == View.CATEGORIES) {
                String catName = firstNonBlank(lore);
                int count = 0;
                Matcher m = COUNT.matcher(String.join(" ", lore));
                if (m.find()) count = (int) num(m.group(1));
                if (!catName.isBlank()) categories.add(new CategoryEntry(slot, st.method_7972(), catName, count));
            } else if (view == View.HISTORY) {
                // Only rows with a buyer line count, and a missing Date or Buyer line becomes an
                // empty string.
                if (loreHas(lore, "buyer")) {
                    history.add(new SaleRecord(slot, st.method_7972(), name, rarity(lore), price(lore),
                            afterColon(find(lore, "Buyer")), afterColon(find(lore, "Date"))));
                }
            } else if (view == View.YOUR_LISTINGS || view == View.PURCHASED || view == View.EXPIRED) {
                // On the three retrieval views only items whose lore mentions retrieve are
                // collected.
                if (loreHas(lore, "retrieve")) {
                    retrievables.add(new Retrievable(slot, st.method_7972(), name, afterColon(find(lore, "Expire"))));
                }
            } else if (loreHas(lore, "price")) {
                String seller = afterColon(find(lore, "Seller"));
                listings.add(new Listing(slot, st.method_7972(), name, rarity(lore), price(lore), seller,
                        afterColon(find(lore, "Expire")), seller.equalsIgnoreCase(self)));
            }
        }
    }

    /**
     * The first green pane is the confirm slot and the first red pane the cancel slot; either
     * stays -1 if absent. Any other item that is not a pane or a head replaces the previous one,
     * so the last such slot wins. If none is found, the item stays class_1799.field_8037.
     */
    private static Confirm parseConfirm(List<net.minecraft.class_1799> items) {
        int confirmSlot = -1, cancelSlot = -1;
        net.minecraft.class_1799 item = net.minecraft.class_1799.field_8037;
        int n = Math.max(0, items.size() - 36);
        for (int slot = 0; slot < n && slot < items.size(); slot++) {
            net.minecraft.class_1799 st = items.get(slot);
            if (st == null || st.method_7960()) continue;
            String id = idOf(st);
            if (id.endsWith("green_stained_glass_pane")) { if (confirmSlot < 0) confirmSlot = slot; }
            else if (id.endsWith("red_stained_glass_pane")) { if (cancelSlot < 0) cancelSlot = slot; }
            else if (!id.endsWith("stained_glass_pane") && !id.endsWith("player_head")) item = st;
        }
        List<String> lore = lore(item);
        String seller = afterColon(find(lore, "Seller"));
        // Buy versus remove is read from the title stored by onOpenScreen, not from the slots.
        boolean buy = "Purchase this item?".equals(pageTitle);
        return new Confirm(item.method_7972(), clean(item.method_7964().getString()), rarity(lore),
                price(lore), seller, afterColon(find(lore, "Expire")), buy, confirmSlot, cancelSlot);
    }

    // ============================================================ sell

    /** Close any backing container and open the AH Sell tab. */
    public static void openSell() {
        // Releases the container the same way onScreenClosed does, but switches to the sell view
        // locally without sending any command.
        if (containerId >= 0) { SilentReadCloser.requestClose(containerId); containerId = -1; }
        expectUntilMs = 0L;
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.field_7512 = mc.field_1724.field_7498;
        view = View.SELL;
        if (mc.field_1755 instanceof cody.bgplus.client.gui.AuctionScreen as) as.onViewChanged();
        else mc.method_1507(new cody.bgplus.client.gui.AuctionScreen());
    }

    /** One timed sell action and the ticks to wait after it. */
    @Environment(EnvType.CLIENT)
    private record Step(Runnable action, int delayAfter) {}

    /** A queued sell: the item prototype, the price and how many to list. */
    @Environment(EnvType.CLIENT)
    private record SellJob(net.minecraft.class_1799 proto, long price, int amount) {}

    /**
     * steps is the timed actions of the job in progress, jobs is the jobs still waiting, current
     * is the job whose steps are running, and stepDelay counts ticks left before the next step.
     */
    private static final ArrayDeque<Step> steps = new ArrayDeque<>();
    private static final ArrayDeque<SellJob> jobs = new ArrayDeque<>();
    private static SellJob current = null;
    private static int stepDelay = 0;

    /**
     * True from queueSell until the last step of the last job has run and a later tick has cleared
     * current.
     */
    public static boolean selling() { return current != null || !jobs.isEmpty() || !steps.isEmpty(); }

    /**
     * Queue {@code amount} (capped at 64) of {@code proto} at {@code price}; jobs are processed
     * sequentially. Allowed while an earlier sell is in progress.
     */
    public static void queueSell(net.minecraft.class_1799 proto, long price, int amount) {
        // Empty or null items, prices under MIN_PRICE and non-positive amounts are dropped. The
        // item is copied and the amount capped, so 100 becomes 64.
        if (proto == null || proto.method_7960() || price < MIN_PRICE || amount <= 0) return;
        jobs.add(new SellJob(proto.method_7972(), price, Math.min(64, amount)));
    }

    /** Total amount of {@code proto} that is queued or currently being sold. */
    public static int pendingFor(net.minecraft.class_1799 proto) {
        // Compares items with class_1799.method_31577. For example 32 in the running job plus a
        // queued job of 16 of the same item gives 48.
        int n = (current != null && net.minecraft.class_1799.method_31577(current.proto(), proto)) ? current.amount() : 0;
        for (SellJob j : jobs) {
            if (net.minecraft.class_1799.method_31577(j.proto(), proto)) n += j.amount();
        }
        return n;
    }

    /**
     * Runs at most one step per tick. A delayAfter of 3 makes the next three ticks only count
     * down, and the step after that runs on the fourth.
     */
    private static void tickSell() {
        if (!steps.isEmpty()) {
            if (stepDelay > 0) { stepDelay--; return; }
            Step s = steps.poll();
            // A failing step is swallowed so the rest of the sequence still runs.
            try { s.action().run(); } catch (Exception ignored) {}
            stepDelay = s.delayAfter();
            return;
        }
        // Reached only when no steps remain. If buildSteps queues nothing, this line drops the job
        // on the next tick and moves on.
        current = null;
        if (jobs.isEmpty()) return;
        current = jobs.poll();
        buildSteps(current);
    }

    /** Convert an inventory slot to the player-menu index used by packets (hotbar 0-8 -> 36-44). */
    private static int menuSlot(int invSlot) { return invSlot < 9 ? invSlot + 36 : invSlot; }

    /**
     * Sell the job in ONE listing: other copies are merged into the fullest stack by pickup clicks
     * until the amount is reached, that stack is selected (or swapped into the selected hotbar
     * slot), {@code /ah sell <price> <amount>} is sent, then the selection or swap is undone.
     * Each click is a separate timed step. Nothing is queued if too few items are present.
     */
    private static void buildSteps(SellJob job) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Returning without steps leaves the job to be dropped by the next tickSell.
        if (mc.field_1724 == null || mc.field_1761 == null) return;
        net.minecraft.class_1661 inv = mc.field_1724.method_31548();
        // Requests above one stack are clamped again here, so at most one full stack is listed even
        // if a job was built another way.
        int amt = Math.min(Math.min(64, job.proto().method_7914()), job.amount());
        long pr = job.price();

        // Find every inventory slot holding the item.
        List<Integer> src = new ArrayList<>();
        int avail = 0;
        // Only inventory slots 0 to 35 are searched.
        for (int i = 0; i < 36; i++) {
            if (net.minecraft.class_1799.method_31577(inv.method_5438(i), job.proto())) {
                src.add(i);
                avail += inv.method_5438(i).method_7947();
            }
        }
        // Nothing is queued when the combined count is short of the amount.
        if (src.isEmpty() || avail < amt) return;
        // Primary = the fullest stack; this is where everything merges and what we actually list.
        src.sort((a, b) -> inv.method_5438(b).method_7947() - inv.method_5438(a).method_7947());
        int prim = src.get(0);
        // The selected hotbar slot is captured now, and the restore step returns to this value
        // even if the selection changes meanwhile.
        int sel = inv.field_7545;

        // Clearing here discards any leftover steps and delay before the new sequence starts.
        steps.clear();
        stepDelay = 0;
        // Merge: pick up another stack, drop it on the primary, put any leftover back.
        int have = inv.method_5438(prim).method_7947();
        for (int i = 1; i < src.size() && have < amt; i++) {
            final int from = src.get(i);
            have += inv.method_5438(from).method_7947();
            steps.add(new Step(() -> mc.field_1761.method_2906(
                    0, menuSlot(from), 0, net.minecraft.class_1713.field_7790, mc.field_1724), 1));
            steps.add(new Step(() -> mc.field_1761.method_2906(
                    0, menuSlot(prim), 0, net.minecraft.class_1713.field_7790, mc.field_1724), 1));
            steps.add(new Step(() -> {
                // The third click runs only when the open menu's method_34255 is non-empty after
                // the drop, returning that leftover to the source slot.
                if (!mc.field_1724.field_7512.method_34255().method_7960()) {
                    mc.field_1761.method_2906(0, menuSlot(from), 0, net.minecraft.class_1713.field_7790, mc.field_1724);
                }
            }, 1));
        }
        // Select the primary stack so it is the held item.
        if (prim < 9) {
            steps.add(new Step(() -> {
                inv.field_7545 = prim;
                mc.field_1724.field_3944.method_52787(new net.minecraft.class_2868(prim));
            }, 3));
        } else {
            // Off-hotbar: swap it into the selected hotbar slot.
            steps.add(new Step(() -> mc.field_1761.method_2906(
                    0, menuSlot(prim), sel, net.minecraft.class_1713.field_7791, mc.field_1724), 3));
        }
        // List the whole stack with one command, then pause longer before restoring.
        steps.add(new Step(() ->
                mc.field_1724.field_3944.method_45730("ah sell " + pr + " " + amt), 12));
        // Restore the original selection, or undo the swap.
        if (prim < 9) {
            // Puts back the selection captured at build time, both locally and in the packet.
            steps.add(new Step(() -> {
                inv.field_7545 = sel;
                mc.field_1724.field_3944.method_52787(new net.minecraft.class_2868(sel));
            }, 1));
        } else {
            // Repeats the same swap click with the captured hotbar slot, which swaps the two
            // stacks back.
            steps.add(new Step(() -> mc.field_1761.method_2906(
                    0, menuSlot(prim), sel, net.minecraft.class_1713.field_7791, mc.field_1724), 1));
        }
    }

    // ============================================================ actions

    public static void browse() { run("ah"); }
    /**
     * Each of these goes through run, so the resulting screen is adopted even when its title is
     * not one classify knows.
     */
    public static void yourListings() { run("ah selling"); }
    public static void purchased() { run("ah purchased"); }
    public static void expired() { run("ah expired"); }
    public static void salesHistory() { run("ah history"); }

    /**
     * A blank or null query reopens the plain browse page instead of searching.
     */
    public static void search(String q) {
        run(q == null || q.isBlank() ? "ah" : "ah search " + q.trim());
    }

    /**
     * Each of these is a no-op while its slot is -1, that is, when the current page lacks that
     * button.
     */
    public static void openCategories() { click(categoriesSlot, 0); }
    public static void allItems() { click(allItemsSlot, 0); }
    public static void cycleSort() { click(sortSlot, 0); }
    public static void nextPage() { click(nextPageSlot, 0); }
    public static void prevPage() { click(prevPageSlot, 0); }
    public static void retrieveAll() { click(retrieveAllSlot, 0); }
    public static void back() { click(backSlot, 0); }

    public static void clickSlot(int slot) { click(slot, 0); }

    /**
     * The window is opened before the command is sent, so the reply screen is already expected
     * when it arrives.
     */
    private static void run(String cmd) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        if (mc.field_1724 == null) return;
        expectOpen();
        mc.field_1724.field_3944.method_45730(cmd);
    }

    private static void click(int slot, int button) {
        net.minecraft.class_310 mc = net.minecraft.class_310.method_1551();
        // Clicks need an adopted container as well as a valid slot, and they send button 0 with
        // class_1713.field_7790.
        if (slot < 0 || containerId < 0 || mc.field_1724 == null || mc.field_1761 == null) return;
        expectOpen();
        mc.field_1761.method_2906(containerId, slot, button, net.minecraft.class_1713.field_7790, mc.field_1724);
    }

    // ============================================================ parse helpers

    private static List<String> lore(net.minecraft.class_1799 st) {
        // Returns an empty list when the item has no class_9334.field_49632 component.
        net.minecraft.class_9290 l = st.method_57824(net.minecraft.class_9334.field_49632);
        List<String> out = new ArrayList<>();
        if (l != null) for (net.minecraft.class_2561 c : l.comp_2400()) out.add(c.getString());
        return out;
    }

    private static String idOf(net.minecraft.class_1799 st) {
        return net.minecraft.class_7923.field_41178.method_10221(st.method_7909()).toString();
    }

    /**
     * The needle must already be lowercase, because only the lore line is lowercased.
     */
    private static boolean loreHas(List<String> lore, String needleLower) {
        for (String l : lore) if (clean(l).toLowerCase().contains(needleLower)) return true;
        return false;
    }

    /**
     * Returns the first cleaned line containing the key, ignoring case, or "" when none does.
     * afterColon then also gives "" for a missing line.
     */
    private static String find(List<String> lore, String key) {
        for (String l : lore) {
            String c = clean(l);
            if (c.toLowerCase().contains(key.toLowerCase())) return c;
        }
        return "";
    }

    private static String firstNonBlank(List<String> lore) {
        for (String l : lore) {
            String c = clean(l);
            if (!c.isBlank()) return c;
        }
        return "";
    }

    /**
     * Searches the raw line, then cleans what follows. For example "Rarity: §6Legendary" gives
     * "Legendary".
     */
    private static String rarity(List<String> lore) {
        for (String raw : lore) {
            int i = raw.indexOf("Rarity:");
            if (i >= 0) return clean(raw.substring(i + 7)).trim();
        }
        return "";
    }

    /**
     * -1 means no price line, which parseList uses to tell buttons apart from entries.
     */
    private static long price(List<String> lore) {
        for (String l : lore) {
            Matcher m = PRICE.matcher(clean(l));
            if (m.find()) return num(m.group(1));
        }
        return -1;
    }

    /**
     * Cuts at the first colon, e.g. "Seller: Steve" gives "Steve". A line without a colon is
     * returned whole and trimmed.
     */
    private static String afterColon(String s) {
        int i = s.indexOf(':');
        return i >= 0 ? s.substring(i + 1).trim() : s.trim();
    }

    private static String clean(String s) {
        if (s == null) return "";
        // strip Minecraft § formatting codes, then leading bullet/arrow glyphs, then whitespace
        s = s.replaceAll("§.", "");
        return s.replaceAll("^[•⌂☆⌚➜\\s]+", "").trim();
    }

    private static long num(String s) {
        // Commas are removed first; text that still cannot be read as a long, including an
        // overflowing number, yields 0.
        try { return Long.parseLong(s.replace(",", "")); }
        catch (NumberFormatException e) { return 0; }
    }

    /** Parse "1d 6h 22m" style (also small-caps units) into seconds; -1 if unknown. */
    public static long expireSeconds(String s) {
        // Each number is paired with the next non-space character as its unit. For example "1d 6h
        // 22m" gives 86400 + 21600 + 1320 = 109320. An unknown unit counts as seconds, and text
        // with no pair returns -1.
        if (s == null || s.isBlank()) return -1;
        long total = 0;
        boolean any = false;
        Matcher m = Pattern.compile("(\\d+)\\s*([^\\d\\s])").matcher(s);
        while (m.find()) {
            long val = num(m.group(1));
            char u = m.group(2).charAt(0);
            any = true;
            // The escaped letters are accepted as day, hour and minute units alongside the ASCII
            // letters.
            if (u == '\u1d05' || u == 'd' || u == 'D') total += val * 86400L;
            else if (u == '\u029c' || u == 'h' || u == 'H') total += val * 3600L;
            else if (u == '\u1d0d' || u == 'm' || u == 'M') total += val * 60L;
            else total += val;
        }
        return any ? total : -1;
    }

}
