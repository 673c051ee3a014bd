package cody.bgplus.client.features;

import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.hud.BgplusHud;
import cody.bgplus.client.mixin.BossHealthOverlayAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_345;
import net.minecraft.class_4587;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * XP tracker: fills {@link ProfessionTracker} from silent /professions, /proficiencies and
 * /reputations reads and from live XP gains, keeps the XP rates, and draws the tracker widget and
 * a flash card per gain.
 */
@Environment(EnvType.CLIENT)
public class ProfessionFeature {
    private static final int LINE_H = 10;
    /** The container mixins give an auto-read this long before they treat it as stale. */
    private static final long READ_TIMEOUT_MS = 8000L;
    /** Fired one at a time, so parseSlots knows which menu it is reading. */
    private static final String[] READS = {"professions", "proficiencies", "reputations"};
    /**
     * This is the index of "reputations" in READS. parseSlots tags names as reputations only while
     * this read is in flight.
     */
    private static final int REPUTATIONS = 2;

    /*
     * The exact texts of the server's XP boss bar and action-bar XP line are not known here; these
     * are the plainest forms: the skill name, then "+<xp> XP" (the bar's total for this run of
     * gains), e.g. "Mining +1,250 XP", and an optional "(45.2%)" on the action bar.
     */
    private static final Pattern XP_BAR = Pattern.compile("^(.+?)\\s*\\+(\\d[\\d,]{0,11})\\s*XP");
    /**
     * The name must start with a letter. If no "(…%)" follows, group 3 is null.
     */
    private static final Pattern XP_LINE =
            Pattern.compile("(\\p{L}[\\p{L}' ]*?)\\s*\\+(\\d[\\d,]{0,11})\\s*XP(?:\\s*\\(([\\d.]+)%\\))?");
    /**
     * At most 18 characters, commas included, so parseLong cannot overflow.
     */
    private static final Pattern PROG = Pattern.compile("(\\d[\\d,]{0,17})\\s*/\\s*(\\d[\\d,]{0,17})");
    private static final Pattern PCT = Pattern.compile("([\\d.]+)%");
    /**
     * At most 9 digits, so parseInt cannot overflow.
     */
    private static final Pattern INT = Pattern.compile("\\d{1,9}");

    /** Index into READS of the read in flight; -1 while none is. Read by parseSlots on the network thread. */
    private static volatile int readIndex = -1;
    /**
     * 0 means the command of the current read has not been sent yet.
     */
    private static long readSentMs = 0L;
    private static long lastRefreshMs = 0L;
    /** Names seen in reputation reads, for the per-reputation settings toggles. */
    private static final Set<String> reputationNames = new CopyOnWriteArraySet<>();
    /** Last "+xp" total seen per boss bar, so only a changed bar counts as a gain. */
    private static final Map<UUID, Integer> barTotals = new HashMap<>();
    /**
     * Only a changed action-bar text is parsed, so a line held over several ticks counts once.
     */
    private static String lastActionBar = "";

    // The flash card of the latest gain.
    private static String flashName = "";
    private static int flashXp = 0;
    private static float flashPercent = 0f;
    private static long flashStartMs = 0L;

