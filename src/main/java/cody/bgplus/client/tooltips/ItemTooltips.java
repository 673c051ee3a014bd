package cody.bgplus.client.tooltips;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import dev.bnjc.bglib.BGIData;
import dev.bnjc.bglib.BGIField;
import dev.bnjc.bglib.BGIParseResult;
import dev.bnjc.bglib.BGIParser;
import dev.bnjc.bglib.stream.object.AbilityStreamObject;
import dev.bnjc.bglib.stream.object.GemSocketStreamObject;
import dev.bnjc.bglib.stream.object.HistoryStreamObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_465;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

/**
 * Reads the BG item stamp, learns per-item stat and ability roll ranges, and
 * adds roll-quality chips, a key hint and a detail panel to item tooltips.
 */
@Environment(EnvType.CLIENT)
public final class ItemTooltips {
    /** Build-time gate. */
    public static final boolean AVAILABLE = true;
    private ItemTooltips() {}

    private static int saveTick = 0;
    private static int observeTick = 0;
    private static final int SYNC_TICKS = 60 * 100; // resubmit local ranges every 6000 ticks (~5 minutes)
    private static int syncTick = 0;
    /** Panel latch for toggle mode (flipped on a panel-key press in the tick loop). */
    private static boolean ctrlLatched = false;
    private static boolean wasCtrlDown = false;

