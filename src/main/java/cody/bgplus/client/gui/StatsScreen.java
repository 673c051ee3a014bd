/*
 * Shows a scrollable, tabbed list of statistics lines built from the loot, profession, fishing and
 * supply-drop trackers, plus community data fetched over the network. Setup makes one button per
 * tab and clears the cached lines. Rendering rebuilds that cache from lines() when it is missing
 * or older than one second, so tracker changes appear without rebuilding every frame. The
 * community fetch chains two requests and hands the combined lines to the client thread, where
 * community and shown are replaced together.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.SessionTracker;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.stats.FishingTracker;
import cody.bgplus.client.stats.LootRecord;
import cody.bgplus.client.stats.LootStatsTracker;
import cody.bgplus.client.stats.SupplyDropTracker;
import cody.bgplus.client.stats.TrackedDimension;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Statistics screen with tabs Loot / XP / Fishing / Supply / Community. The text is drawn at
 * {@code statsScreenScalePercent}; the Community tab is fetched from the community server.
 */
@Environment(EnvType.CLIENT)
public class StatsScreen extends class_437 {

    /**
     * Order matches the tab indices used by lines(): 0 Loot, 1 XP, 2 Fishing, 3 Supply, and any
     * other index, here only 4, falls to the Community branch.
     */
    private static final String[] TABS = {"Loot", "XP", "Fishing", "Supply", "Community"};
    /**
     * A fixed UTC zone makes the same timestamp print identically on every client, whatever its
     * local time zone.
     */
    private static final DateTimeFormatter ABSOLUTE = DateTimeFormatter.ofPattern("MM/dd HH:mm").withZone(ZoneOffset.UTC);

    /**
     * Index into TABS; it survives widget rebuilds because setup reads it to highlight the active
     * button.
     */
    private int tab = 0;
    /**
     * Index of the first line drawn; each wheel notch moves it three lines and it never goes below
     * zero.
     */
    private int scroll = 0;
    /** Community tab lines; null until the first fetch answers. */
    private List<String> community;
    /**
     * Set once a request has gone out, so revisiting the Community tab does not fetch again; it
     * stays false when no token is configured, so a later visit retries.
     */
    private boolean communityRequested;
    /** The tab's lines as last built: rebuilt on a tab switch, when the community answers, or after 1 s. */
    private List<String> shown;
    /**
     * Wall-clock time of the last rebuild of shown, compared in render for the one-second refresh.
     */
    private long shownMs;

    public StatsScreen() {
        super(class_2561.method_43470("Statistics"));
    }

    @Override
    protected void method_25426() {
        // Buttons are 64 wide and placed every 68 pixels from x 10, so the five tabs span 10 to
        // 346.
        int x = 10;
        for (int i = 0; i < TABS.length; i++) {
            // Copy of the loop index for the lambda, which can only capture effectively final
            // values.
            int t = i;
            // The active tab's label carries the §e prefix, which is why a switch re-runs this
            // setup to rebuild every button.
            this.method_37063(new FlatButton(x, 8, 64, 18, class_2561.method_43470((i == tab ? "§e" : "") + TABS[i]), b -> {
                tab = t;
                scroll = 0;
                this.method_41843();
            }));
            x += 68;
        }
        // Forces the next render to build lines for the possibly new tab instead of waiting out
        // the one-second timer.
        shown = null;
        // Community data is requested only on the first visit to tab 4 that has a token.
        if (tab == 4 && !communityRequested) fetchCommunity();
    }

    /** The current tab's text lines. */
    List<String> lines() {
        List<String> out = new ArrayList<>();
        switch (tab) {
            case 0 -> {
                for (TrackedDimension dim : TrackedDimension.values()) {
                    List<LootRecord> records = LootStatsTracker.get().query(dim.id, 0L);
                    out.add("§e" + dim.id + "§7: " + records.size() + " chests");
                    // LinkedHashMap keeps first-seen order, and the stable sort below preserves it
                    // among items with equal totals.
                    Map<String, Integer> totals = new LinkedHashMap<>();
                    for (LootRecord r : records)
                        for (LootRecord.ItemEntry it : r.items) totals.merge(it.displayName, it.count, Integer::sum);
                    totals.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                            .forEach(e -> out.add("  §f" + e.getKey() + " §7x" + e.getValue()));
                }
            }
            case 1 -> {
                for (ProfessionTracker.Entry e : ProfessionTracker.professions) {
                    out.add("§e" + e.name + " §f" + e.level + " §7" + e.currentXP + "/" + e.maxXP
                            + "  avg " + perHour(e.allTimeAvgXpRatePerMs()) + "/h  peak " + perHour(e.peakXpRatePerMs) + "/h");
                }
                Map<String, Long> session = SessionTracker.xpDescending();
                if (!session.isEmpty()) out.add("§eThis session");
                session.forEach((name, xp) -> out.add("  §f" + name + " §7+" + xp + " XP"));
                // The list can be empty here only when there are no professions and the session
                // map is empty.
                if (out.isEmpty()) out.add("§7No XP read yet.");
            }
            case 2 -> {
                List<FishingTracker.Catch> catches = FishingTracker.get().catches();
                out.add("§e" + catches.size() + " catches");
                // Walks backwards, so the last catch in the tracker's list is shown first.
                for (int i = catches.size() - 1; i >= 0; i--) {
                    FishingTracker.Catch c = catches.get(i);
                    // A size of zero or less omits the cm part, and either personal-best flag
                    // prints a single PB tag.
                    out.add("  §f" + c.name + (c.sizeCm > 0 ? " §7" + c.sizeCm + " cm" : "")
                            + (c.discovery ? " §bnew" : "") + (c.bigPb || c.smallPb ? " §6PB" : ""));
                }
            }
            case 3 -> {
                // Read on every rebuild, so toggling the setting shows within a second.
                boolean absolute = ModConfig.get().supplyDropAbsoluteTimestamp;
                long now = System.currentTimeMillis();
                for (SupplyDropTracker.SupplyDrop d : SupplyDropTracker.get().allDrops()) {
                    out.add("§f" + d.landX + ", " + d.landY + ", " + d.landZ + " §7by " + d.submittedBy + " "
                            + age(d.landedMs, now, absolute)
                            + (d.collected ? " §acollected by " + d.collectedBy : ""));
                }
                if (out.isEmpty()) out.add("§7No supply drops recorded.");
            }
            default -> {
                // A blank token is checked before community, so this message shows even when data
                // was fetched earlier.
                if (ModConfig.get().communityToken.isBlank()) out.add("§7Connect to the community (Settings) to see its stats.");
                else if (community == null) out.add("§7Loading…");
                else out.addAll(community);
            }
        }
        return out;
    }

