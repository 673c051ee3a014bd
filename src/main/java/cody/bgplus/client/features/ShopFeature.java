package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SilentReadCloser;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.ShopScreen;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.BGIField;
import dev.bnjc.bglib.BGIParseResult;
import dev.bnjc.bglib.BGIParser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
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

/**
 * Intercepts shop menus, parses each item's lore ("Requires <n> Coin") and
 * shows the items in the custom {@link ShopScreen}.
 */
@Environment(EnvType.CLIENT)
public final class ShopFeature {

    /**
     * All state is static, so the class is never instantiated.
     */
    private ShopFeature() {
    }

    // Shop titles end with a "(page/pages)" suffix.
    private static final java.util.regex.Pattern SHOP_TITLE =
            java.util.regex.Pattern.compile(".*\\(\\d+/\\d+\\)\\s*$");
    // Rare guild/reference GUIs that share the "(n/m)" pagination but are not
    // craft shops.
    private static final java.util.regex.Pattern NON_SHOP_TITLE =
            java.util.regex.Pattern.compile("(?i).*\\b(compendium|collection|bestiary)\\b.*");
    private static final java.util.regex.Pattern COIN =
            java.util.regex.Pattern.compile("Requires ([\\d,.]+) Coin");

    /**
     * -1 means no shop container is being tracked.
     */
    private static int containerId = -1;
    private static String title = "";

    private static final java.util.List<ShopEntry> entries = new java.util.ArrayList<>();

    public static java.util.List<ShopEntry> entries() {
        return entries;
    }

    public static String title() {
        return title;
    }

    /** Number of crafts left for the item at {@link #queueSlot}. */
    private static int queueSlot = -1;
    private static int queueRemaining = 0;
    private static boolean awaitReopen = false;
    private static long craftDeadline = 0;
    private static int craftRetries = 0;

    public static boolean crafting() {
        return queueRemaining > 0 || awaitReopen;
    }

    public static int queued() {
        return queueRemaining;
    }

    // Re-scan-all state: preview each item (read the recipe, which has the real
    // itemId), back out, click the next.
    private static final java.util.ArrayDeque<Integer> scanQueue = new java.util.ArrayDeque<>();
    private static final java.util.List<String[]> scanResults = new java.util.ArrayList<>();
    private static int previewId = -1;
    private static boolean scanAwaitPreview = false;
    private static boolean scanAwaitShop = false;
    private static int scanTotal = 0;
    private static long scanDeadline = 0;
    private static String scanTitle = "";

    public static boolean scanning() {
        return scanning;
    }

    public static int scanTotal() {
        return scanTotal;
    }

    public static int scanDone() {
        // Counts the preview still in flight as not done. For example, 10 items with 7 still
        // queued and one awaiting its preview gives 10 - 7 - 1 = 2. It is clamped at 0 so it never
        // goes negative.
        return Math.max(0, scanTotal - scanQueue.size() - (scanAwaitPreview ? 1 : 0));
    }

    /** Your coins in this shop = live balance minus what you've spent here. */
    public static float coins() {
        float bal = CoinHudFeature.currentBalance();
        // A negative balance means it is unknown, so -1 is passed on. Otherwise the running spend
        // is subtracted and the result floored at zero: a balance of 100 with 30 spent shows 70.
        return bal < 0 ? -1f : Math.max(0f, bal - spentSinceOpen);
    }

