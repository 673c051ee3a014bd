package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.dev.DevInspect;
import cody.bgplus.client.dev.DevKit;
import cody.bgplus.client.gui.RuneLibraryScreen;
import cody.bgplus.client.rune.RoomCache;
import cody.bgplus.client.rune.RoomScanner;
import cody.bgplus.client.rune.RuneEntry;
import cody.bgplus.client.rune.RuneParser;
import cody.bgplus.client.rune.RuneScan;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1109;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1703;
import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2281;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2480;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2627;
import net.minecraft.class_2680;
import net.minecraft.class_2745;
import net.minecraft.class_2813;
import net.minecraft.class_2828;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_5321;
import net.minecraft.class_5819;
import net.minecraft.class_634;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_9276;
import net.minecraft.class_9334;
import net.minecraft.class_9837;

/**
 * The Rune Vault altar. The dev sets the one altar via {@code /bgdev altar set} (look at it); it
 * forms a vault when it sits in a sealed room (up to 9x9x7) that also has 3+ bookshelves and an
 * outline block (polished blackstone bricks / chiseled stone bricks). Right-clicking THAT block
 * opens the Rune Vault. Dev-kit-gated.
 */
@Environment(EnvType.CLIENT)
public final class AltarFeature {
    private AltarFeature() {}

    /** The one dev-registered altar block (null until {@code /bgdev altar set}). */
    private static class_2338 altarPos = null;
    private static class_5321<class_1937> altarDim = null;
    private static String altarLabel = "Altar";

    /** Armed when you right-click the altar; consumed when the altar's container opens. */
    public static boolean pendingAltarRead = false;
    private static long pendingSince = 0L;
    /** Container id of the altar chest, once it opens. */
    public static int pendingContainerId = -1;

    /** End (ms) of the invalid-room red outline. */
    private static long flashUntil = 0L;
    /** True while a valid room exists at the altar (drives the ambient particles). */
    private static boolean formedVisual = false;
    private static long lastVisualScan = 0L;

    /** Bookshelves required in the interior (signature piece). */
    private static final int REQUIRED_BOOKSHELVES = 3;

    // ---- dev command -------------------------------------------------------