    /** Age of a timestamp: relative ("2h ago"), or {@code MM/dd HH:mm} in UTC. */
    static String age(long ms, long now, boolean absolute) {
        if (absolute) return ABSOLUTE.format(Instant.ofEpochMilli(ms));
        // A timestamp in the future gives a negative difference and prints just now.
        long d = now - ms;
        if (d < 60_000) return "just now";
        // Units are truncated: 90 minutes (5,400,000 ms) is at least an hour and under a day, so
        // it prints 1h ago.
        if (d < 3_600_000) return (d / 60_000) + "m ago";
        if (d < 86_400_000) return (d / 3_600_000) + "h ago";
        return (d / 86_400_000) + "d ago";
    }

    private static long perHour(float perMs) {
        // Per-millisecond rate to per hour, rounded: 0.5 × 3,600,000 gives 1,800,000; the double
        // constant widens the product.
        return Math.round(perMs * 3_600_000.0);
    }

    private void fetchCommunity() {
        ModConfig c = ModConfig.get();
        // With no token nothing is sent and communityRequested stays false, so a later visit
        // retries.
        if (c.communityToken.isBlank()) return;
        communityRequested = true;
        class_310 mc = class_310.method_1551();
        // Filled across both callbacks and published only after the second finishes, so the tab
        // never shows a partial list; if either request never calls back, the tab stays on
        // Loading.
        List<String> data = new ArrayList<>();
        CommunityClient.fetchCommunityData(c.communityEndpointUrl, c.communityToken, d -> {
            data.add("§eFishing leaderboard");
            for (CommunityClient.FishLeaderboardEntry f : d.fishingLeaderboard())
                data.add("  §f" + f.username() + " §7" + f.totalCatches() + " catches, biggest " + f.biggestCm() + " cm");
            data.add("§eCommunity loot §7(" + d.lootSummary().chestCount() + " chests)");
            for (CommunityClient.CommunityLootItem it : d.lootSummary().items())
                data.add("  §f" + it.displayName() + " §7x" + it.total() + " in " + it.chests() + " chests");
            // The player request is sent only after the community data has arrived.
            CommunityClient.fetchPlayerStats(c.communityEndpointUrl, c.communityToken, players -> {
                data.add("§ePlayer leaderboard");
                for (CommunityClient.PlayerStats p : players)
                    data.add("  §f" + p.username() + " §7level " + p.classLevel() + ", " + p.coins() + " coins");
                // The result is handed to the client thread, so community and shown are written on
                // the thread that renders them.
                mc.execute(() -> {
                    community = data;
                    // Clearing shown makes the next frame show the data at once instead of after
                    // the timer.
                    shown = null;
                });
            });
        });
    }

    @Override
    public boolean method_25401(double mx, double my, double h, double v) {
        // signum turns any wheel amount into a three-line step; positive v lowers the index,
        // clamped at zero here, and render clamps the upper end.
        scroll = Math.max(0, scroll - (int) Math.signum(v) * 3);
        return true;
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25420(g, mx, my, delta);
        super.method_25394(g, mx, my, delta);
        // Config percent to a factor, e.g. 150 gives 1.5; everything between the push and the pop
        // below is drawn at this scale.
        float s = ModConfig.get().statsScreenScalePercent / 100f;
        g.method_51448().method_22903();
        g.method_51448().method_22905(s, s, 1f);
        // The y value is divided by s so the title lands at 34 screen pixels at any scale, while x
        // stays 10 in scaled units.
        g.method_51439(this.field_22793, class_2561.method_43470(TABS[tab]).method_27692(class_124.field_1065),
                10, (int) (34 / s), 0xFFFFD700, true);
        long now = System.currentTimeMillis();
        // Rebuilds at most once a second, or at once after shown was cleared.
        if (shown == null || now - shownMs > 1000L) {
            shown = lines();
            shownMs = now;
        }
        List<String> lines = shown;
        int y = (int) (48 / s);
        // The start index is clamped to the last line, so over-scrolling still shows one line. The
        // stop test converts the screen height into scaled units, e.g. height 240 at s 2 stops
        // lines at y 110.
        for (int i = Math.min(scroll, Math.max(0, lines.size() - 1)); i < lines.size() && y < this.field_22790 / s - 10; i++) {
            g.method_51433(this.field_22793, lines.get(i), 10, y, 0xFFFFFFFF, false);
            // Fixed 11-unit line pitch in scaled space.
            y += 11;
        }
        // Pops the scale pushed above; the push and the pop must stay paired.
        g.method_51448().method_22909();
    }

    @Override public boolean method_25421() { return false; }
}