    public void register() {
        ProfessionTracker.loadRates();
        ClientTickEvents.END_CLIENT_TICK.register(ProfessionFeature::onTick);
        BgplusHud.register((g, tickDelta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1755 instanceof HudLayoutScreen) return; // the editor draws the preview
            ModConfig config = ModConfig.get();
            if (mc.field_1724 == null || !config.xpTrackerEnabled || !ServerGuard.isAllowed()) return;
            if (config.xpTrackerWidgetEnabled) renderWidget(g, mc, config, false);
            renderFlash(g, mc, config);
        });
    }

    private static void onTick(class_310 mc) {
        ModConfig config = ModConfig.get();
        if (mc.field_1724 == null || !config.xpTrackerEnabled || !ServerGuard.isAllowed()) return;
        long now = System.currentTimeMillis();
        pumpReads(mc, config, now);
        readBossBars(mc);
        String line = ActionBarTracker.lastText;
        if (!line.equals(lastActionBar)) {
            lastActionBar = line;
            Matcher m = XP_LINE.matcher(line.replaceAll("\u00a7.", ""));
            // Without a percent only the name can match (no entry sits near -1).
            if (m.find()) ProfessionTracker.onXpFlash(m.group(1).trim(), number(m.group(2)),
                    m.group(3) != null ? parseFloat(m.group(3)) / 100f : -1f);
        }
        updateRates(config, now);
    }

    /** Every xpTrackerRefreshSeconds: the three reads, each once the one before was read or timed out. */
    private static void pumpReads(class_310 mc, ModConfig config, long now) {
        // A cycle starts only when no read is in flight. The interval is counted from the start of
        // the previous cycle, not its end.
        if (readIndex < 0 && now - lastRefreshMs >= config.xpTrackerRefreshSeconds * 1000L) {
            readIndex = 0;
            readSentMs = 0L;
            lastRefreshMs = now;
        }
        if (readIndex < 0) return;
        // Once sent, a read moves on only when its menu was handled or READ_TIMEOUT_MS passed.
        // After the last read, readIndex goes back to -1.
        if (readSentMs > 0) {
            if (!readDone(readIndex) && now - readSentMs < READ_TIMEOUT_MS) return;
            readSentMs = 0L;
            if (++readIndex >= READS.length) {
                readIndex = -1;
                return;
            }
        }
        // If the guard refuses, readSentMs stays 0, so the same read is retried next tick; the
        // timeout only starts once the command is sent.
        if (!ContainerGuard.canSendBackgroundCommand()) return;
        switch (readIndex) {
            // The tracker is told before the command goes out, so its container mixin knows the
            // reply menu when it arrives.
            case 0 -> ProfessionTracker.expectProfessions();
            case 1 -> ProfessionTracker.expectProficiencies();
            default -> ProfessionTracker.expectReputations();
        }
        readSentMs = now;
        mc.field_1724.field_3944.method_45730(READS[readIndex]);
    }

    /** The menu was opened and its content parsed (or dropped) by its container mixin. */
    private static boolean readDone(int i) {
        return switch (i) {
            // Done means nothing is pending and no container is held (id below 0).
            case 0 -> ProfessionTracker.pendingProfessions == 0 && ProfessionTracker.pendingContainerId < 0;
            case 1 -> ProfessionTracker.pendingProficiencies == 0 && ProfessionTracker.pendingProficiencyContainerId < 0;
            default -> ProfessionTracker.pendingReputations == 0 && ProfessionTracker.pendingReputationContainerId < 0;
        };
    }

    private static void readBossBars(class_310 mc) {
        Map<UUID, class_345> bars = ((BossHealthOverlayAccessor) mc.field_1705.method_1740()).bgplus_getEvents();
        for (class_345 bar : bars.values()) {
            Matcher m = XP_BAR.matcher(bar.method_5414().getString().replaceAll("\u00a7.", ""));
            if (!m.find()) continue;
            String name = m.group(1).trim();
            int total = number(m.group(2));
            Integer prev = barTotals.put(bar.method_5407(), total);
            if (prev != null && prev == total) continue;
            // A new bar, or one that started over, counts its whole total.
            int delta = prev == null || total < prev ? total : total - prev;
            ProfessionTracker.Entry before = find(name);
            float oldPercent = before != null ? before.percent : bar.method_5412();
            ProfessionTracker.onXpGain(name, delta, total, bar.method_5412());
            flashName = name;
            flashXp = delta;
            // A lower percent means a level was gained: the whole new bar counts.
            flashPercent = bar.method_5412() >= oldPercent ? bar.method_5412() - oldPercent : bar.method_5412();
            flashStartMs = System.currentTimeMillis();
        }
        // Totals of bars that are gone are dropped, so a bar that comes back is counted as new and
        // the map cannot grow without bound.
        barTotals.keySet().retainAll(bars.keySet());
    }

    /** Every xpRateUpdateMinutes each entry's gains become a sample; the rate averages the backlog. */
    private static void updateRates(ModConfig config, long now) {
        long interval = config.xpRateUpdateMinutes * 60_000L;
        boolean changed = false;
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
            // The first pass only sets the baseline, so the first sample covers a whole interval.
            if (e.lastXpRateUpdateTime == 0L) e.lastXpRateUpdateTime = now;
            long dt = now - e.lastXpRateUpdateTime;
            if (dt < interval) continue;
            e.xpRateSnapshots.addLast(e.xpSinceLastSnapshot);
            while (e.xpRateSnapshots.size() > Math.max(1, config.xpRateBacklog)) e.xpRateSnapshots.removeFirst();
            long sum = 0;
            for (long x : e.xpRateSnapshots) sum += x;
            // The rate is averaged over every sample, empty ones included. For example, 600, 0 and
            // 300 XP over 1-minute intervals gives 900 / 180,000 ms = 0.005 XP/ms.
            e.cachedXpRatePerMs = (float) sum / (e.xpRateSnapshots.size() * interval);
            if (e.xpSinceLastSnapshot > 0) {
                // Only intervals with gains count as time spent grinding.
                float rate = (float) e.xpSinceLastSnapshot / dt;
                ProfessionTracker.updateStoredRate(e.name, e.xpSinceLastSnapshot, dt, rate);
                e.allTimeTotalXp += e.xpSinceLastSnapshot;
                e.allTimeTotalMs += dt;
                e.peakXpRatePerMs = Math.max(e.peakXpRatePerMs, rate);
                changed = true;
            }
            // Gains reset every interval whether or not any came in, so an idle interval adds a 0
            // sample.
            e.xpSinceLastSnapshot = 0;
            e.lastXpRateUpdateTime = now;
        }
        // Rates are saved only when stored totals changed, which needs an interval with gains.
        if (changed) ProfessionTracker.saveRates();
    }

    /** Content of a silently read professions, proficiencies or reputations menu. */
    public static void parseSlots(List<class_1799> items) {
        // This runs on the network thread and takes the read kind from the volatile readIndex.
        // That is why reads go one at a time and each is expected before its command is sent.
        boolean reputations = readIndex == REPUTATIONS;
        for (class_1799 st : items) {
            if (st == null || st.method_7960()) continue;
            List<String> lore = lore(st);
            // Items with no "Level:" or "Progression:" lore line are skipped, such as fillers and
            // controls.
            if (lore.stream().noneMatch(l -> l.contains("Level:") || l.contains("Progression:"))) continue;
            String name = st.method_7964().getString().replaceAll("\u00a7.", "").trim();
            ProfessionTracker.Entry e = find(name);
            // Names match case-insensitively, and unknown ones are appended.
            if (e == null) {
                e = new ProfessionTracker.Entry();
                e.name = name;
                ProfessionTracker.professions.add(e);
            }
            e.icon = st.method_7972();
            fill(e, lore);
            if (reputations) reputationNames.add(name);
            ProfessionTracker.applyStoredRates(e);
        }
        // Merges entries that reads under different names or cases left doubled.
        ProfessionTracker.dedupeByName();
        ProfessionTracker.lastReadTime = System.currentTimeMillis();
    }

    /** The XP tracker is what wants the profile's class level read. */
    public static boolean dataReadsWanted(ModConfig config) {
        return config.xpTrackerEnabled;
    }

    /** Slot 13 of the profile menu: the class ("Class:") and its level, held as the class-level entry. */
    public static void parseClassLevelSlot(class_1799 st) {
        if (st == null || st.method_7960()) return;
        List<String> lore = lore(st);
        String clazz = "";
        for (String l : lore) if (l.trim().startsWith("Class:")) clazz = after(l.trim());
        ProfessionTracker.Entry e = null;
        // Only one class-level entry is kept; if several are flagged, the last one wins.
        for (ProfessionTracker.Entry x : ProfessionTracker.professions) if (x.isClassLevel) e = x;
        if (e == null) {
            e = new ProfessionTracker.Entry();
            e.isClassLevel = true;
            e.name = "Class";
            ProfessionTracker.professions.add(e);
        }
        // Without a "Class:" line, the entry keeps its earlier name, or "Class" when new.
        if (!clazz.isEmpty()) e.name = clazz;
        e.icon = st.method_7972();
        fill(e, lore);
        ProfessionTracker.applyStoredRates(e);
        ProfessionTracker.dedupeByName();
    }

    /** Reputation names read so far (empty until a reputation read came in). */
    public static List<String> knownReputationNames() {
        return new ArrayList<>(reputationNames);
    }

    /** True while the flash card of the latest gain is on screen. */
    public static boolean xpFlashShowing() {
        ModConfig config = ModConfig.get();
        // Fade in, hold, then fade out. For example, 1 s fade and 3 s display give 5,000 ms.
        long total = (2L * config.xpFlashFadeSeconds + config.xpFlashDisplaySeconds) * 1000L;
        // 0 means no gain has been seen yet.
        return flashStartMs > 0 && System.currentTimeMillis() - flashStartMs < total;
    }

    /** "Level:", "Prestige:", "Progression: a / b" and the bar's "…%" line, as the menu shows them. */
    private static void fill(ProfessionTracker.Entry e, List<String> lore) {
        for (String raw : lore) {
            String s = raw.trim();
            // firstInt gives 0 when no number follows.
            if (s.startsWith("Level:")) e.level = firstInt(after(s));
            else if (s.startsWith("Prestige:")) e.prestige = firstInt(after(s));
            else if (s.startsWith("Progression:")) {
                Matcher m = PROG.matcher(s);
                if (m.find()) {
                    e.currentXP = Long.parseLong(m.group(1).replace(",", ""));
                    e.maxXP = Long.parseLong(m.group(2).replace(",", ""));
                }
            } else if (s.contains("|")) {
                Matcher m = PCT.matcher(s);
                if (m.find()) e.percent = parseFloat(m.group(1)) / 100f;
            }
        }
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean preview) {
        List<String> lines = lines(config, preview);
        if (lines.isEmpty()) return;
        float s = config.xpTrackerWidgetScale;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        // Position is a fraction of the scaled screen size. The translation comes before the
        // scale, so the offset itself is not scaled.
        pose.method_46416((int) (config.xpTrackerWidgetX * mc.method_22683().method_4486()),
                (int) (config.xpTrackerWidgetY * mc.method_22683().method_4502()), 0.0f);
        pose.method_22905(s, s, 1.0f);
        for (int i = 0; i < lines.size(); i++) {
            g.method_51433(mc.field_1772, lines.get(i), 0, i * LINE_H, 0xFFFFFFFF, true);
        }
        pose.method_22909();
    }

    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        List<String> lines = lines(config, true);
        int w = 0;
        for (String l : lines) w = Math.max(w, mc.field_1772.method_1727(l));
        int x = (int) (config.xpTrackerWidgetX * mc.method_22683().method_4486());
        int y = (int) (config.xpTrackerWidgetY * mc.method_22683().method_4502());
        float s = config.xpTrackerWidgetScale;
        // Returns x, y, width and height in screen pixels after scaling, from the preview lines.
        return new int[]{x, y, (int) (w * s), (int) (lines.size() * LINE_H * s)};
    }

    /** MANUAL: the listed skills read so far; DYNAMIC: recent gains the toggles allow. */
    private static List<String> lines(ModConfig config, boolean preview) {
        long now = System.currentTimeMillis();
        List<ProfessionTracker.Entry> rows = new ArrayList<>();
        // MANUAL keeps the list's order and skips names that have not been read yet.
        if (config.xpTrackerDisplayMode == ModConfig.XpDisplayMode.MANUAL) {
            for (String n : config.xpTrackerManualList) {
                ProfessionTracker.Entry e = find(n);
                if (e != null) rows.add(e);
            }
        } else {
            for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
                // DYNAMIC keeps entries that gained XP within xpTrackerActiveSeconds and pass the
                // toggles.
                if (now - e.lastXpGainMs <= config.xpTrackerActiveSeconds * 1000L && shown(config, e)) rows.add(e);
            }
        }
        List<String> out = new ArrayList<>();
        // Gives the layout editor a row to place when nothing would show.
        if (rows.isEmpty() && preview) out.add("\u00a7fMining \u00a77Lv 1 \u00a7a0.0%");
        for (ProfessionTracker.Entry e : rows) {
            out.add("\u00a7f" + e.name + " \u00a77Lv " + e.level + " \u00a7a" + String.format("%.1f%%", e.percent * 100));
            if (config.xpTrackerShowXpRate && e.cachedXpRatePerMs > 0) {
                boolean hour = config.xpRateUnit == ModConfig.XpRateUnit.PER_HOUR;
                // XP/ms times 3,600,000 or 60,000. For example, 0.005 gives 18,000 XP/h or 300
                // XP/min.
                out.add(" \u00a77" + String.format("%,d", (long) (e.cachedXpRatePerMs * (hour ? 3_600_000L : 60_000L)))
                        + (hour ? " XP/h" : " XP/min"));
            }
        }
        return out;
    }

    private static boolean shown(ModConfig c, ProfessionTracker.Entry e) {
        if (e.isClassLevel) return c.xpTrackerShowClassLevel;
        // Reputation toggles are checked before the first-word toggles, and both compare ignoring
        // case.
        if (reputationNames.stream().anyMatch(r -> r.equalsIgnoreCase(e.name))) {
            return c.xpTrackerShowReputations
                    && c.xpTrackerHiddenReputations.stream().noneMatch(h -> h.trim().equalsIgnoreCase(e.name));
        }
        // By the first word, so "Melee Proficiency" goes by the Melee toggle.
        return switch (e.name.trim().split(" ")[0].toLowerCase()) {
            case "healing" -> c.xpTrackerShowHealing;
            case "melee" -> c.xpTrackerShowMelee;
            case "magic" -> c.xpTrackerShowMagic;
            case "ranged" -> c.xpTrackerShowRanged;
            case "mining" -> c.xpTrackerShowMining;
            case "logging" -> c.xpTrackerShowLogging;
            case "archaeology" -> c.xpTrackerShowArchaeology;
            case "fishing" -> c.xpTrackerShowFishing;
            case "herbalism" -> c.xpTrackerShowHerbalism;
            case "hunting" -> c.xpTrackerShowHunting;
            case "cooking" -> c.xpTrackerShowCooking;
            case "runecarving" -> c.xpTrackerShowRunecarving;
            case "alchemy" -> c.xpTrackerShowAlchemy;
            // Names with an unlisted first word are always shown.
            default -> true;
        };
    }

    /** The card slides in from xpFlashSide, holds for xpFlashDisplaySeconds and slides back out. */
    private static void renderFlash(class_332 g, class_310 mc, ModConfig config) {
        if (!xpFlashShowing()) return;
        long t = System.currentTimeMillis() - flashStartMs;
        long fade = config.xpFlashFadeSeconds * 1000L;
        long hold = config.xpFlashDisplaySeconds * 1000L;
        // Goes 0 to 1 over the fade, stays 1 through the hold, then goes back to 0.
        float in = t < fade ? (float) t / fade : t < fade + hold ? 1f : 1f - (float) (t - fade - hold) / fade;
        String pct = String.format("+%.2f%%", flashPercent * 100);
        String text = switch (config.xpFlashContent) {
            case XP_ONLY -> "\u00a7a+" + String.format("%,d", flashXp) + " \u00a7f" + flashName + " XP";
            case PERCENT_ONLY -> "\u00a7f" + flashName + " \u00a7a" + pct;
            case XP_AND_PERCENT -> "\u00a7a+" + String.format("%,d", flashXp) + " \u00a7f" + flashName
                    + " XP \u00a77(" + pct + ")";
        };
        int w = mc.field_1772.method_1727(text) + 8;
        int sw = mc.method_22683().method_4486();
        // When in is 0, the card sits its width plus 4 px beyond the screen edge.
        int slide = (int) ((1f - in) * (w + 4));
        int x = config.xpFlashSide == ModConfig.XpFlashSide.LEFT ? 4 - slide : sw - w - 4 + slide;
        int y = mc.method_22683().method_4502() / 3;
        // The font renderer draws an alpha below 4 as opaque, so the floor keeps fading text from
        // flashing solid.
        int alpha = Math.max(4, (int) (in * 255));
        g.method_25294(x, y, x + w, y + 14, ((int) (in * 144)) << 24);
        g.method_51433(mc.field_1772, text, x + 4, y + 3, (alpha << 24) | 0xFFFFFF, true);
    }

    private static ProfessionTracker.Entry find(String name) {
        // Returns the first case-insensitive match, or null.
        for (ProfessionTracker.Entry e : ProfessionTracker.professions) if (e.name.equalsIgnoreCase(name)) return e;
        return null;
    }

    private static List<String> lore(class_1799 st) {
        class_9290 l = st.method_57824(class_9334.field_49632);
        List<String> out = new ArrayList<>();
        // An item with no lore gives an empty list.
        if (l != null) for (class_2561 c : l.comp_2400()) out.add(c.getString().replaceAll("\u00a7.", ""));
        return out;
    }

    private static String after(String s) {
        int i = s.indexOf(':');
        // Returns the text after the first colon, or the whole string when there is none.
        return i >= 0 ? s.substring(i + 1).trim() : s;
    }

    private static int firstInt(String s) {
        Matcher m = INT.matcher(s);
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }

    private static float parseFloat(String s) {
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /** "1,250" to 1250; past int range gives the largest int. */
    private static int number(String s) {
        // For example, "99,999,999,999" gives 2147483647.
        return (int) Math.min(Integer.MAX_VALUE, Long.parseLong(s.replace(",", "")));
    }
}
