package cody.bgplus.client.features;

import cody.bgplus.client.CoinTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.SessionTracker;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.hud.BgplusHud;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import me.shedaniel.autoconfig.AutoConfig;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Coin counter: the balance from the server's balance reply plus the coins picked up since, a
 * "+N" for recent pickups and an optional coins-per-minute/hour rate.
 */
@Environment(EnvType.CLIENT)
public class CoinHudFeature {

    // The server's exact line texts are not in the tree; these are the plainest forms of a coin
    // pickup, the balance reply, a quest/bounty reward and a bank deposit by a named player.
    public static final Pattern COIN_PATTERN = Pattern.compile("You picked up (\\d+) Coins?");
    /**
     * Both ',' and '.' are captured. currentBalance strips only commas, so "1,234.50" reads as
     * 1234.5.
     */
    public static final Pattern BALANCE_PATTERN = Pattern.compile("Balance: ([\\d,.]+)");
    public static final Pattern QUEST_COIN_PATTERN = Pattern.compile("(?:Quest|Bounty) reward: ([\\d,]+) Coins?");
    public static final Pattern BANK_DEPOSIT_PATTERN = Pattern.compile("([A-Za-z0-9_]+) deposited [\\d,.]+ Coins?");

    private static final int LINE_H = 10;

    /** Coins found since the last balance reply; the estimate is the reply plus these. */
    private static long foundSinceReply = 0;
    /** The "+N" shown beside the balance: pickups summed while they come within coinDebounceSeconds. */
    private static long recentGain = 0;
    private static long lastGainMs = 0;
    /** Last balance change, for the fade when the widget is not always visible. */
    private static long lastChangeMs = 0;
    /** Coins per finished rate interval, newest last, at most coinRateBacklog of them. */
    private static final ArrayDeque<Long> rateSamples = new ArrayDeque<>();
    private static long intervalCoins = 0;
    /**
     * The first rate interval starts when the class loads.
     */
    private static long intervalStartMs = System.currentTimeMillis();
    private int refreshTicks = 0;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1755 instanceof HudLayoutScreen) return; // the editor draws the preview
            if (mc.field_1724 == null) return;
            if (!ModConfig.get().coinCounterEnabled) return;
            if (!ServerGuard.isAllowed()) return;
            renderWidget(g, mc, ModConfig.get(), false);
        });
    }

    private void onTick(class_310 mc) {
        if (mc.field_1724 == null) return;
        ModConfig cfg = ModConfig.get();
        if (!cfg.coinCounterEnabled || !ServerGuard.isAllowed()) return;
        // At 20 ticks a second, 30 seconds means a request every 600 ticks. A value of 0 or less
        // asks on every tick.
        if (++refreshTicks >= cfg.balanceRefreshSeconds * 20) {
            refreshTicks = 0;
            requestBalance();
        }
        long now = System.currentTimeMillis();
        if (now - intervalStartMs >= cfg.coinRateUpdateMinutes * 60_000L) {
            // The interval closes on the first tick after its length has passed. The backlog keeps
            // at least one sample.
            rateSamples.addLast(intervalCoins);
            while (rateSamples.size() > Math.max(1, cfg.coinRateBacklog)) rateSamples.removeFirst();
            intervalCoins = 0;
            intervalStartMs = now;
        }
    }

    /** A pickup or reward of {@code coins}: session and lifetime totals grow, the estimate with them. */
    public static void onCoinFound(int coins) {
        long now = System.currentTimeMillis();
        SessionTracker.addCoins(coins);
        ModConfig cfg = ModConfig.get();
        cfg.lifetimeCoinsCollected += coins;
        // The config is saved on each pickup, so the lifetime total is on disk after every one.
        AutoConfig.getConfigHolder(ModConfig.class).save();
        foundSinceReply += coins;
        intervalCoins += coins;
        // The window runs from the last pickup. Example: with a 3 s debounce, 5 at 0 s and 7 at 2
        // s show +12, and a pickup at 6 s starts over at its own amount.
        recentGain = now - lastGainMs < cfg.coinDebounceSeconds * 1000L ? recentGain + coins : coins;
        lastGainMs = now;
        lastChangeMs = now;
    }

    /** The server's balance reply, kept as sent; coins found before it are already in it. */
    public static void onBalanceReceived(String raw) {
        CoinTracker.balance = raw;
        // The reply already includes earlier finds, so counting restarts from it.
        foundSinceReply = 0;
        lastChangeMs = System.currentTimeMillis();
    }

    /** Asks the server for the balance; the reply line is hidden by the chat hook. */
    public static void requestBalance() {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) return;
        // The balance command is not in the tree; "balance" is the plainest one.
        mc.field_1724.field_3944.method_45730("balance");
    }

    /** Last reply plus coins found since; below 0 while no reply has come. */
    public static float currentBalance() {
        try {
            return Float.parseFloat(CoinTracker.balance.replace(",", "")) + foundSinceReply;
        } catch (NumberFormatException e) {
            return -1f;
        }
    }

    /** The last reply as sent; changes only when a new reply arrives. */
    public static String balanceRaw() {
        return CoinTracker.balance;
    }

    private record Part(String text, int x, int y) {}

    /** The widget's lines relative to the balance line's origin. */
    private static List<Part> layout(class_310 mc, ModConfig cfg, boolean preview) {
        long now = System.currentTimeMillis();
        float bal = preview ? 12_345f : currentBalance();
        // The value is truncated to whole coins and grouped with commas, so 12345 shows "12,345".
        // A negative balance shows "---".
        String balText = "§6Coins: §e" + (bal < 0 ? "---" : String.format(Locale.ROOT, "%,d", (long) bal));
        List<Part> parts = new ArrayList<>();
        parts.add(new Part(balText, 0, 0));
        int above = 0, below = 0;
        // The "+N" disappears coinDebounceSeconds after the last pickup.
        long gain = preview ? 25 : (now - lastGainMs < cfg.coinDebounceSeconds * 1000L ? recentGain : 0);
        if (gain > 0) {
            String g = "§a+" + gain;
            switch (cfg.coinCounterSide) {
                // above and below count lines, so a rate shown above the gain sits at -20.
                case TOP -> parts.add(new Part(g, 0, -LINE_H * ++above));
                case BOTTOM -> parts.add(new Part(g, 0, LINE_H * ++below));
                // The gain's right edge sits 4 px left of the balance origin.
                case LEFT -> parts.add(new Part(g, -4 - mc.field_1772.method_1727(g), 0));
                case RIGHT -> parts.add(new Part(g, mc.field_1772.method_1727(balText) + 4, 0));
            }
        }
        if (cfg.showCoinRate && (preview || !rateSamples.isEmpty())) {
            long sum = 0;
            for (long s : rateSamples) sum += s;
            // This averages per minute over all kept samples. Example: samples 120 and 80 over
            // 5-minute intervals give 200/(2×5) = 20/min, or 1,200/hr.
            double perMin = preview ? 42 : sum / (double) (rateSamples.size() * Math.max(1, cfg.coinRateUpdateMinutes));
            String rate = cfg.coinRateUnit == ModConfig.CoinRateUnit.PER_HOUR
                    ? String.format(Locale.ROOT, "§7%,.0f/hr", perMin * 60)
                    : String.format(Locale.ROOT, "§7%,.1f/min", perMin);
            parts.add(new Part(rate, 0, cfg.coinRateAbove ? -LINE_H * ++above : LINE_H * ++below));
        }
        return parts;
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean editorPreview) {
        float alpha = 1f;
        if (!editorPreview && !config.alwaysVisible) {
            // Fully shown for fadeOutSeconds after the last change, then gone over one second.
            long age = System.currentTimeMillis() - lastChangeMs - config.fadeOutSeconds * 1000L;
            // Example: with fadeOutSeconds 5 the widget is full for 5 s after the last change,
            // then fades linearly over 1 s. It is hidden below 0.02.
            alpha = age <= 0 ? 1f : 1f - age / 1000f;
            if (alpha <= 0.02f) return;
        }
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416((int) (config.balanceWidgetX * screenW), (int) (config.balanceWidgetY * screenH), 200.0f);
        pose.method_22905(config.widgetScale, config.widgetScale, 1.0f);
        // Alpha goes in the top byte, on a white base.
        int col = ((int) (alpha * 255) << 24) | 0xFFFFFF;
        for (Part p : layout(mc, config, editorPreview)) {
            g.method_51433(mc.field_1772, p.text(), p.x(), p.y(), col, true);
        }
        pose.method_22909();
    }

    /** Screen-space bounds {@code {x, y, w, h}} of the preview layout, for the layout editor. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        // The box starts at 0, so the balance origin is always inside. It grows to include parts
        // left of or above it.
        int minX = 0, minY = 0, maxX = 0, maxY = 0;
        // The preview layout always has the gain line, and also the rate line when showCoinRate is
        // on.
        for (Part p : layout(mc, config, true)) {
            minX = Math.min(minX, p.x());
            minY = Math.min(minY, p.y());
            maxX = Math.max(maxX, p.x() + mc.field_1772.method_1727(p.text()));
            maxY = Math.max(maxY, p.y() + mc.field_1772.field_2000);
        }
        float s = config.widgetScale;
        // Offsets to the left of or above the origin are scaled, like the drawn parts.
        return new int[]{
                (int) (config.balanceWidgetX * mc.method_22683().method_4486() + minX * s),
                (int) (config.balanceWidgetY * mc.method_22683().method_4502() + minY * s),
                (int) ((maxX - minX) * s),
                (int) ((maxY - minY) * s)
        };
    }
}