    /** Sets THE altar to the container in the crosshair; returns a status chat line. */
    public static String setFromLook() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1724 == null) return "§cJoin a world first.";
        if (!(mc.field_1765 instanceof class_3965 hit)) return "§eLook directly at a container block, then re-run.";
        class_2338 pos = hit.method_17777();
        class_2680 state = mc.field_1687.method_8320(pos);
        class_2586 be = mc.field_1687.method_8321(pos);
        // Shulker boxes are rejected by block entity or block type.
        if (be instanceof class_2627 || state.method_26204() instanceof class_2480) {
            return "§cShulker boxes can't be the altar (Blockgame players can't get them).";
        }
        if (!(be instanceof class_1263)) {
            return "§eThat block has no inventory. Look at a chest / barrel / dispenser / etc.";
        }
        // Stored as an immutable copy of the hit position.
        altarPos = pos.method_10062();
        altarDim = mc.field_1687.method_27983();
        altarLabel = state.method_26204().method_9518().getString();
        return "§a[bgdev] Altar set to §f" + altarLabel + "§a at §f" + pos.method_10263() + "," + pos.method_10264() + ","
                + pos.method_10260() + "§a. Right-click it to open the Rune Library.";
    }

    /** Clears the dev-registered altar; returns a status chat line. */
    public static String clear() {
        altarPos = null; altarDim = null;
        pendingAltarRead = false; pendingContainerId = -1; roomFormed = false;
        return "§a[bgdev] Altar cleared.";
    }

    /** Current dev altar, for {@code /bgdev altar info}. */
    public static String info() {
        if (altarPos == null) return "§7No altar set. Look at a container block and run §f/bgdev altar set§7.";
        return "§7Altar: §f" + altarLabel + "§7 at §f" + altarPos.method_10263() + "," + altarPos.method_10264() + ","
                + altarPos.method_10260();
    }

    /**
     * One-line room diagnostic for {@code /bgdev room}: sealed / volume / size, whether every
     * container reads (open solo, or archived once online), the bookshelf count, and the outline
     * block. Tells you exactly what's missing when the vault won't form.
     */
    public static String roomDiagnostic() {
        class_310 mc = class_310.method_1551();
        if (altarPos == null) return "§7No altar set. Look at a container block and run §f/bgdev altar set§7.";
        if (mc.field_1687 == null) return "§cJoin a world first.";
        RoomScanner.Room room = RoomScanner.scan(mc.field_1687, altarPos);
        if (!room.sealed()) return "§e[room] NOT sealed - the fill escaped (a gap, or larger than 9x9x7). Wall it in.";
        class_2338 mn = room.min(), mx = room.max();
        String dims = (mx.method_10263() - mn.method_10263() + 1) + "x" + (mx.method_10264() - mn.method_10264() + 1)
                + "x" + (mx.method_10260() - mn.method_10260() + 1);
        int cached = 0;
        boolean sp = mc.method_1576() != null;
        for (class_2338 c : room.containers()) {
            // In singleplayer every container reads live, and the altar is always counted as
            // readable.
            if (c.equals(altarPos) || sp || RoomCache.get(c) != null) cached++;
        }
        return "§a[room] sealed §8| §7volume §f" + room.volume() + " §8| §7size §f" + dims
                + " §8| §7containers §f" + cached + "/" + room.containers().size()
                + (sp ? " §8(SP: all readable)" : " §7read")
                + " §8| §7bookshelves §f" + room.bookshelves()
                + " §8| §7outline " + (room.hasOutline() ? "§ayes" : "§cno");
    }

    /** Distance to the registered altar, or -1 if none/another dimension. */
    public static double altarDistance() {
        class_310 mc = class_310.method_1551();
        // Dimension keys are compared by identity, so a mismatch means another dimension.
        if (altarPos == null || mc.field_1687 == null || mc.field_1724 == null
                || mc.field_1687.method_27983() != altarDim) return -1;
        return Math.sqrt(mc.field_1724.method_19538().method_1028(
                altarPos.method_10263() + 0.5, altarPos.method_10264() + 0.5, altarPos.method_10260() + 0.5));
    }

    /**
     * Whether {@code pos} is the one altar block - true ONLY while the vault feature is enabled
     * AND the world + dimension + block match.
     */
    public static boolean isAltar(class_2338 pos) {
        if (!DevKit.vaultEnabled() || altarPos == null) return false;
        class_310 mc = class_310.method_1551();
        return mc.field_1687 != null && mc.field_1687.method_27983() == altarDim && altarPos.equals(pos);
    }

    /**
     * Called when an altar right-click is intercepted: arm a brief read window for the altar chest.
     * The vault's own withdraw / deposit clicks open the altar as a chest, so they don't arm it;
     * the use is noted instead, so that chest's contents are remembered under the altar.
     */
    public static void onAltarUsed() {
        if (withdrawing() || depositing()) { RoomCache.noteUse(altarPos); return; }
        pendingAltarRead = true; pendingSince = System.currentTimeMillis();
    }

    /** True once if an altar use is pending and still fresh (within 2 s); always disarms. */
    public static boolean consumeArmed() {
        // Only an altar use within the last 2000 ms counts, so a stale click can't claim a later
        // container open.
        if (pendingAltarRead && System.currentTimeMillis() - pendingSince < 2000) {
            pendingAltarRead = false;
            return true;
        }
        // The flag is cleared on every call, so one use never matches two container opens.
        pendingAltarRead = false;
        return false;
    }

    private static boolean roomFormed = false;

    /** Title match for the altar container ("altar" or "alter", colour codes ignored). */
    public static boolean isAltarTitle(class_2561 title) {
        if (title == null) return false;
        // Colour codes are stripped before comparing; a title with other text around "altar" does
        // not match.
        String t = title.getString().replaceAll("§.", "").trim().toLowerCase(Locale.ROOT);
        return t.equals("altar") || t.equals("alter");
    }

    /** Registers the last used container as the altar; false if there is none or no world. */
    public static boolean registerFromLastUse() {
        class_310 mc = class_310.method_1551();
        class_2338 pos = RoomCache.lastUsedPos();
        if (mc.field_1687 == null || pos == null) return false;
        altarPos = pos.method_10062();
        altarDim = mc.field_1687.method_27983();
        altarLabel = "Altar";
        return true;
    }

    /** Caches the altar's own slots (dropping the 36-slot player-inventory tail when present). */
    public static void cacheAltarBlock(List<class_1799> altarSlots) {
        if (altarPos == null) return;
        // Menus over 36 slots end with the player inventory, so that tail is dropped; shorter
        // lists are cached whole.
        RoomCache.put(altarPos, altarSlots.size() > 36 ? altarSlots.subList(0, altarSlots.size() - 36) : altarSlots);
    }

    // ---- "Linked altar <CODE>" barrel: viewer/buyer for another player's shop ----

    private static String shopCode = null;

    /**
     * If {@code title} is {@code "Linked altar <CODE>"} and the feature is enabled, returns the
     * code; otherwise null.
     */
    public static String linkedAltarCode(class_2561 title) {
        if (title == null || !DevKit.vaultEnabled()) return null;
        String t = title.getString().replaceAll("§.", "").trim();
        String lower = t.toLowerCase(java.util.Locale.ROOT);
        if (!lower.startsWith("linked altar")) return null;
        // The code is taken from the original text after the prefix length and upper-cased; it
        // must be 4 to 8 letters or digits.
        String code = t.substring("linked altar".length()).trim().toUpperCase(java.util.Locale.ROOT);
        return code.matches("[A-Z0-9]{4,8}") ? code : null;
    }

    /** Fetch the shop and open the viewer/buyer screen. */
    public static void openLinkedShop(String code) {
        class_310 mc = class_310.method_1551();
        ModConfig cfg = ModConfig.get();
        if (cfg.communityToken.isBlank()) { msg(mc, "§cConnect to the community to browse shops."); return; }
        shopCode = code;
        msg(mc, "§7Loading shop §f" + code + "§7...");
        // The reply arrives off the client thread, so screen and chat work is posted back with
        // execute.
        CommunityClient.fetchShop(cfg.communityEndpointUrl, cfg.communityToken, code, shop -> mc.execute(() -> {
            if (!shop.ok()) {
                msg(mc, "§c[shop] " + (shop.message().isBlank() ? "Could not load shop " + code : shop.message()));
                return;
            }
            String label = "§dShop §8· §f" + (shop.title().isBlank() ? "Runes" : shop.title())
                    + " §8by §7" + shop.owner();
            RuneLibraryScreen rl = new RuneLibraryScreen(null, shopToAggs(shop.runes()), label,
                    AltarFeature::refreshShop, null);
            rl.setShop(buildShopMode(shop));
            DevInspect.queueScreen(rl);
        }));
    }

    /** Re-fetch the open shop and refresh the viewer (e.g. after reserve / release). */
    private static void refreshShop() {
        class_310 mc = class_310.method_1551();
        ModConfig cfg = ModConfig.get();
        // Nothing to refresh until a shop has been opened.
        if (shopCode == null) return;
        CommunityClient.fetchShop(cfg.communityEndpointUrl, cfg.communityToken, shopCode,
                shop -> mc.execute(() -> {
                    if (!shop.ok()) return;
                    class_437 s = mc.field_1755;
                    if (s instanceof RuneLibraryScreen rl) {
                        rl.externalRefresh(shopToAggs(shop.runes()));
                        rl.setShop(buildShopMode(shop));
                    }
                }));
    }

    private static RuneLibraryScreen.ShopMode buildShopMode(CommunityClient.Shop shop) {
        RuneLibraryScreen.ShopMode sm = new RuneLibraryScreen.ShopMode(shop.code());
        sm.isOwner = shop.isOwner();
        for (CommunityClient.ShopRune r : shop.runes()) if (r.reservedByYou()) sm.reservedByYou.add(r.rid());
        sm.onReserve = AltarFeature::shopReserve;
        sm.onRelease = AltarFeature::shopRelease;
        return sm;
    }

    private static void shopReserve(String rid) {
        class_310 mc = class_310.method_1551();
        ModConfig cfg = ModConfig.get();
        if (shopCode == null) return;
        CommunityClient.reserveRune(cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                shopCode, rid, res -> mc.execute(() -> {
                    msg(mc, res.ok() ? "§a[shop] Reserved - it's held for you."
                            : "§c[shop] " + (res.message().isBlank() ? "Could not reserve that one." : res.message()));
                    refreshShop();
                }));
    }

    private static void shopRelease(String rid) {
        class_310 mc = class_310.method_1551();
        ModConfig cfg = ModConfig.get();
        if (shopCode == null) return;
        CommunityClient.unreserveRune(cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                shopCode, rid, res -> mc.execute(() -> { msg(mc, "§7[shop] Released."); refreshShop(); }));
    }

    /** Convert shop runes to the same Agg the read/publish path uses, so they render like vault runes. */
    private static List<RuneScan.Agg> shopToAggs(List<CommunityClient.ShopRune> runes) {
        List<RuneScan.Agg> out = new ArrayList<>();
        for (CommunityClient.ShopRune sr : runes) {
            List<RuneEntry.Stat> st = new ArrayList<>();
            for (CommunityClient.ShopStat s : sr.stats()) st.add(new RuneEntry.Stat(s.label(), s.value()));
            RuneEntry re = new RuneEntry(sr.name(), sr.rank(), sr.baseItemId(), sr.rarity(), st, sr.rid());
            out.add(new RuneScan.Agg(re, 1, iconFor(sr.baseItemId())));
        }
        return out;
    }

    private static class_1799 iconFor(String itemId) {
        try {
            class_2960 rl = class_2960.method_60654(itemId);
            // Unknown or malformed ids fall back to the empty stack, so the shop still lists the
            // rune.
            if (class_7923.field_41178.method_10250(rl)) {
                return new class_1799(class_7923.field_41178.method_63535(rl));
            }
        } catch (Exception ignored) { }
        return class_1799.field_8037;
    }

    // ---- library session (ONE click) --------------------------------------

    /** Open the Rune Library for the current altar room (reports what's missing if it isn't a vault). */
    public static void openAltar() {
        Result r = aggregate(true);
        RuneLibraryScreen rl = new RuneLibraryScreen(null, r.aggs(), r.label(),
                AltarFeature::requestScan, AltarFeature::publishShop);
        rl.setOnLocate(AltarFeature::locateRune);
        rl.setOnWithdraw(AltarFeature::requestWithdraw);
        rl.setOnDeposit(AltarFeature::requestDeposit);
        DevInspect.queueScreen(rl);
    }

    /** Locate cue: outline the container at {@link #locateFlashPos} until this time. */
    private static class_2338 locateFlashPos = null;
    private static long locateFlashUntil = 0L;

    /**
     * Find the room container (or the altar) holding {@code rid} from its readable contents, then
     * highlight that block so the vault shows where to reach.
     */
    public static void locateRune(String rid) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || altarPos == null) return;
        RoomScanner.Room room = RoomScanner.scan(mc.field_1687, altarPos);
        // Ordered set: room containers in scan order, then the altar once; the first container
        // holding the rune wins.
        Set<class_2338> conts = new LinkedHashSet<>(room.containers());
        conts.add(altarPos);
        for (class_2338 c : conts) {
            List<class_1799> items = readContainer(mc, c);
            if (items == null) continue;
            for (RuneScan.Agg a : RuneScan.scanStacks(items)) {
                if (a.rune().key().equals(rid)) {
                    msg(mc, "§b[vault] That rune is in the container at §f" + c.method_10263() + ", "
                            + c.method_10264() + ", " + c.method_10260());
                    locateFlashPos = c.method_10062();
                    // The cyan cue shows for 10 s.
                    locateFlashUntil = System.currentTimeMillis() + 10_000;
                    return;
                }
            }
        }
        msg(mc, "§e[vault] Couldn't pin it down - open that chest once so the vault can see its contents.");
    }