    public static void register() {
        TooltipStats.load();
        TooltipItemDB.load();
        StatTiers.load();
        ItemTooltipCallback.EVENT.register((stack, ctx, type, lines) -> {
            augment(stack, lines);
            // In a container the panel goes under the tooltip; chat hovers get it beside (ChatItemTooltipMixin).
            if (!(class_310.method_1551().field_1755 instanceof class_465)) return;
            List<class_2561> panel = TooltipCompare.buildPanel(stack);
            if (panel == null) panel = buildPanel(stack);
            if (panel != null) lines.addAll(panel);
        });
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            boolean ctrl = modHeld(ModConfig.get().tooltipPanelKey);
            // In toggle mode the panel key is a latch: only while a screen is open,
            // and edge-detected so holding it can't rapid-toggle.
            if (ModConfig.get().itemTooltipsToggleCtrl && mc.field_1755 != null) {
                // The latch flips only on the press edge, so holding the key across many ticks
                // toggles it once.
                if (ctrl && !wasCtrlDown) ctrlLatched = !ctrlLatched;
            }
            // This is updated every tick, even with no screen open, so a key pressed outside a
            // screen is not seen as a fresh press when a screen opens.
            wasCtrlDown = ctrl;
            // 1200 ticks is about one minute at 20 ticks per second; the store is written only
            // when it has changes.
            if (++saveTick >= 20 * 60) { saveTick = 0; TooltipItemDB.saveIfDirty(); }
            // Every 40 ticks, learn from the open handler's stacks (the player's slots included).
            if (++observeTick >= 40 && mc.field_1724 != null) { observeTick = 0; observeStacks(mc.field_1724.field_7512.method_7602()); }
            // Periodically submit newly learned per-roll ranges.
            if (++syncTick >= SYNC_TICKS) {
                syncTick = 0;
                ModConfig cfg = ModConfig.get();
                // pending is drained only when sync is wanted, so ranges learned while sync is off
                // stay queued for a later submit.
                if (syncWanted(cfg)) {
                    java.util.List<CommunityClient.ItemStatRange> pending = TooltipItemDB.drainPendingRanges();
                    CommunityClient.submitItemStats(cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername, pending);
                }
            }
        });
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> TooltipItemDB.saveIfDirty());
        ClientPlayConnectionEvents.JOIN.register((h, s, client) -> {
            Thread t = new Thread(() -> {
                // The join handler waits 25 seconds on a daemon thread so the client thread is not
                // blocked, then moves back to it with execute; the guard and player checks run
                // after the wait.
                try { Thread.sleep(25_000); } catch (InterruptedException ignored) { }
                client.execute(() -> {
                    if (!ServerGuard.isAllowed() || client.field_1724 == null) return;
                    ModConfig cfg = ModConfig.get();
                    if (!syncWanted(cfg)) return;
                    // Fetch the community ranges asynchronously and merge them on the
                    // client thread, then submit our own locally-learned ranges.
                    CommunityClient.fetchItemStats(cfg.communityEndpointUrl, cfg.communityToken,
                            remote -> client.execute(() -> TooltipItemDB.setCommunity(remote)));
                    // On join every local range is submitted, not only the pending ones, so the
                    // server can catch up after earlier failures.
                    CommunityClient.submitItemStats(cfg.communityEndpointUrl, cfg.communityToken,
                            cfg.communityUsername, TooltipItemDB.allLocalRanges());
                });
            }, "bgplus-tooltip-sync");
            // As a daemon thread it cannot keep the game process alive on exit.
            t.setDaemon(true);
            t.start();
        });
    }

    /** Both item-tooltip and roll-range sync flags on, creds set, and NetGuard permits. */
    private static boolean syncWanted(ModConfig cfg) {
        // Blank endpoint or token turns sync off fully, both fetch and submit.
        return cfg.itemTooltipsEnabled && cfg.tooltipCommunitySync
                && !cfg.communityEndpointUrl.isBlank() && !cfg.communityToken.isBlank()
                && NetGuard.online();
    }

    /**
     * Passive observation of already-loaded stacks: records per-roll ranges in the
     * local store without touching their tooltips.
     */
    public static void observeStacks(List<class_1799> stacks) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.itemTooltipsEnabled) return;
        if (!ServerGuard.isAllowed()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;
        for (class_1799 stack : stacks) {
            if (stack == null || stack.method_7960()) continue;
            // A stack that fails to parse or learn is skipped, so one bad item cannot stop the
            // rest of the batch.
            try { observeStack(stack); } catch (Exception ignored) { }
        }
    }

    private static void observeStack(class_1799 stack) {
        BGIParseResult<BGIData> result = BGIParser.parse(stack);
        if (!(result instanceof BGIParseResult.BGIParseSuccess<BGIData> success)) return;
        BGIData data = success.getValue();
        String itemId = data.getString(BGIField.ITEM_ID).orElse(null);
        // Recipe preview tiles are skipped because their stamped values may not be real rolls.
        if (itemId == null || isRecipePreview(stack)) return;
        Integer revision = data.getInt(BGIField.REVISION_ID).orElse(null);
        learn(itemId, revision, extractStats(data));
        learnAbilities(itemId, revision, data);
    }

    /** Records the base of every learnable, rolled stat. */
    private static void learn(String itemId, Integer revision, List<StatObs> stats) {
        for (StatObs so : stats)
            if (so.learnable() && rolled(so)) TooltipItemDB.observe(itemId, revision, so.def().name, so.base());
    }

    /** Per-stat read: {@code total} is the stamped value, {@code base} the rolled part
     *  (total minus rune and corruption contributions, which are kept in
     *  {@code gems}/{@code corr}). {@code learnable} means the base can be trusted
     *  for range learning. */
    @Environment(EnvType.CLIENT)
    record StatObs(TooltipStats.Def def, double total, double base, double gems, double corr, boolean learnable) {}

    /** Reads every known stat off the stamp. A stat with a history stream has its
     *  rune stories and matching corruption subtracted and is learnable; a stat
     *  without history is learnable only when the item is unsocketed and
     *  uncorrupted (then total == base). */
    static List<StatObs> extractStats(BGIData data) {
        // Only socketed gems count here; empty holes alone cannot change a stat, so they do not
        // block learning.
        boolean socketed = socketInfo(data) instanceof GemSocketStreamObject g
                && !g.getGemstones().isEmpty();
        double corruption = data.getDouble(BGIField.CORRUPTION).orElse(0.0);
        List<StatObs> out = new ArrayList<>();
        for (TooltipStats.Def def : TooltipStats.defs().values()) {
            Double total = data.getDouble(def.name).orElse(null);
            if (total == null) continue; // stat not on this item
            double gems = 0.0, corr = 0.0;
            boolean hasHistory = false;
            try {
                // valueOf throws IllegalArgumentException when the schema has no history field for
                // this stat, and the first catch below turns that into "no history".
                BGIField hf = BGIField.valueOf("HSTRY_" + def.name);
                if (data.getStream(hf).orElse(null) instanceof HistoryStreamObject h) {
                    hasHistory = true;
                    for (HistoryStreamObject.GemStory gs : h.getGemStories()) gems += sumEntries(gs.entries());
                    for (HistoryStreamObject.ModStory ms : h.getModStories()) {
                        double s = sumEntries(ms.entries());
                        // A negative mod story counts as corruption only when its share
                        // matches the item's corruption percentage.
                        if (s < 0 && corruption > 0) {
                            // others is the stat's value without this story; the story counts as
                            // corruption when its magnitude over that share is within 0.01 of the
                            // item's corruption fraction. Example: total 80, story -20, others
                            // 100, share 0.20, which matches a corruption of 20.
                            double others = total - s;
                            // The 1e-9 floor keeps the division away from zero or negative
                            // remainders, which would give a meaningless ratio.
                            if (others > 1e-9 && Math.abs((-s / others) - (corruption / 100.0)) < 0.01) corr += s;
                        }
                    }
                }
            } catch (IllegalArgumentException ignored) { // no HSTRY_<stat> field
            } catch (Exception ignored) { }
            // base is what the item rolled before runes and corruption. When there is no history,
            // gems and corr stay 0 and base equals total, which is why such stats are learnable
            // only on clean items.
            double base = total - gems - corr;
            // Safe to learn a range only when the base is derivable: a subtraction
            // came from the history itself, or nothing could contaminate it.
            boolean learnable = hasHistory || (!socketed && corruption <= 0.0);
            out.add(new StatObs(def, total, base, gems, corr, learnable));
        }
        return out;
    }

    /** A stat counts as rolled when its base is above float noise. */
    private static boolean rolled(StatObs so) {
        // The 1e-4 limit treats float leftovers from subtracting runes and corruption as zero. A
        // stat made up entirely of rune value ends up with a base near zero and is not learned.
        return Math.abs(so.base()) > 1e-4;
    }

    /**
     * Full decode dump of the held main-hand item: header fields, gem sockets,
     * ability modifiers and each stat's history (og / gems / mods / unexplained
     * residual). Returns null when nothing parseable is held.
     */
    public static String debugDump() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return null;
        class_1799 stack = mc.field_1724.method_6047();
        if (stack.method_7960()) return null;
        BGIParseResult<BGIData> result = BGIParser.parse(stack);
        if (!(result instanceof BGIParseResult.BGIParseSuccess<BGIData> success)) return null;
        BGIData data = success.getValue();
        StringBuilder sb = new StringBuilder("=== BGI breakdown ===\n");
        sb.append("itemId: ").append(data.getString(BGIField.ITEM_ID).orElse("?"))
                .append("  revision: ").append(data.getInt(BGIField.REVISION_ID).map(String::valueOf).orElse("-"))
                .append("\ntier: ").append(data.getString(BGIField.TIER).orElse("-"))
                .append("  rarity: ").append(data.getString(BGIField.RARITY).orElse("-"))
                .append("  gemColor: ").append(data.getString(BGIField.GEM_COLOR).orElse("-"))
                .append("\ncorruption: ").append(data.getDouble(BGIField.CORRUPTION).map(String::valueOf).orElse("-"))
                .append("  addsCorruption: ").append(data.getDouble(BGIField.ADDS_CORRUPTION).map(String::valueOf).orElse("-"))
                .append('\n');
        GemSocketStreamObject sockets = socketInfo(data);
        if (sockets != null) {
            sb.append("sockets: empty=").append(sockets.getEmptySlots()).append('\n');
            for (GemSocketStreamObject.GemstoneEntry gem : sockets.getGemstones())
                sb.append("  gem: name='").append(gem.name()).append("' id=").append(gem.id())
                        .append(" type=").append(gem.type()).append(" color=").append(gem.color())
                        .append(" uuid=").append(gem.history()).append('\n');
        }
        // Abilities and their modifiers.
        AbilityStreamObject aso = abilityInfo(data);
        if (aso != null) {
            for (AbilityStreamObject.Ability a : aso.getAbilities()) {
                sb.append("ability: ").append(a.id()).append(" (").append(a.castMode()).append(")\n");
                for (AbilityStreamObject.Modifier m : a.modifiers())
                    sb.append("  ").append(m.name()).append(" = ").append(m.value()).append('\n');
            }
        }
        for (TooltipStats.Def def : TooltipStats.defs().values()) {
            Double total = data.getDouble(def.name).orElse(null);
            if (total == null) continue;
            sb.append(String.format(java.util.Locale.ROOT, "%n%s  total=%.6f%n", def.name, total));
            try {
                BGIField hf = BGIField.valueOf("HSTRY_" + def.name);
                if (data.getStream(hf).orElse(null) instanceof HistoryStreamObject h) {
                    double og = h.hasOGStories() ? sumEntries(h.getOgStories()) : Double.NaN;
                    double gems = 0.0, mods = 0.0;
                    for (HistoryStreamObject.GemStory gs : h.getGemStories()) gems += sumEntries(gs.entries());
                    for (HistoryStreamObject.ModStory ms : h.getModStories()) mods += sumEntries(ms.entries());
                    // unexplained is what the og, gem and mod stories do not account for; it is
                    // NaN when there are no og stories.
                    double delta = Double.isNaN(og) ? Double.NaN : total - og - gems - mods;
                    sb.append(String.format(java.util.Locale.ROOT,
                            "  og=%.6f  gems=%.6f  mods=%.6f  unexplained=%.6f%n", og, gems, mods, delta));
                    for (HistoryStreamObject.HistoryEntry e : h.getOgStories())
                        sb.append("    og entry: ").append(e.key()).append(" = ").append((Object) e.value()).append('\n');
                    for (HistoryStreamObject.GemStory gs : h.getGemStories())
                        for (HistoryStreamObject.HistoryEntry e : gs.entries())
                            sb.append("    gem ").append(gs.key()).append(": ").append(e.key()).append(" = ").append((Object) e.value()).append('\n');
                    for (HistoryStreamObject.ModStory ms : h.getModStories())
                        for (HistoryStreamObject.HistoryEntry e : ms.entries())
                            sb.append("    mod ").append(ms.key()).append(": ").append(e.key()).append(" = ").append((Object) e.value()).append('\n');
                } else sb.append("  (no history stream)\n");
            } catch (IllegalArgumentException ignored) {
                sb.append("  (no HSTRY_ field in schema)\n");
            } catch (Exception e) {
                sb.append("  (history parse error: ").append(e.getMessage()).append(")\n");
            }
        }
        return sb.toString();
    }

    private static double sumEntries(List<HistoryStreamObject.HistoryEntry> entries) {
        double s = 0.0;
        for (HistoryStreamObject.HistoryEntry e : entries)
            if (e.value() instanceof Number n) s += n.doubleValue();
        return s;
    }

    /** Per-item key for an ability numeric modifier (own namespace, scored like the stats). */
    private static String abilityKey(AbilityStreamObject.Ability a, AbilityStreamObject.Modifier m) {
        // The ABIL: prefix keeps ability keys from clashing with stat names in the same per-item
        // map.
        return "ABIL:" + a.id() + ":" + m.name();
    }

    /** Ability modifiers where a LOWER rolled value is better (cooldown, cost). */
    private static boolean lowerIsBetter(String modifierName) {
        String n = modifierName.toLowerCase(java.util.Locale.ROOT);
        // This is a substring match, so any modifier name containing "cost" or "cooldown" is
        // scored inverted.
        return n.contains("cooldown") || n.contains("cost");
    }

    /** Config weight for a stat tier (1 primary, 2 secondary, else incidental), never below 0. */
    private static double tierWeight(ModConfig cfg, int tier) {
        int w = tier == 1 ? cfg.tooltipTierWeightPrimary
              : tier == 2 ? cfg.tooltipTierWeightSecondary
              : cfg.tooltipTierWeightIncidental;
        // A negative config weight is clamped to 0, which drops those stats from the verdict
        // without making it negative.
        return Math.max(0, w);
    }

    /**
     * Lower-is-better test on an {@link #abilityKey} using only the modifier part
     * (after the last ':'), so an ability id can't false-match.
     */
    static boolean lowerIsBetterKey(String key) {
        int i = key.lastIndexOf(':');
        // Ability ids may contain the same words, so only the text after the last ':' is tested.
        // Example: "ABIL:cost_nova:damage" is not lower-is-better.
        return lowerIsBetter(i < 0 ? key : key.substring(i + 1));
    }

    /** Ability stream of an item (null if it has none). */
    @Nullable
    private static AbilityStreamObject abilityInfo(BGIData data) {
        try {
            return data.getStream(BGIField.ABILITY).orElse(null) instanceof AbilityStreamObject a ? a : null;
        } catch (Exception ignored) { return null; }
    }

    /** Package accessor for {@link #abilityInfo}. */
    @Nullable
    static AbilityStreamObject abilityInfoPublic(BGIData data) { return abilityInfo(data); }

    /** Records each ability modifier value of an item as a local observation. */
    private static void learnAbilities(String itemId, Integer revision, BGIData data) {
        AbilityStreamObject aso = abilityInfo(data);
        if (aso == null) return;
        for (AbilityStreamObject.Ability a : aso.getAbilities())
            for (AbilityStreamObject.Modifier m : a.modifiers())
                TooltipItemDB.observe(itemId, revision, abilityKey(a, m) , m.value());
    }

    /** Percentile 0-1 of an ability modifier within its known range; null when unknown. */
    @Nullable
    private static Double abilityPct(@Nullable TooltipItemDB.Entry known, String key, double value, boolean lowerBetter) {
        if (known == null) return null;
        TooltipItemDB.MinMax mm = known.stats.get(key);
        // A range with one point, min equal to max, has no spread, and dividing by it would give
        // NaN or infinity.
        if (mm == null || mm.min == mm.max) return null;
        // This can fall outside 0 to 1 when the value lies beyond the known range. Example: range
        // 10 to 20, value 15, gives 0.5, or 0.5 when inverted.
        double p = (value - mm.min) / (mm.max - mm.min);
        return lowerBetter ? 1.0 - p : p;
    }

    /** "arcshot_ray" -> "Arcshot Ray"; leaves already-friendly ids. */
    private static String prettyAbility(String id) {
        if (id == null) return "?";
        // An id with no underscore that is not all caps is taken as already readable and returned
        // unchanged.
        if (!id.contains("_") && !id.equals(id.toUpperCase(java.util.Locale.ROOT))) return id;
        StringBuilder sb = new StringBuilder();
        for (String w : id.toLowerCase(java.util.Locale.ROOT).split("[_ ]+")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        }
        return sb.toString();
    }

    /**
     * Socket info (empty holes + socketed gems) CURRENTLY on the item -- read live
     * from the stamp, never cached, so socketing/emptying can't show stale data.
     */
    private static GemSocketStreamObject socketInfo(BGIData data) {
        try {
            return data.getStream(BGIField.GEM_SOCKETS).orElse(null) instanceof GemSocketStreamObject g ? g : null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * A rune's tier: the {@code TIER} field, else the item id's trailing
     * {@code _<digits>}. Null when neither is present.
     */
    private static String tierOf(BGIData data, String itemId) {
        String t = data.getString(BGIField.TIER).orElse(null);
        if (t != null && !t.isBlank()) return t.trim();
        // Example: "AUGMENT_FIRE_3" gives "3" when the TIER field is missing or blank.
        Matcher m = Pattern.compile("_(\\d+)$").matcher(itemId);
        return m.find() ? m.group(1) : null;
    }

    /** Rune/gem/augment: carries GEM_COLOR or an AUGMENT/RUNECARVING item id. */
    private static boolean isRune(BGIData data, String itemId) {
        return data.getString(BGIField.GEM_COLOR).isPresent()
                || itemId.startsWith("AUGMENT_") || itemId.startsWith("RUNECARVING_");
    }

    /** True for a server-resolved crafting-recipe preview tile. */
    private static boolean isRecipePreview(class_1799 stack) {
        class_9290 lore = stack.method_57824(class_9334.field_49632);
        if (lore == null) return false;
        for (class_2561 line : lore.comp_2400()) {
            String s = line.getString();
            if (s.contains("Left-Click to craft!") || s.contains("Conditions:")
                    || s.contains("Ingredients:")) return true;
        }
        return false;
    }

    /** Augment the tooltip lines and quietly learn the ranges. */
    public static void augment(class_1799 stack, List<class_2561> lines) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.itemTooltipsEnabled) return;
        if (!ServerGuard.isAllowed()) return;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return;

        BGIParseResult<BGIData> result = BGIParser.parse(stack);
        if (!(result instanceof BGIParseResult.BGIParseSuccess<BGIData> success)) return;
        BGIData data = success.getValue();

        String itemId = data.getString(BGIField.ITEM_ID).orElse(null);
        Integer revision = data.getInt(BGIField.REVISION_ID).orElse(null);
        if (itemId == null) return;
        // This scans the tooltip lines because the stack lore may differ from the lines being
        // shown.
        for (class_2561 line : lines) {
            String s = line.getString();
            if (s.contains("Left-Click to craft!") || s.contains("Conditions:")
                    || s.contains("Ingredients:")) return; // recipe preview
        }

        List<StatObs> all = extractStats(data);
        // Learning comes before the range lookup, so the current item's own roll is already in the
        // range used to score it.
        learn(itemId, revision, all);
        learnAbilities(itemId, revision, data);
        // With no stats, ability values are still learned, but nothing is added to the tooltip.
        if (all.isEmpty()) return;

        TooltipItemDB.Entry known = TooltipItemDB.get(itemId, revision);

        List<StatObs> active = new ArrayList<>();
        // Stats with a total of exactly 0 are present but unrolled; they get no chip and do not
        // make the hint appear.
        for (StatObs so : all) if (so.total() != 0.0) active.add(so);

        addChips(lines, active, known);
        // Show the key hint only while the panel is closed and there are stats behind it.
        if (!ctrlActive() && cfg.itemTooltipsHint && !active.isEmpty()) insertHint(lines);
    }

    /** The configured modifier key is currently down. */
    public static boolean modHeld(ModConfig.TooltipKey k) {
        return switch (k) {
            case CONTROL -> class_437.method_25441();
            case SHIFT -> class_437.method_25442();
            case ALT -> class_437.method_25443();
            // With NONE, modHeld is always true, so in toggle mode every tick is a press edge only
            // the first time; the latch flips once.
            case NONE -> true; // no modifier: the panel shows whenever the tooltip is up
        };
    }

    /** Panel expanded: hold the key, or (toggle mode) the latched key. */
    public static boolean ctrlActive() {
        ModConfig cfg = ModConfig.get();
        return cfg.itemTooltipsToggleCtrl ? ctrlLatched : modHeld(cfg.tooltipPanelKey);
    }

    /**
     * The panel shown while the panel key is active: weighted roll verdict, the
     * base stat lines with range bars, abilities with their modifiers, socketed
     * runes, a rune's tier, and (with the range key) ranges and unrolled stats.
     * Null when the panel is off or the item has nothing to show.
     */
    @Nullable
    public static List<class_2561> buildPanel(class_1799 stack) {
        ModConfig cfg = ModConfig.get();
        if (!cfg.itemTooltipsEnabled) return null;
        if (!ctrlActive()) return null;
        if (!ServerGuard.isAllowed()) return null;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || stack == null || stack.method_7960()) return null;
        BGIParseResult<BGIData> result = BGIParser.parse(stack);
        if (!(result instanceof BGIParseResult.BGIParseSuccess<BGIData> success)) return null;
        BGIData data = success.getValue();
        String itemId = data.getString(BGIField.ITEM_ID).orElse(null);
        Integer revision = data.getInt(BGIField.REVISION_ID).orElse(null);
        if (itemId == null || isRecipePreview(stack)) return null;

        List<StatObs> all = extractStats(data);
        AbilityStreamObject aso = abilityInfo(data);
        boolean hasAbilities = aso != null && aso.hasAbilities();
        // An item with no stats and no abilities gets no panel.
        if (all.isEmpty() && !hasAbilities) return null;
        TooltipItemDB.Entry known = TooltipItemDB.get(itemId, revision);
        List<StatObs> active = new ArrayList<>(), zeros = new ArrayList<>();
        // Stats are split by total; zeros are listed only under the range key.
        for (StatObs so : all) (so.total() == 0.0 ? zeros : active).add(so);

        boolean shift = modHeld(cfg.tooltipRangeKey);
        List<class_2561> panel = new ArrayList<>();
        panel.add(class_2561.method_43470("Original Stats").method_27692(class_124.field_1065)
                .method_27694(s -> s.method_10978(false)));

        // --- Verdict: (optionally tier-weighted) mean of the roll percentages ---
        boolean weighted = cfg.tooltipWeightedRoll;
        // Classify the item from the stats it carries.
        java.util.Set<String> presentKeys = new java.util.HashSet<>();
        for (StatObs so : all) if (so.def() != null) presentKeys.add(so.def().name);
        StatTiers.Theme theme = StatTiers.classify(itemId, presentKeys);
        double wSum = 0, wTot = 0;
        for (StatObs so : active) {
            if (!rolled(so)) continue;
            TooltipItemDB.MinMax mm = known == null ? null : known.stats.get(so.def().name);
            if (mm == null || mm.min == mm.max) continue;
            double pct = TooltipStats.percentage(so.def().name, so.base(), mm.min, mm.max);
            double w = weighted
                    ? tierWeight(cfg, StatTiers.tier(theme, so.def().name)) : 1.0;
            wSum += w * pct; wTot += w;
        }
        if (hasAbilities) for (AbilityStreamObject.Ability a : aso.getAbilities())
            for (AbilityStreamObject.Modifier m : a.modifiers()) {
                Double pct = abilityPct(known, abilityKey(a, m), m.value(), lowerIsBetter(m.name()));
                if (pct != null) {
                    // Ability modifiers have no tier theme, so they are weighted as secondary
                    // stats.
                    double w = weighted ? tierWeight(cfg, 2) : 1.0;
                    wSum += w * pct; wTot += w;
                }
            }
        // The verdict appears only when at least one stat or modifier had a usable range and a
        // nonzero weight.
        if (wTot > 0)
            panel.add(TooltipStats.verdictLine(wSum / wTot).method_27661()
                    .method_27694(s -> s.method_10978(false)));

        // --- Stats: base roll, rune/corruption notes, range bar and range ---
        for (StatObs so : active) {
            // A stat with a nonzero total but no rolled base comes only from runes; its current
            // total is shown instead of a range bar.
            if (!rolled(so)) {
                double now = TooltipStats.convert(so.def().name, so.total());
                String suffix = "PERCENTAGE".equals(so.def().valueType) ? "%" : "";
                panel.add(class_2561.method_43470("  " + so.def().statNameRaw + ": ")
                        .method_27692(class_124.field_1080)
                        .method_10852(class_2561.method_43470(String.format(java.util.Locale.ROOT, "%s%.2f%s",
                                now >= 0 ? "+" : "", now, suffix)).method_27692(class_124.field_1063))
                        .method_10852(class_2561.method_43470(" (rune only)").method_27692(class_124.field_1063))
                        .method_27694(s -> s.method_10978(false)));
                continue;
            }
            class_2561 line = TooltipStats.statLine(so.def(), so.base()); // the base roll
            if (so.corr() != 0) {
                double now = TooltipStats.convert(so.def().name, so.total());
                line = line.method_27661()
                        .method_10852(class_2561.method_43470(String.format(java.util.Locale.ROOT, " (now %s%.2f corrupted)",
                                now >= 0 ? "+" : "", now)).method_27692(class_124.field_1079))
                        .method_27694(s -> s.method_10978(false));
            }
            if (so.gems() != 0) {
                double g = TooltipStats.convert(so.def().name, so.gems());
                line = line.method_27661()
                        .method_10852(class_2561.method_43470(String.format(java.util.Locale.ROOT, " (%s%.2f from runes)",
                                g >= 0 ? "+" : "", g)).method_27692(class_124.field_1063))
                        .method_27694(s -> s.method_10978(false));
            }
            panel.add(line);
            TooltipItemDB.MinMax mm = known == null ? null : known.stats.get(so.def().name);
            if (mm != null && mm.min != mm.max) {
                double pct = TooltipStats.percentage(so.def().name, so.base(), mm.min, mm.max);
                panel.add(TooltipStats.barLine(pct).method_27661().method_27694(s -> s.method_10978(false)));
            }
            // The range text also shows single-value ranges that get no bar.
            if (shift && mm != null) panel.add(class_2561.method_43470("   range ")
                    .method_27692(class_124.field_1063)
                    .method_10852(TooltipStats.rangeText(so.def(), mm.min, mm.max))
                    .method_27694(s -> s.method_10978(false)));
        }

        // --- Abilities: prettified name, modifiers with range bars --------------
        if (hasAbilities) {
            panel.add(class_2561.method_43470("Abilities").method_27692(class_124.field_1065)
                    .method_27694(s -> s.method_10978(false)));
            for (AbilityStreamObject.Ability a : aso.getAbilities()) {
                panel.add(class_2561.method_43470(" " + prettyAbility(a.id()))
                        .method_27692(class_124.field_1068)
                        .method_10852(class_2561.method_43470("  (" + a.castMode() + ")")
                                .method_27692(class_124.field_1063))
                        .method_27694(s -> s.method_10978(false)));
                for (AbilityStreamObject.Modifier m : a.modifiers()) {
                    String key = abilityKey(a, m);
                    boolean lower = lowerIsBetter(m.name());
                    panel.add(class_2561.method_43470("  " + m.name() + ": ").method_27692(class_124.field_1080)
                            .method_10852(class_2561.method_43470(String.format(java.util.Locale.ROOT,
                                    "%.2f", m.value())).method_27692(class_124.field_1077))
                            .method_10852(lower ? class_2561.method_43470(" (lower = better)")
                                    .method_27692(class_124.field_1063) : class_2561.method_43473())
                            .method_27694(s -> s.method_10978(false)));
                    Double pct = abilityPct(known, key, m.value(), lower);
                    if (pct != null) panel.add(TooltipStats.barLine(pct).method_27661()
                            .method_27694(s -> s.method_10978(false)));
                    if (shift && known != null) {
                        TooltipItemDB.MinMax mm = known.stats.get(key);
                        if (mm != null) panel.add(class_2561.method_43470("   range ")
                                .method_27692(class_124.field_1063)
                                .method_10852(class_2561.method_43470(mm.min == mm.max
                                        ? String.format(java.util.Locale.ROOT, "%.2f", mm.min)
                                        : String.format(java.util.Locale.ROOT, "%.2f - %.2f", mm.min, mm.max))
                                        .method_27692(class_124.field_1060))
                                .method_27694(s -> s.method_10978(false)));
                    }
                }
            }
        }

        // --- Runes: what is socketed and how many slots are empty ---
        GemSocketStreamObject sockets = socketInfo(data);
        if (sockets != null && (!sockets.getGemstones().isEmpty() || !sockets.getEmptySlots().isEmpty())) {
            StringBuilder sb = new StringBuilder("Runes: ");
            if (sockets.getGemstones().isEmpty()) {
                sb.append(sockets.getEmptySlots().size()).append(" empty slot")
                        .append(sockets.getEmptySlots().size() == 1 ? "" : "s");
            } else {
                boolean first = true;
                for (GemSocketStreamObject.GemstoneEntry gem : sockets.getGemstones()) {
                    if (!first) sb.append(", ");
                    // Section-sign formatting codes are removed so the joined line stays in one
                    // colour.
                    sb.append(gem.name() == null ? "?" : gem.name().replaceAll("§.", ""));
                    first = false;
                }
                if (!sockets.getEmptySlots().isEmpty())
                    sb.append(" \u00b7 ").append(sockets.getEmptySlots().size()).append(" empty");
            }
            panel.add(class_2561.method_43470(sb.toString()).method_27692(class_124.field_1080)
                    .method_27694(s -> s.method_10978(false)));
        }

        // --- Rune tier: which gear it fits ---
        if (isRune(data, itemId)) {
            String tier = tierOf(data, itemId);
            if (tier != null) {
                // A numeric tier is shown as the minimum gear tier it fits.
                String msg = tier.chars().allMatch(Character::isDigit) ? "Fits Tier " + tier + "+ gear"
                        : "Tier: " + tier;
                panel.add(class_2561.method_43470(msg).method_27692(class_124.field_1075)
                        .method_27694(s -> s.method_10978(false)));
            }
        }

        // --- Stats not rolled on this item, or the hint to show them ---
        if (shift && !zeros.isEmpty()) {
            panel.add(class_2561.method_43470("Not rolled on this item:").method_27692(class_124.field_1063)
                    .method_27694(s -> s.method_10978(false)));
            for (StatObs so : zeros) panel.add(class_2561.method_43470(" " + so.def().statName + ": 0")
                    .method_27692(class_124.field_1063).method_27694(s -> s.method_10978(false)));
        } else if (!shift && (!zeros.isEmpty() || wTot > 0))
            panel.add(class_2561.method_43470("[+" + switch (cfg.tooltipRangeKey) {
                        case CONTROL -> "Ctrl"; case SHIFT -> "Shift"; case ALT -> "Alt"; case NONE -> ""; } + "] ranges & unrolled stats")
                    .method_27692(class_124.field_1063).method_27694(s -> s.method_10978(false)));
        return panel;
    }

    /**
     * Append a roll-percent chip to the first tooltip line naming each rolled
     * stat that has a known range.
     */
    private static void addChips(List<class_2561> lines, List<StatObs> active, TooltipItemDB.Entry known) {
        if (known == null || active.isEmpty()) return;
        java.util.Set<String> done = new java.util.HashSet<>();
        // Scan every line below the item name.
        for (int i = 1; i < lines.size(); i++) {
            String text = lines.get(i).getString();
            for (StatObs so : active) {
                if (done.contains(so.def().name)) continue;
                if (so.def().statName == null || so.def().statName.isBlank()) continue;
                // This is a plain substring match, so a stat name contained in another stat's line
                // could attach there first; each stat gets at most one chip.
                if (!text.contains(so.def().statName)) continue;
                // A displayed-but-not-rolled stat gets no chip.
                if (!rolled(so)) { done.add(so.def().name); continue; }
                TooltipItemDB.MinMax mm = known.stats.get(so.def().name);
                // A stat with no usable range is marked done so later lines do not test it again.
                if (mm == null || mm.min == mm.max) { done.add(so.def().name); continue; }
                double pct = TooltipStats.percentage(so.def().name, so.base(), mm.min, mm.max);
                lines.set(i, lines.get(i).method_27661()
                        .method_10852(class_2561.method_43470(" ").method_27694(s -> s.method_10978(false)))
                        .method_10852(TooltipStats.percentText(pct).method_27661().method_27694(s -> s.method_10978(false))));
                done.add(so.def().name);
                // Only one chip goes on each line; the next stat waits for a later line.
                break;
            }
        }
    }

    /** Index of the first 'Tier:' or '>| ' line from the top; the list size when neither is present. */
    private static int anchorIndex(List<class_2561> lines) {
        for (int i = 0; i < lines.size(); i++) {
            String s = lines.get(i).getString().trim();
            // This helper also accepts lines starting with '>| ', while insertHint anchors only on
            // 'Tier:'.
            if (s.startsWith("Tier:") || s.startsWith(">| ")) return i;
        }
        return lines.size();
    }

    private static void insertHint(List<class_2561> lines) {
        String keyName = switch (ModConfig.get().tooltipPanelKey) {
            case CONTROL -> "Ctrl";
            case SHIFT -> "Shift";
            case ALT -> "Alt";
            // With NONE the label shows empty brackets.
            case NONE -> "";
        };
        String label = ModConfig.get().itemTooltipsToggleCtrl
                ? "[Tap " + keyName + "] roll details" : "[" + keyName + "] roll details";
        class_2561 hint = class_2561.method_43470(label).method_27692(class_124.field_1080)
                .method_27694(st -> st.method_10978(false));
        // Insert the hint and a blank line above the first 'Tier:' line; without one, no hint.
        for (int i = 0; i < lines.size(); i++) {
            if (!lines.get(i).getString().trim().startsWith("Tier:")) continue;
            // Both inserts use index i, so the hint ends up above the blank line, and the blank
            // line sits directly above 'Tier:'.
            lines.add(i, class_2561.method_43473());
            lines.add(i, hint);
            return;
        }
    }
}