    /** Coins spent in this shop since it was opened. */
    private static float spentSinceOpen = 0f;
    private static String lastBalRaw = "";

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Watchdogs for a craft reopen or scan step that never arrived.
            if (awaitReopen && System.currentTimeMillis() > craftDeadline) {
                onReopenLost();
            }
            if (scanning && System.currentTimeMillis() > scanDeadline) {
                finishScan(); // a scan step timed out
            }
        });
    }

    /** @return true if this is a shop we handled (and swallowed). */
    public static boolean onOpenScreen(class_3944 packet) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null)
            return false;
        ModConfig cfg = ModConfig.get();
        if (!cfg.customMenusEnabled || !cfg.shopScreenEnabled)
            return false;
        if (!ServerGuard.isAllowed())
            return false;
        if (packet.method_17593() != class_3917.field_17327)
            return false;

        String t = packet.method_17594().getString();
        if (!SHOP_TITLE.matcher(t).matches())
            return false;
        if (NON_SHOP_TITLE.matcher(t).matches())
            return false;

        // Same shop reopening mid-craft or mid-scan? Keep the balance, entries
        // and the running queue — don't reset anything.
        boolean sameShopReopen = (queueRemaining > 0 || awaitReopen || scanning)
                && t.equals(title);

        containerId = packet.method_17592();
        title = t;
        if (!sameShopReopen) {
            entries.clear();
            categories.clear();
            // Resetting the queue here stops clicks meant for one shop's slot from landing in a
            // different shop.
            stopQueue();
            spentSinceOpen = 0f;
            // Snapshot of the balance string, so a later change can be recognised as a fresh
            // server value.
            lastBalRaw = CoinHudFeature.balanceRaw();
        }

        // Track the container client-side without opening the vanilla screen.
        mc.field_1724.field_7512 = class_1707.method_19251(containerId, mc.field_1724.method_31548());
        if (!(mc.field_1755 instanceof ShopScreen)) {
            mc.method_1507(new ShopScreen());
        }
        return true;
    }

    /** @return true if this contents packet belongs to the shop; we parse it. */
    public static boolean onContent(class_2649 packet) {
        // A containerId of -1 means no shop is open, so every contents packet is ignored then.
        if (containerId < 0 || packet.method_11440() != containerId)
            return false;
        parse(packet.method_11441());
        // A changed balance string means the server sent a fresh value.
        String raw = CoinHudFeature.balanceRaw();
        // The local spend is only an estimate until the server sends a new balance. Once the
        // string differs, the server value already includes the spend, so the delta restarts at
        // zero.
        if (!raw.equals(lastBalRaw)) {
            lastBalRaw = raw;
            spentSinceOpen = 0f; // fresh value from the server, reset our running delta
        }
        // The shop reopened after a craft: send the next one.
        if (awaitReopen) {
            awaitReopen = false;
            craftRetries = 0;
            doNextCraft();
        }
        // Resumes the scan only after backing out of a preview. Ordinary content refreshes with
        // scanAwaitShop false do not advance it.
        if (scanning && scanAwaitShop) { // re-opened after backing out of a preview
            scanAwaitShop = false;
            previewNext();
        }
        class_310 mc = class_310.method_1551();
        if (mc.field_1755 instanceof ShopScreen s)
            s.onDataChanged();
        return true;
    }

    /** Drop state when the screen closes. */
    public static void onScreenClosed() {
        if (scanning)
            finishScan(); // save whatever scanned before the user closed the shop
        stopQueue();
        // Close the server-side menu without opening any UI.
        if (containerId >= 0)
            SilentReadCloser.requestClose(containerId);
        containerId = -1;
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null)
            mc.field_1724.field_7512 = mc.field_1724.field_7498;
        CoinHudFeature.requestBalance();
    }

    /** One item of the shop. */
    public record ShopEntry(int slot, class_1799 stack, String name, double coin, boolean affordable,
            boolean coinAffordable) {
    }

    /** A section header plus its members. */
    public record Category(String label, java.util.List<ShopEntry> items) {
    }

    private static final java.util.List<Category> categories = new java.util.ArrayList<>();

    public static java.util.List<Category> categories() {
        return categories;
    }

    // --- crafting -----------------------------------------------------------

    /** Craft {@code count} of the item at {@code slot}, one paced click at a time. */
    public static void craftMany(int slot, int count) {
        if (containerId < 0 || count <= 0)
            return;
        queueSlot = slot;
        queueRemaining = count;
        doNextCraft();
    }

    private static void doNextCraft() {
        if (queueSlot < 0 || queueRemaining <= 0) {
            stopQueue();
            return;
        }
        ShopEntry e = entryAt(queueSlot);
        if (e == null || !e.affordable()) {
            stopQueue();
            return;
        }
        // Track the listed cost locally so coins() shows the remaining balance
        // mid-queue.
        if (e.coin() > 0)
            spentSinceOpen += (float) e.coin();
        // The count is decremented before the click, so queueRemaining counts clicks not yet sent.
        // crafting() stays true through the last one via awaitReopen.
        queueRemaining--;
        awaitReopen = true;
        // The tick watchdog calls onReopenLost if the shop has not reopened within 4 seconds.
        craftDeadline = System.currentTimeMillis() + 4000;
        click(queueSlot, 0);
    }

    /** Shop-specific: clicks in the OPEN shop. */
    public static void click(int slot, int button) {
        clickContainer(containerId, slot, button);
    }

    /** Sends a pickup click to the given container. */
    private static void clickContainer(int id, int slot, int button) {
        class_310 mc = class_310.method_1551();
        if (id < 0 || mc.field_1724 == null || mc.field_1761 == null)
            return;
        mc.field_1761.method_2906(id, slot, button, class_1713.field_7790, mc.field_1724);
    }

    // --- re-scan every item (names/lore + real ids via recipe preview) -----

    private static boolean scanning = false;

    /** Preview each shop item in turn, record it from the read-only recipe view. */
    public static void startScan() {
        if (containerId < 0 || scanning || entries.isEmpty())
            return;
        scanQueue.clear();
        scanResults.clear();
        for (ShopEntry e : entries)
            scanQueue.add(e.slot());
        scanTotal = scanQueue.size();
        scanTitle = baseTitle();
        scanning = true;
        previewNext();
    }

    private static void previewNext() {
        if (scanQueue.isEmpty()) {
            finishScan();
            return;
        }
        int slot = scanQueue.poll();
        scanAwaitPreview = true;
        scanDeadline = System.currentTimeMillis() + 6000;
        // Button 1 opens the read-only recipe preview instead of crafting.
        clickContainer(containerId, slot, 1); // read-only recipe preview
    }

    /** Our preview menu opened — remember it and capture its output. */
    public static boolean onPreviewOpen(class_3944 packet) {
        if (!scanning)
            return false;
        // Only the preview menu is taken over. Any other menu opened during a scan is left alone.
        if (!"Recipe Preview".equals(packet.method_17594().getString()))
            return false;
        previewId = packet.method_17592();
        // Swallow so the UI doesn't flash; we'll back out immediately anyway.
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null)
            mc.field_1724.field_7512 = class_1707.method_19250(previewId, mc.field_1724.method_31548());
        return true;
    }

    /** Preview contents arrived — read the output, back out, move on. */
    public static boolean onPreviewContent(class_2649 p) {
        // A second contents packet for the same preview is swallowed without being recorded twice,
        // because scanAwaitPreview is already false by then.
        if (!scanning || p.method_11440() != previewId)
            return false;
        if (scanAwaitPreview) {
            scanAwaitPreview = false;
            recordPreview(p.method_11441());
            scanAwaitShop = true; // the back-click reopens the shop; continue after it
            // Each step gets a fresh 6 s deadline. If the shop never reopens, the watchdog ends
            // the scan with what it has.
            scanDeadline = System.currentTimeMillis() + 6000;
            // Slot 10 of the preview is clicked as the back button. This is what reopens the shop.
            clickContainer(previewId, 10, 0); // Back
        }
        return true;
    }

    private static void recordPreview(java.util.List<class_1799> items) {
        // Slot 16 is read first. If it is empty or a glass pane, the first real item in slots
        // 11–25 is used instead. If nothing is found, the entry is recorded as "(empty)" with no
        // lore.
        class_1799 out = items.size() > 16 ? items.get(16) : class_1799.field_8037;
        if (out.method_7960() || isDecorative(out))
            for (int s = 11; s <= 25 && s < items.size(); s++) // fallback scan
                if (!items.get(s).method_7960() && !isDecorative(items.get(s))) {
                    out = items.get(s);
                    break;
                }
        String name = out.method_7960() ? "(empty)" : out.method_7964().getString().replaceAll("§.", "");
        StringBuilder lore = new StringBuilder();
        class_9290 l = out.method_7960() ? null : out.method_57824(class_9334.field_49632);
        if (l != null)
            for (class_2561 c : l.comp_2400())
                lore.append(c.getString().replaceAll("§.", "")).append("\n");
        String id = "";
        try {
            // Any failure in this parse, including an unchecked one, leaves the id as "". The
            // entry is still recorded.
            BGIParseResult<BGIData> r = BGIParser.parse(out);
            if (r instanceof BGIParseResult.BGIParseSuccess<BGIData> s)
                id = s.getValue().getString(BGIField.ITEM_ID).orElse("");
        } catch (Throwable ignored) {
        }
        scanResults.add(new String[] { id, name, lore.toString().trim() });
    }

    private static void finishScan() {
        scanning = false;
        scanAwaitShop = false;
        scanAwaitPreview = false;
        previewId = -1;
        writeScanFile();
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null)
            mc.field_1724.method_7353(class_2561.method_43470("§a[Blockgame+] Scanned "
                    + scanResults.size() + " recipes -> bgplus/shop-scan/" + safeFile(scanTitle) + ".json"), false);
    }

    private static void writeScanFile() {
        try {
            java.nio.file.Path dir = net.fabricmc.loader.api.FabricLoader.getInstance()
                    .getGameDir().resolve("bgplus/shop-scan");
            java.nio.file.Files.createDirectories(dir);
            com.google.gson.JsonObject root = new com.google.gson.JsonObject();
            root.addProperty("shop", scanTitle);
            root.addProperty("scannedAt", java.time.Instant.now().toString());
            com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
            for (String[] r : scanResults) {
                com.google.gson.JsonObject o = new com.google.gson.JsonObject();
                o.addProperty("itemId", r[0]);
                o.addProperty("name", r[1]);
                o.addProperty("lore", r[2]);
                arr.add(o);
            }
            root.add("items", arr);
            java.nio.file.Files.writeString(dir.resolve(safeFile(scanTitle) + ".json"),
                    new com.google.gson.GsonBuilder().setPrettyPrinting().create().toJson(root));
        } catch (Exception ignored) {
        }
    }

    private static String safeFile(String s) {
        // Runs of unsafe characters become "_", and leading or trailing "_" are trimmed. For
        // example, "Iron & Gold" becomes "Iron_Gold". A null or blank result becomes "shop".
        String out = (s == null ? "shop" : s).replaceAll("[^a-zA-Z0-9._-]+", "_")
                .replaceAll("^_+|_+$", "");
        return out.isBlank() ? "shop" : out;
    }

    private static void stopQueue() {
        queueSlot = -1;
        queueRemaining = 0;
        awaitReopen = false;
        craftRetries = 0;
    }

    /** No reopen arrived before the deadline: retry a few times, else give up. */
    private static void onReopenLost() {
        awaitReopen = false;
        ShopEntry e = entryAt(queueSlot);
        // Up to 5 retries per step. The counter resets whenever a reopen does arrive, so the limit
        // applies to consecutive losses only.
        if (queueRemaining > 0 && containerId >= 0 && e != null && e.affordable() && craftRetries < 5) {
            craftRetries++;
            doNextCraft();
        } else {
            stopQueue();
        }
    }

    private static ShopEntry entryAt(int slot) {
        for (ShopEntry e : entries)
            if (e.slot() == slot)
                return e;
        return null;
    }

    private static void parse(java.util.List<class_1799> items) {
        // Entries are rebuilt from every contents packet, so an entry's flags always reflect the
        // latest lore.
        entries.clear();
        // Only the first six rows of nine slots (54) are read. Slots past the shop grid are
        // ignored.
        int limit = Math.min(items.size(), 9 * 6);
        for (int slot = 0; slot < limit; slot++) {
            class_1799 st = items.get(slot);
            if (st.method_7960() || isDecorative(st))
                continue;
            entries.add(new ShopEntry(
                    slot,
                    st,
                    st.method_7964().getString(),
                    parseCoin(st),
                    !loreHas(st, "✖"),   // no unmet requirement anywhere in the lore
                    coinAffordable(st)   // can the coin line be met at this price
            ));
        }
        buildCategories();
    }

    /** UI lens: tiers or type. {@code true} = group by type. Default tiers. */
    private static boolean groupByType = false;

    public static boolean groupByType() {
        return groupByType;
    }

    public static void setGroupByType(boolean v) {
        groupByType = v;
        // Sections are rebuilt immediately so the screen reflects the new lens.
        buildCategories();
    }

    /** Headline for the active view. */
    public static String viewLabel() {
        return groupByType ? ShopCategories.typeLabel(baseTitle())
                : ShopCategories.tierLabel(baseTitle());
    }

    private static String baseTitle() {
        // Strips the pagination suffix, so "Forge (2/3)" becomes "Forge". Pages of the same shop
        // therefore share labels and one scan file.
        return title.replaceAll("\\s*\\(\\d+/\\d+\\)\\s*$", "").trim();
    }

    /** True when any item carries a tier numeral or the shop has a type rail. */
    public static boolean hasTiers() {
        for (ShopEntry e : entries)
            if (tierSuffix(e.name()) != null)
                return true;
        return ShopCategories.hasTypeRail(baseTitle());
    }

    private static final java.util.regex.Pattern ROMAN =
            java.util.regex.Pattern.compile("^(I{1,3}|IV|VI{0,3}|IX|X)$");

    /** "Pickaxe I" -> "I"; otherwise null (not a tier). */
    private static String tierSuffix(String name) {
        String[] p = name.replaceAll("§.", "").trim().split("\\s+");
        return p.length > 0 && ROMAN.matcher(p[p.length - 1]).matches()
                ? p[p.length - 1] : null;
    }

    /** "Pickaxe I" -> "Pickaxe"; plain names are their own type. */
    private static String typeKey(String name) {
        String s = name.replaceAll("§.", "").trim();
        String suf = tierSuffix(name);
        if (suf != null)
            s = s.substring(0, s.length() - suf.length()).trim();
        // A name made only of a numeral, such as "IV", would otherwise become empty, so it is kept
        // as its own key.
        return s.isEmpty() ? name.replaceAll("§.", "").trim() : s;
    }

    private static void buildCategories() {
        categories.clear();
        // Type lens: one section per item type, only when tiers are meaningful.
        if (groupByType && hasTiers()) {
            buildByType();
            return;
        }
        // Hand-made grouping for this shop, if any.
        java.util.List<Category> override =
                ShopCategories.apply(baseTitle(), entries);
        if (override != null) {
            categories.addAll(override);
            return;
        }
        // No hand-made grouping: keep the shop's own rows and label each by what
        // is actually in it (tier > armor piece > trailing word > essence > equipment > Row N).
        java.util.Map<Integer, java.util.List<ShopEntry>> byRow = new java.util.LinkedHashMap<>();
        for (ShopEntry e : entries)
            byRow.computeIfAbsent(e.slot() / 9, k -> new java.util.ArrayList<>()).add(e);
        for (var row : byRow.entrySet())
            categories.add(new Category(rowLabel(row.getValue(), row.getKey()), row.getValue()));
    }

    private static void buildByType() {
        java.util.List<Category> override =
                ShopCategories.applyType(baseTitle(), entries);
        if (override != null) {
            categories.addAll(override);
            return;
        }
        java.util.Map<String, java.util.List<ShopEntry>> byType = new java.util.LinkedHashMap<>();
        for (ShopEntry e : entries)
            byType.computeIfAbsent(typeKey(e.name()), k -> new java.util.ArrayList<>()).add(e);
        for (var t : byType.entrySet())
            categories.add(new Category(t.getKey(), t.getValue()));
    }

    /** Best name for a row: tier if its items carry one, else what dominates it. */
    private static String rowLabel(java.util.List<ShopEntry> rowItems, int row) {
        String tier = tierLabel(rowItems);
        if (tier != null) return tier;
        // A row of the same armor piece is named after it ("Boots"), even when
        // the items carry their own material words. Checked before the word tally.
        String slot = armorSlot(rowItems);
        if (slot != null) return slot;
        // Items sharing a last word ("Banana", "Apple") name the row by it.
        String word = commonTrailingWord(rowItems);
        if (word != null) return pluralize(word);
        String ess = dominantEssence(rowItems);
        if (ess != null) return ess;
        String kind = equipmentKind(rowItems);
        if (kind != null) return kind;
        return "Row " + (row + 1);
    }

    /** "Tier X" when most named items end in the same roman numeral, else null. */
    private static String tierLabel(java.util.List<ShopEntry> items) {
        java.util.Map<String, Integer> tally = new java.util.LinkedHashMap<>();
        int n = 0;
        for (ShopEntry e : items) {
            String nm = e.name().replaceAll("§.", "").trim();
            if (nm.isEmpty()) continue;
            n++;
            String[] parts = nm.split("\\s+");
            String last = parts[parts.length - 1];
            if (ROMAN.matcher(last).matches()) tally.merge(last, 1, Integer::sum);
        }
        String best = null; int bestN = 0;
        for (var t : tally.entrySet())
            if (t.getValue() > bestN) { bestN = t.getValue(); best = t.getKey(); }
        // Needs a strict majority of the named items. 3 of 5 gives a tier label; 2 of 4 does not.
        return (best != null && bestN * 2 > n) ? "Tier " + best : null;
    }

    /** The armor piece the majority share — else null. */
    private static String armorSlot(java.util.List<ShopEntry> items) {
        int n = 0, hel = 0, che = 0, leg = 0, boo = 0;
        for (ShopEntry e : items) {
            String p = net.minecraft.class_7923.field_41178.method_10221(e.stack().method_7909()).method_12832();
            n++;
            if (p.endsWith("helmet")) hel++;
            else if (p.endsWith("chestplate")) che++;
            else if (p.endsWith("leggings")) leg++;
            else if (p.endsWith("boots")) boo++;
        }
        if (n == 0) return null;
        if (hel * 2 > n) return "Helmets";
        if (che * 2 > n) return "Chestplates";
        if (leg * 2 > n) return "Leggings";
        if (boo * 2 > n) return "Boots";
        return null;
    }

    /** A trailing word the majority of items share ("Ripe Banana" -> "Banana"). */
    private static String commonTrailingWord(java.util.List<ShopEntry> items) {
        java.util.Map<String, Integer> tally = new java.util.LinkedHashMap<>();
        java.util.Map<String, String> disp = new java.util.LinkedHashMap<>();
        int n = 0;
        for (ShopEntry e : items) {
            String nm = e.name().replaceAll("§.", "").trim();
            if (nm.isEmpty()) continue;
            String[] parts = nm.split("\\s+");
            String last = parts[parts.length - 1].replaceAll("[^A-Za-z]", "");
            // Trailing words shorter than 3 letters after stripping are skipped. They also do not
            // count toward the majority base n.
            if (last.length() < 3) continue;
            String key = last.toLowerCase(java.util.Locale.ROOT);
            tally.merge(key, 1, Integer::sum);
            disp.putIfAbsent(key, last);
            n++;
        }
        String best = null; int bestN = 0;
        for (var t : tally.entrySet())
            if (t.getValue() > bestN) { bestN = t.getValue(); best = t.getKey(); }
        // The label keeps the spelling of the first item that used the word.
        return (best != null && bestN * 2 > n) ? disp.get(best) : null;
    }

    private static String pluralize(String w) {
        String lw = w.toLowerCase(java.util.Locale.ROOT);
        if (lw.endsWith("s") || lw.endsWith("x") || lw.endsWith("z")
                || lw.endsWith("ch") || lw.endsWith("sh")) return w + "es";
        if (lw.endsWith("y") && w.length() > 1) return w.substring(0, w.length() - 1) + "ies";
        return w + "s";
    }

    /** The "<word> Essence" named most often across a row's lore, unless tied. */
    private static String dominantEssence(java.util.List<ShopEntry> rowItems) {
        java.util.regex.Pattern ESS = java.util.regex.Pattern.compile("(\\p{L}+)\\s+Essence");
        java.util.Map<String, Integer> tally = new java.util.LinkedHashMap<>();
        for (ShopEntry e : rowItems) {
            var lore = e.stack().method_57824(net.minecraft.class_9334.field_49632);
            if (lore == null) continue;
            for (var line : lore.comp_2400()) {
                var m = ESS.matcher(line.getString().replaceAll("§.", ""));
                while (m.find()) tally.merge(m.group(1), 1, Integer::sum);
            }
        }
        String best = null; int bestN = 0; boolean tie = false;
        for (var t : tally.entrySet()) {
            // A new maximum clears any earlier tie, so only a tie at the top count returns null.
            if (t.getValue() > bestN) { bestN = t.getValue(); best = t.getKey(); tie = false; }
            else if (t.getValue() == bestN) tie = true;
        }
        return (best != null && !tie) ? best : null;
    }

    /** "Armor"/"Tools" when most of the row shares the kind. */
    private static String equipmentKind(java.util.List<ShopEntry> items) {
        int armor = 0, tools = 0, n = 0;
        for (ShopEntry e : items) {
            String p = net.minecraft.class_7923.field_41178.method_10221(e.stack().method_7909()).method_12832();
            n++;
            if (p.endsWith("helmet") || p.endsWith("chestplate") || p.endsWith("leggings") || p.endsWith("boots")) armor++;
            else if (p.endsWith("pickaxe") || p.endsWith("axe") || p.endsWith("shovel")
                    || p.endsWith("hoe") || p.endsWith("sword") || p.endsWith("fishing_rod")) tools++;
        }
        if (n == 0) return null;
        if (armor * 2 > n) return "Armor";
        if (tools * 2 > n) return "Tools";
        return null;
    }

    private static boolean isDecorative(class_1799 st) {
        String path = net.minecraft.class_7923.field_41178.method_10221(st.method_7909()).method_12832();
        return path.endsWith("stained_glass_pane") || path.equals("glass_pane");
    }

    /** True unless the Requires-Coin line carries a ✖. */
    private static boolean coinAffordable(class_1799 st) {
        class_9290 lore = st.method_57824(class_9334.field_49632);
        if (lore == null)
            return true;
        for (class_2561 line : lore.comp_2400()) {
            String s = line.getString();
            if (COIN.matcher(s).find()) {
                // Only the first line matching the coin pattern decides the result.
                return !s.contains("✖");
            }
        }
        return true;
    }

    /** Parses the "Requires <n> Coin" line, or -1 if absent. */
    private static double parseCoin(class_1799 st) {
        class_9290 lore = st.method_57824(class_9334.field_49632);
        if (lore == null)
            return -1;
        for (class_2561 line : lore.comp_2400()) {
            java.util.regex.Matcher m = COIN.matcher(line.getString());
            if (m.find()) {
                try {
                    // Commas are removed before parsing, so "1,250" becomes 1250. A line that
                    // still fails to parse falls through to the next matching line.
                    return Double.parseDouble(m.group(1).replace(",", ""));
                } catch (Exception ignored) {
                }
            }
        }
        return -1;
    }

    private static boolean loreHas(class_1799 st, String needle) {
        class_9290 lore = st.method_57824(class_9334.field_49632);
        if (lore == null)
            return false;
        for (class_2561 line : lore.comp_2400()) {
            if (line.getString().contains(needle))
                return true;
        }
        return false;
    }
}