// ---- withdraw (pull a rune into your inventory, vanilla-style) ----------
/** The rune being fetched; null when no withdraw is in flight. */
private static String withdrawRid = null;
private static class_2338 withdrawPos = null;
private static int withdrawWait = 0;
/** Container id of the opened container. */
public static int withdrawContainerId = -1;
private static final boolean WD_DEBUG = false;

/** True while a withdraw is in flight. */
public static boolean withdrawing() { return withdrawRid != null; }

/** Find the room container holding {@code rid}, then face it and right-click it open. */
public static void requestWithdraw(String rid) {
    class_310 mc = class_310.method_1551();
    // Ignored while a withdraw is already in flight.
    if (mc.field_1687 == null || mc.field_1724 == null || altarPos == null || withdrawRid != null) return;
    RoomScanner.Room room = RoomScanner.scan(mc.field_1687, altarPos);
    Set<class_2338> conts = new LinkedHashSet<>(room.containers());
    conts.add(altarPos);
    class_2338 found = null;
    for (class_2338 c : conts) {
        List<class_1799> items = readContainer(mc, c);
        if (items == null) continue;
        for (RuneScan.Agg a : RuneScan.scanStacks(items)) {
            if (a.rune().key().equals(rid)) { found = c; break; }
        }
        if (found != null) break;
    }
    if (found == null) {
        msg(mc, "§e[vault] Couldn't find that rune - open its chest once so the vault can see it.");
        return;
    }
    wd(mc, "withdraw start: rune in chest at " + found.method_10263() + "," + found.method_10264() + ","
            + found.method_10260());
    withdrawRid = rid;
    withdrawPos = found.method_10062();
    withdrawWait = 0;
    withdrawContainerId = -1;
    class_2350 face = faceAndSend(mc, withdrawPos);
    class_3965 hit = new class_3965(class_243.method_24953(withdrawPos), face, withdrawPos, false);
    // The use-click is sent after faceAndSend so the server sees the new facing first.
    mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hit);
    mc.field_1724.method_6104(class_1268.field_5808);
    msg(mc, "§b[vault] Fetching the rune...");
}

/** Logs withdraw/deposit diagnostics. */
private static void wd(class_310 mc, String s) { BlockgamePlus.LOGGER.info("[bgplus][withdraw] {}", s); }

private static void resetWithdraw() {
    withdrawRid = null; withdrawPos = null; withdrawContainerId = -1; withdrawWait = 0;
}

/** Close the chest and return to the library (which rescans accurate contents). */
private static void finishWithdraw(class_310 mc) {
    // Closing the menu before reopening the library keeps the player from holding a container open
    // behind the screen.
    mc.field_1724.method_7346();
    resetWithdraw();
    openAltar();
}

/** Each tick: watch for the chest to open and extract the rune (bundle-aware). */
private static void withdrawStep(class_310 mc) {
    if (withdrawRid == null) return;
    if (mc.field_1724 == null || mc.field_1687 == null) { resetWithdraw(); return; }
    class_1703 menu = mc.field_1724.field_7512;
    // The player's own inventory menu is always present, so only a different menu counts as an
    // opened container.
    boolean open = menu != null && menu != mc.field_1724.field_7498;
    // Waits until the menu is open and its sync id has been recorded; 40 ticks (about 2 s at 20
    // ticks/s) without that gives up.
    if (!open || withdrawContainerId < 0) {
        if (++withdrawWait > 40) {
            wd(mc, "timeout - chest never opened (out of reach?)");
            msg(mc, "§e[vault] Couldn't open the chest (out of reach?).");
            resetWithdraw();
        }
        return;
    }
    // The open menu lists the container's slots first and the 36 player-inventory slots last, so
    // everything before the tail belongs to the container; clamped at 0 for menus shorter than 36.
    int containerSlots = Math.max(0, menu.field_7761.size() - 36);
    // 1) loose rune in the container
    for (int i = 0; i < containerSlots; i++) {
        class_1799 s = menu.field_7761.get(i).method_7677();
        if (!s.method_7960()) {
            Optional<RuneEntry> e = RuneParser.parse(s);
            if (e.isPresent() && e.get().key().equals(withdrawRid)) {
                wd(mc, "loose @ menu slot " + i + " (syncId " + withdrawContainerId + ") -> QUICK_MOVE");
                // QUICK_MOVE (shift-click) moves the whole stack from container slot i into the
                // player's inventory.
                mc.field_1761.method_2906(withdrawContainerId, i, 0, class_1713.field_7794, mc.field_1724);
                // Drops the rune from this container's cached snapshot so the library does not
                // show it before the next read.
                RoomCache.dropRune(withdrawPos, withdrawRid);
                msg(mc, "§a[vault] Withdrew the rune to your inventory.");
                finishWithdraw(mc);
                return;
            }
        }
    }
    // 2) rune inside a bundle in the container
    for (int i = 0; i < containerSlots; i++) {
        class_1799 s = menu.field_7761.get(i).method_7677();
        class_9276 bc = s.method_57824(class_9334.field_49650);
        if (bc == null) continue;
        List<class_1799> inner = bc.method_59707().toList();
        for (int k = 0; k < inner.size(); k++) {
            Optional<RuneEntry> ie = RuneParser.parse(inner.get(k));
            if (ie.isPresent() && ie.get().key().equals(withdrawRid)) {
                bundleExtract(mc, menu, i, k);
                return;
            }
        }
    }
    // opened but the rune's not here (cache was stale)
    if (++withdrawWait > 40) {
        wd(mc, "timeout - rune not in the opened chest");
        mc.field_1724.method_7346();
        msg(mc, "§e[vault] That rune isn't in the chest anymore.");
        resetWithdraw();
        openAltar();
    }
}

/**
 * Bundle -> inventory: select the rune in the bundle, right-click the bundle to pull it onto
 * the cursor, left-click an empty inventory slot to place it, then close.
 */
private static void bundleExtract(class_310 mc, class_1703 menu, int bundleSlot, int bundleIndex) {
    // Same split as the withdraw step: inventory slots start right after the container slots.
    int containerSlots = Math.max(0, menu.field_7761.size() - 36);
    int free = -1;
    // Only inventory slots are searched, so the extracted rune always lands in the player's bag,
    // never back in the container.
    for (int j = containerSlots; j < menu.field_7761.size(); j++) {
        if (menu.field_7761.get(j).method_7677().method_7960()) { free = j; break; }
    }
    // Without an empty inventory slot the rune would be left on the cursor, so the withdraw stops
    // before sending any clicks.
    if (free < 0) {
        wd(mc, "inventory full");
        mc.field_1724.method_7346();
        msg(mc, "§e[vault] Your inventory is full - make room and try again.");
        resetWithdraw();
        openAltar();
        return;
    }
    class_634 conn = mc.method_1562();
    if (conn == null) { resetWithdraw(); return; }
    wd(mc, "bundle @ menu slot " + bundleSlot + " idx " + bundleIndex
            + " -> free slot " + free + " (syncId " + withdrawContainerId + "): select, R-click bundle, L-click free");
    // An empty changed-slot map is sent with each click; the server works out the real result
    // itself.
    Int2ObjectOpenHashMap<class_1799> empty = new Int2ObjectOpenHashMap<>();
    // Order matters: the bundle entry must be selected first so the right-click on the bundle
    // pulls that entry onto the cursor, then the left-click on the free slot drops it there.
    conn.method_52787(new class_9837(bundleSlot, bundleIndex));
    // Button 1 is a right-click on the bundle slot.
    conn.method_52787(new class_2813(
            withdrawContainerId, -1, bundleSlot, 1, class_1713.field_7790, class_1799.field_8037, empty));
    // Button 0 is a left-click on the free inventory slot; all three packets go out in the same
    // tick without waiting for a reply.
    conn.method_52787(new class_2813(
            withdrawContainerId, -1, free, 0, class_1713.field_7790, class_1799.field_8037, empty));
    RoomCache.dropRune(withdrawPos, withdrawRid);
    msg(mc, "§a[vault] Withdrew the rune from a bundle to your inventory.");
    finishWithdraw(mc);
}


// ---- deposit (tuck inventory runes into the room's containers) ----
/** Containers still to deposit into (a fresh live scan taken at the moment of use). */
private static List<class_2338> depositQueue = null;
private static int depositIdx = 0;
private static int depositWait = 0;
private static boolean depositSent = false;
public static int depositContainerId = -1;

/** True while deposit-into-vault is running. */
public static boolean depositing() { return depositQueue != null; }

/** A rune to store - a loose rune stack, or a bundle holding at least one rune. */
private static boolean isDepositable(class_1799 s) {
    if (s == null || s.method_7960()) return false;
    if (RuneParser.isRune(s)) return true;               // loose rune (fast path)
    class_9276 bc = s.method_57824(class_9334.field_49650);
    if (bc == null) return false;
    for (class_1799 item : bc.method_59707().toList()) {
        if (RuneParser.isRune(item)) return true;        // a rune is nested in the bundle
    }
    return false;
}

/** True if the player's inventory holds ANY depositable rune (loose or inside a bundle). */
private static boolean inventoryHasDepositable(class_310 mc) {
    for (class_1799 s : mc.field_1724.method_31548().field_7547) {
        if (isDepositable(s)) return true;
    }
    return false;
}

/** Button entry point. Runs a fresh live scan and stores inventory runes (loose + bundle-nested) across it. */
public static void requestDeposit() {
    class_310 mc = class_310.method_1551();
    if (mc.field_1687 == null || mc.field_1724 == null || altarPos == null) return;
    // Only one of deposit, withdraw and scan may run at a time, since all three drive the same
    // open container and facing.
    if (depositing() || withdrawing() || scanning()) return;
    double d = altarDistance();
    // Deposits require standing within ON_ALTAR (3.5 blocks) of the altar centre; -1 means no
    // altar or another dimension.
    if (d < 0 || d > ON_ALTAR) { msg(mc, "§eStand on the altar to deposit into the vault."); return; }
    RoomScanner.Room room = RoomScanner.scan(mc.field_1687, altarPos);
    // The same sealed-room and signature check as the scan, so deposits only go into a formed
    // vault.
    if (!room.sealed() || !signatureOk(room)) { reportInvalid(mc, room); return; }
    if (!inventoryHasDepositable(mc)) {
        msg(mc, "§e[vault] No runes in your inventory to deposit.");
        return;
    }
    depositQueue = new ArrayList<>(room.containers());
    // The altar is always the last container tried unless the room scan already listed it.
    if (!depositQueue.contains(altarPos)) depositQueue.add(altarPos);
    depositIdx = 0;
    depositWait = 0;
    depositSent = false;
    depositContainerId = -1;
    msg(mc, "§7Depositing your runes into the vault...");
}

private static void resetDeposit() {
    depositQueue = null; depositIdx = 0; depositWait = 0; depositSent = false; depositContainerId = -1;
}

/** Close the open container and return to the library (rescans contents accurately). */
private static void finishDeposit(class_310 mc, String message) {
    mc.field_1724.method_7346();
    resetDeposit();
    if (message != null) msg(mc, message);
    openAltar();
}

/**
 * Each tick: QUICK_MOVE every depositable stack in the player's bag into the open container
 * (loose runes move as-is; bundles keep their contents), cache this container's contents,
 * then close and advance to the next one. When the inventory has no runes left (or every
 * container has been tried) we stop.
 */
private static void depositStep(class_310 mc) {
    if (depositQueue == null) return;
    if (mc.field_1724 == null || mc.field_1687 == null) { resetDeposit(); return; }
    class_1703 menu = mc.field_1724.field_7512;
    boolean open = menu != null && menu != mc.field_1724.field_7498;
    // Acts only once the opened menu's sync id has been recorded in depositContainerId.
    if (open && depositContainerId >= 0) {
        int containerSlots = Math.max(0, menu.field_7761.size() - 36);
        // QUICK_MOVE every depositable stack (loose rune OR a bundle holding one) in the bag UP.
        for (int j = containerSlots; j < menu.field_7761.size(); j++) {
            if (isDepositable(menu.field_7761.get(j).method_7677())) {
                mc.field_1761.method_2906(depositContainerId, j, 0,
                        class_1713.field_7794, mc.field_1724);
            }
        }
        // Persist this container's current contents as its cached snapshot.
        List<class_1799> cont = new ArrayList<>();
        // Stacks are copied so the cached snapshot does not change along with the live menu slots.
        for (int i = 0; i < containerSlots; i++) cont.add(menu.field_7761.get(i).method_7677().method_7972());
        RoomCache.put(depositQueue.get(depositIdx), cont);
        wd(mc, "deposited into chest at " + depositQueue.get(depositIdx).method_10263()
                + "," + depositQueue.get(depositIdx).method_10264() + "," + depositQueue.get(depositIdx).method_10260());
        mc.field_1724.method_7346();
        depositIdx++; depositContainerId = -1; depositSent = false; depositWait = 0;
        // Stops as soon as the bag has no runes left; otherwise moves on to the next container
        // until the queue runs out.
        if (!inventoryHasDepositable(mc)) {
            finishDeposit(mc, "§a[vault] Deposited your runes into the vault.");
        } else if (depositIdx >= depositQueue.size()) {
            finishDeposit(mc, "§e[vault] Vault is full - some runes are still in your inventory.");
        }
        return;
    }
    // No container open yet: open the next one in the queue.
    if (depositIdx >= depositQueue.size()) {
        finishDeposit(mc, "§e[vault] Vault is full - some runes are still in your inventory.");
        return;
    }
    // The click is sent once per container; after that the step only waits for the menu to open.
    if (!depositSent) {
        class_2338 c = depositQueue.get(depositIdx);
        class_2350 face = faceAndSend(mc, c);
        class_3965 hit = new class_3965(class_243.method_24953(c), face, c, false);
        mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hit);
        mc.field_1724.method_6104(class_1268.field_5808);
        depositSent = true;
        depositWait = 0;
    } else if (++depositWait > 30) {
        // open didn't land; skip this container
        depositIdx++; depositSent = false; depositWait = 0;
    }
}

// ---- community runeshop (publish/update) ----

    /**
     * Publish THIS altar's runes as my community shop (or update the existing snapshot). Uploads
     * the aggregated rune list + display stats and remembers the shop code for this altar.
     * Requires a community login.
     */
    public static void publishShop() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        ModConfig cfg = ModConfig.get();
        if (cfg.communityToken.isBlank()) {
            msg(mc, "§cConnect to the community first to run a shop.");
            return;
        }
        // READ-ONLY one-shot: aggregate the room snapshot. Never opens a chest.
        List<RuneScan.Agg> aggs = aggregate(false).aggs();
        if (aggs.isEmpty()) {
            msg(mc, "§eNo runes to publish - open the vault on a stocked altar first.");
            return;
        }
        int count = aggs.size();
        msg(mc, "§7Publishing §f" + count + "§7 runes to your shop...");
        CommunityClient.publishShop(cfg.communityEndpointUrl, cfg.communityToken,
                cfg.communityUsername, altarLabel, buildSnapshot(aggs), res -> mc.execute(() -> {
                    if (res.ok()) {
                        cfg.runeShopCode = res.code();
                        AutoConfig.getConfigHolder(ModConfig.class).save();
                        // The code is saved both in the global config and against this altar's
                        // dimension and position, which the library label uses for the shop badge.
                        AltarStore.put(altarDim, altarPos, res.code()); // remember FOR THIS altar
                        mc.field_1774.method_1455(res.code());
                        msg(mc, "§a[shop] Published §f" + count + "§a runes. Code §e" + res.code()
                                + "§a (copied to clipboard).");
                        msg(mc, "§7Name a barrel §f\"linked altar " + res.code()
                                + "\"§7 for customers to browse + reserve.");
                    } else msg(mc, "§c[shop] Publish failed: §f" + res.error());
                }));
    }

    /** Build the JSON stock snapshot for a publish/update. */
    private static JsonArray buildSnapshot(List<RuneScan.Agg> aggs) {
        JsonArray arr = new JsonArray();
        for (RuneScan.Agg a : aggs) {
            RuneEntry r = a.rune();
            JsonObject o = new JsonObject();
            o.addProperty("rid", r.key());
            o.addProperty("name", r.name());
            o.addProperty("rank", r.rank());
            o.addProperty("rarity", r.rarity());
            o.addProperty("baseItemId", r.baseItemId());
            JsonArray st = new JsonArray();
            for (RuneEntry.Stat s : r.stats()) {
                JsonObject so = new JsonObject();
                so.addProperty("label", s.label());
                so.addProperty("value", s.value());
                st.add(so);
            }
            o.add("stats", st);
            arr.add(o);
        }
        return arr;
    }

    /** Auto-republish the tracked shop snapshot after a refresh, so the shop stays fresh.
     *  No-op when no shop is tracked, not logged in, or nothing read. */
    private static void maybeAutoRepublish() {
        class_310 mc = class_310.method_1551();
        ModConfig cfg = ModConfig.get();
        // Needs both a tracked shop code and a login; an empty read never overwrites the published
        // stock.
        if (cfg.runeShopCode.isBlank() || cfg.communityToken.isBlank()) return;
        List<RuneScan.Agg> aggs = aggregate(false).aggs(); // READ-ONLY snapshot
        if (aggs.isEmpty()) return;
        CommunityClient.publishShop(cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                altarLabel, buildSnapshot(aggs), res -> mc.execute(() -> {
                    if (res.ok()) msg(mc, "§8[shop] Stock synced (" + aggs.size() + " runes).");
                }));
    }

    /** Live-update the open library screen to the current snapshot. */
    private static void pushFresh() {
        class_310 mc = class_310.method_1551();
        if (!(mc.field_1755 instanceof RuneLibraryScreen rl)) return;
        rl.externalRefresh(aggregate(false).aggs());
    }

    /** Max distance from the altar to use the vault. */
    public static final double ON_ALTAR = 3.5;

    // ---- manual room scanner ----

    /** The containers still to read, and progress through them. */
    private static List<class_2338> scanQueue = null;
    /** Read-cursor into the queue. */
    private static int scanIdx, scanCooldown, scanWait, scanRead;
    /** The container we last clicked, and whether its open is in flight. */
    private static class_2338 scanTarget = null;
    private static boolean scanWaiting = false;
    /** Synced container id of the OPEN room container. */
    public static int scanContainerId = -1;

    private static final boolean SCAN_DEBUG = false;
    /** Body rotation before the scan, restored after. */
    private static float scanOrigYaw, scanOrigPitch;

    /** True while a manual rescan is running. */
    public static boolean scanning() { return scanQueue != null; }
    /** True only while a scan container open is awaited. */
    public static boolean scanArmed() { return scanWaiting; }

    /**
     * Point the body + head at {@code b} and send the rotation to the server, so the following
     * click lands on the block aimed at. Returns the facing for the hit.
     */
    private static class_2350 faceAndSend(class_310 mc, class_2338 b) {
        // Aims from the player's eye position to the block centre; yaw uses Minecraft's
        // convention, where 0 faces +Z, hence the -90 on atan2(dz, dx).
        class_746 p = mc.field_1724;
        double dx = b.method_10263() + 0.5 - p.method_23317();
        double dy = b.method_10264() + 0.5 - p.method_23320();
        double dz = b.method_10260() + 0.5 - p.method_23321();
        double horiz = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        // Pitch is positive when looking down, so it is negated. Example: a block 1 block lower
        // and 1 block away horizontally gives pitch 45.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, horiz));
        p.method_36456(yaw);
        p.method_36457(pitch);
        // Sets the head yaw as well as the body, so the player model matches the new aim.
        p.method_5847(yaw);
        if (mc.method_1562() != null) {
            // The rotation is sent to the server before the following use-click so the server
            // checks the click against this facing.
            mc.method_1562().method_52787(new class_2828.class_2831(
                    yaw, pitch, p.method_24828(), p.field_5976));
        }
        // The hit face is the side nearest the player: the direction from the block toward the
        // player, chosen by the largest component.
        return class_2350.method_10142(-dx, -dy, -dz);
    }

    /**
     * Rescan the vault. Singleplayer reads the live server copy, so it just refreshes the screen;
     * online, every other room container is opened in turn so its contents get cached.
     */
    public static void requestScan() {
        class_310 mc = class_310.method_1551();
        if (scanning() || mc.field_1687 == null || mc.field_1724 == null || altarPos == null) return;
        double d = altarDistance();
        if (d < 0 || d > ON_ALTAR) { msg(mc, "§eStand on the altar to scan the whole room."); return; }

        RoomScanner.Room room = RoomScanner.scan(mc.field_1687, altarPos);
        if (!room.sealed() || !signatureOk(room)) { reportInvalid(mc, room); return; }

        // SP: containers are read straight from the integrated server, nothing to open.
        boolean singleplayer = mc.method_1576() != null;
        if (singleplayer) {
            // Singleplayer reads containers live, so a refresh is all a rescan needs.
            pushFresh();
            maybeAutoRepublish();
            msg(mc, "§aRefreshed the vault.");
            return;
        }

        scanQueue = new ArrayList<>();
        // The altar is left out of the queue because its contents are cached when it is opened
        // directly.
        for (class_2338 c : room.containers()) if (!c.equals(altarPos)) scanQueue.add(c);
        // Remember the facing for the final restore.
        scanOrigYaw = mc.field_1724.method_36454();
        scanOrigPitch = mc.field_1724.method_36455();
        scanIdx = 0; scanCooldown = 0; scanWait = 0; scanRead = 0; scanTarget = null; scanWaiting = false;
        scanContainerId = -1;
        // A room holding only the altar has nothing to open, so the scan ends at once instead of
        // running an empty queue.
        if (scanQueue.isEmpty()) { scanQueue = null; msg(mc, "§eNo other containers found in the room."); return; }
        msg(mc, "§7Scanning §f" + scanQueue.size() + "§7 containers (room found §f" + room.containers().size() + "§7)...");
    }

    /** A scanned container's contents: cache them and advance to the next container. */
    public static void onScanContent(List<class_1799> all) {
        if (scanTarget != null) {
            // Cache the container slots ONLY (drop the player-inventory tail).
            RoomCache.put(scanTarget, all.size() > 36 ? all.subList(0, all.size() - 36) : all);
            scanRead++;
        }
        scanContainerId = -1;
        scanWaiting = false;
        scanWait = 0;
        scanIdx++;
        // A short pause of 3 ticks before the next container is clicked.
        scanCooldown = 3;
    }

    /** Abort the scan and restore the facing. @param why shown in chat (null = silent). */
    private static void abortScan(class_310 mc, String why) {
        scanQueue = null; scanTarget = null; scanWaiting = false; scanContainerId = -1;
        restoreRotation(mc);
        if (why != null) msg(mc, "§7Vault scan stopped (" + why + ").");
    }

    /** Everything's read: report, restore the facing and refresh the screen. */
    private static void finishScan(class_310 mc) {
        msg(mc, "§aVault scan done - read §f" + scanRead + "§a/§f" + scanQueue.size() + "§a containers.");
        scanQueue = null; scanTarget = null; scanWaiting = false; scanContainerId = -1;
        restoreRotation(mc);
        pushFresh();
        maybeAutoRepublish(); // silent republish of the tracked shop
    }

    /** Snap the body/head back to where they were before the scan. */
    private static void restoreRotation(class_310 mc) {
        if (mc.field_1724 == null) return;
        mc.field_1724.method_36456(scanOrigYaw);
        mc.field_1724.method_36457(scanOrigPitch);
        mc.field_1724.method_5847(scanOrigYaw);
        // Announce the restored facing to the server as well.
        if (mc.method_1562() != null) {
            mc.method_1562().method_52787(new class_2828.class_2831(
                    scanOrigYaw, scanOrigPitch, mc.field_1724.method_24828(), mc.field_1724.field_5976));
        }
    }

    /** Walk the room: aim-click the next container, wait for it to open and be read, next. */
    private static void scanStep(class_310 mc) {
        if (scanQueue == null) return;
        // Closing the library, leaving the world or changing dimension cancels the scan.
        if (mc.field_1724 == null || mc.field_1687 == null || !(mc.field_1755 instanceof RuneLibraryScreen)
                || mc.field_1687.method_27983() != altarDim) { abortScan(mc, "cancelled"); return; }
        // A container the player opened themselves stops the scan.
        if (mc.field_1724.field_7512 != mc.field_1724.field_7498) {
            abortScan(mc, "you opened a container");
            return;
        }
        if (scanWaiting) {
            // After 20 ticks (about 1 s) with no content callback the container is skipped so one
            // unreachable block does not stall the scan.
            if (++scanWait > 20) { // open didn't register; skip this one
                scanContainerId = -1; scanWaiting = false; scanWait = 0; scanIdx++; scanCooldown = 2;
                pushFresh();
            }
            return;
        }
        // The cooldown spaces out clicks so each open has time to register before the next one is
        // sent.
        if (scanCooldown > 0) { scanCooldown--; return; }
        if (scanIdx >= scanQueue.size()) { finishScan(mc); return; }

        class_2338 target = scanQueue.get(scanIdx);
        scanTarget = target;
        // Armed before the click so the content callback can tell the opened menu belongs to the
        // scan.
        scanWaiting = true;
        scanWait = 0;
        scanContainerId = -1;
        // Face the block first, then click it.
        class_2350 face = faceAndSend(mc, target);
        class_3965 hit = new class_3965(class_243.method_24953(target), face, target, false);
        mc.field_1761.method_2896(mc.field_1724, class_1268.field_5808, hit);
        mc.field_1724.method_6104(class_1268.field_5808);
        // Counted down only after the wait ends, since the waiting branch returns first.
        scanCooldown = 4;
        // Grid refresh as you watch (skipped until the first chest is read).
        if (scanRead > 0) pushFresh();
    }

    private static String xyz(class_2338 p) {
        return p == null ? "?" : p.method_10263() + "," + p.method_10264() + "," + p.method_10260();
    }

    private static void msg(class_310 mc, String s) {
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(s), false);
    }

    /** Aggregated runes plus the screen label. */
    @Environment(EnvType.CLIENT)
    private record Result(List<RuneScan.Agg> aggs, String label) {}

    /** Gather + dedupe runes from every readable room container (and the altar). */
    private static Result aggregate(boolean announce) {
        class_310 mc = class_310.method_1551();
        List<class_1799> pool = new ArrayList<>();
        String label = altarLabel;
        if (mc.field_1687 != null && altarPos != null) {
            RoomScanner.Room room = RoomScanner.scan(mc.field_1687, altarPos);
            // Only a sealed room with the signature reads every container; otherwise only the
            // altar's own slots count.
            if (room.sealed() && signatureOk(room)) {
                Set<class_2338> conts = new LinkedHashSet<>(room.containers());
                // The set dedupes the altar when the room scan already lists it, so its items are
                // not counted twice.
                conts.add(altarPos); // the altar chest contributes its store as well
                int read = 0;
                for (class_2338 c : conts) {
                    List<class_1799> items = readContainer(mc, c);
                    if (items != null) { pool.addAll(items); read++; }
                }
                // Example: 3 of 5 containers with readable contents gives "3/5 read" plus the hint
                // to open the rest.
                label = "Rune Vault §8· §7" + read + "/" + conts.size() + " read"
                        + (read < conts.size() ? " §8(open the rest once)" : "");
                // Shop badge: if THIS altar is published, show its code.
                String myCode = AltarStore.codeFor(altarDim, altarPos);
                if (!myCode.isBlank()) label += " §8· §dshop " + myCode;
                // The formation chime plays only when asked, so read-only refreshes stay silent.
                if (announce) onFormed(mc);
            } else {
                // Not a valid vault yet: read ONLY the altar's own contents.
                List<class_1799> ab = readContainer(mc, altarPos);
                if (ab != null) pool.addAll(ab);
                label = altarLabel + (room.sealed() ? " §8(no signature)" : " §8(not sealed)");
                // Resetting this lets the formation message play again the next time the room
                // becomes valid.
                roomFormed = false;
                if (announce) reportInvalid(mc, room);
            }
        }
        return new Result(RuneScan.scanStacks(pool), label);
    }

    /** Vault signature: enough bookshelves plus an outline block. */
    private static boolean signatureOk(RoomScanner.Room room) {
        return room.bookshelves() >= REQUIRED_BOOKSHELVES && room.hasOutline();
    }

    /** Invalid-room banner: tell the player exactly what's missing, and flash the altar red. */
    private static void reportInvalid(class_310 mc, RoomScanner.Room room) {
        if (mc.field_1724 == null) return;
        String miss;
        if (!room.sealed()) {
            miss = "the room isn't sealed (a gap, or bigger than 9x9x7)";
        } else {
            List<String> m = new ArrayList<>();
            // Example: 1 bookshelf gives "2 more bookshelf(s)".
            if (room.bookshelves() < REQUIRED_BOOKSHELVES)
                m.add((REQUIRED_BOOKSHELVES - room.bookshelves()) + " more bookshelf(s)");
            if (!room.hasOutline())
                m.add("an outline block (polished blackstone bricks / chiseled stone bricks)");
            miss = String.join(", ", m);
        }
        mc.field_1724.method_7353(class_2561.method_43470("§cNo Rune Vault here yet - missing: §f" + miss), false);
        // Starts a 5 s window in which the tick draws the blinking red outline.
        flashUntil = System.currentTimeMillis() + 5_000;
    }

    /** Formation herald: flavour chat + chime on the invalid->formed transition. */
    private static void onFormed(class_310 mc) {
        // Fires only on the transition into the formed state; later calls do nothing until the
        // flag is reset.
        if (roomFormed) return;
        roomFormed = true;
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(class_2561.method_43470("§6§lThe Rune Vault hums to life."), false);
            mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_14703, 1.2f, 0.7f));
        }
    }

    /**
     * Contents of the container at {@code pos}: in singleplayer the integrated server's live copy,
     * otherwise (or if that read fails) the cached copy, which may be null.
     */
    private static List<class_1799> readContainer(class_310 mc, class_2338 pos) {
        // A running integrated server means singleplayer, where the server-side world can be read
        // directly.
        if (mc.method_1576() != null) {
            try {
                // Looks up the server world with the client world's dimension key, since the altar
                // sits in the player's current dimension.
                class_3218 sl = mc.method_1576().method_3847(mc.field_1687.method_27983());
                if (sl != null && sl.method_8321(pos) instanceof class_1263 c) {
                    List<class_1799> out = new ArrayList<>();
                    drain(c, out);
                    // A double-chest half only reflects ITSELF server-side - merge the partner half.
                    class_2680 st = sl.method_8320(pos);
                    // Only a chest whose type property is not single has a partner half to merge.
                    if (st.method_26204() instanceof class_2281
                            && st.method_28498(class_2281.field_10770)
                            && st.method_11654(class_2281.field_10770) != class_2745.field_12569) {
                        // The partner lies in the direction the chest state points toward its
                        // connected half.
                        class_2338 partner = pos.method_10093(class_2281.method_9758(st));
                        if (sl.method_8321(partner) instanceof class_1263 pc) drain(pc, out);
                    }
                    return out;
                }
            } catch (Throwable ignored) {}
            // No readable container server-side: fall back to the cache.
            return RoomCache.get(pos);
        }
        // Live server: serve the cache.
        return RoomCache.get(pos);
    }

    private static void drain(class_1263 c, List<class_1799> out) {
        for (int i = 0; i < c.method_5439(); i++) {
            class_1799 s = c.method_5438(i);
            // Empty slots are skipped and stacks are copied, so the list holds only real items.
            if (!s.method_7960()) out.add(s.method_7972());
        }
    }

    // ---- tick: scan/withdraw/deposit steps + particles --------------------

    /**
     * Per-tick work: advances the scan, withdraw and deposit steps, then (within 24 blocks of the
     * altar) shows ambient particles while the vault is formed, a blinking red outline after an
     * invalid-room report, and a cyan outline on a located container.
     */
    public static void clientTick(class_310 mc) {
        // The three steps run before the distance checks, so scans, withdraws and deposits keep
        // progressing even far from the altar.
        scanStep(mc);   // manual room scanner
        withdrawStep(mc); // withdraw a rune (open chest -> extract -> close)
        depositStep(mc); // deposit inventory runes into room containers (open -> move -> close)
        if (altarPos == null || mc.field_1687 == null || mc.field_1724 == null) return;
        if (mc.field_1687.method_27983() != altarDim) return;
        double cx = altarPos.method_10263() + 0.5, cy = altarPos.method_10264() + 0.5, cz = altarPos.method_10260() + 0.5;
        // Compares squared distance with 24 squared to avoid a square root; particles only render
        // within 24 blocks.
        if (mc.field_1724.method_19538().method_1028(cx, cy, cz) > 24.0 * 24.0) return;
        long now = System.currentTimeMillis();

        // Refresh the formed state from a room scan at most once a second.
        if (now - lastVisualScan > 1000) {
            lastVisualScan = now;
            RoomScanner.Room room = RoomScanner.scan(mc.field_1687, altarPos);
            formedVisual = room.sealed() && signatureOk(room);
        }

        class_5819 rnd = mc.field_1687.field_9229;
        // Ambient particles drifting toward the altar while the vault is formed.
        if (formedVisual) {
            for (int i = 0; i < 3; i++) {
                double a = rnd.method_43058() * Math.PI * 2;
                // Spawns at a radius of 0.8 to 1.5 blocks, at up to 1 block above the centre, with
                // velocity pointing back toward the centre.
                double r = 0.8 + rnd.method_43058() * 0.7;
                double h = rnd.method_43058();
                double px = cx + Math.cos(a) * r, pz = cz + Math.sin(a) * r, py = cy + h;
                mc.field_1687.method_8406(class_2398.field_11214, px, py, pz,
                        (cx - px) * 0.4, (cy - py) * 0.2, (cz - pz) * 0.4);
            }
        }

        // Invalid-room red outline: blink dust along the block's edges within the 5 s window.
        if (now < flashUntil && (now / 350) % 2 == 0) {
            class_2390 red = new class_2390(0xFF3030, 1.3f);
            double x0 = altarPos.method_10263(), y0 = altarPos.method_10264(), z0 = altarPos.method_10260();
            for (int i = 0; i < 16; i++) {
                double t = rnd.method_43058();
                int axis = rnd.method_43048(3), a = rnd.method_43048(2), b = rnd.method_43048(2);
                // One coordinate runs along t in [0,1) and the other two are 0 or 1, which places
                // each particle on one of the block's 12 edges.
                double px = axis == 0 ? t : a, py = axis == 1 ? t : (axis == 0 ? a : b), pz = axis == 2 ? t : b;
                mc.field_1687.method_8406(red, x0 + px, y0 + py, z0 + pz, 0, 0, 0);
            }
        }

        // Locate cue: cyan block-outline sparkle on the container that holds the requested rune.
        if (now < locateFlashUntil && locateFlashPos != null) {
            class_2390 cyan = new class_2390(0x33E0FF, 1.4f);
            double x0 = locateFlashPos.method_10263(), y0 = locateFlashPos.method_10264(), z0 = locateFlashPos.method_10260();
            for (int i = 0; i < 12; i++) {
                double t = rnd.method_43058();
                int axis = rnd.method_43048(3), a = rnd.method_43048(2), b = rnd.method_43048(2);
                // Same edge placement as the red outline, with 12 particles per tick.
                double px = axis == 0 ? t : a, py = axis == 1 ? t : (axis == 0 ? a : b), pz = axis == 2 ? t : b;
                mc.field_1687.method_8406(cyan, x0 + px, y0 + py, z0 + pz, 0, 0, 0);
            }
        }
    }
}
