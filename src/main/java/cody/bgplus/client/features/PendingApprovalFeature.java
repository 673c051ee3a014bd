/*
 * Tracks pending community access requests for admin users. It shows their count as a HUD badge
 * and sends a chat and sound alert when new names appear. Joining a server resets all state and
 * schedules the first poll 18 s later. After that, the end-of-tick handler starts at most one poll
 * at a time, spaced 45 s apart. Each poll's result is handled on the client thread: it replaces
 * the name list and count, then compares the lowercased names against the previous poll. The first
 * result after a join only primes that comparison and never alerts. The layout editor reuses
 * `render` and `getWidgetBounds` with a preview count of at least 1.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.hud.BgplusHud;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_4587;

/**
 * Community pending-approval tracker. Admins see a small HUD widget showing
 * how many access requests are waiting. Polls the admin pending list every
 * ~45s and pings in-game when new ones land.
 */
@Environment(EnvType.CLIENT)
public final class PendingApprovalFeature {
    /**
     * The next poll is scheduled from the moment a poll starts, not from when its answer arrives.
     */
    private static final long POLL_MS = 45_000L;
    private static final int PANEL_ARGB = 0xA0000000;

    /**
     * Both `pendingCount` and `pendingNames` are written only inside the poll callback, which runs
     * through `client.execute`. `volatile` lets readers of `count()` and `names()` see the latest
     * values.
     */
    private static volatile int pendingCount = 0;
    private static volatile List<String> pendingNames = List.of();

    /** Live pending-request count. No side effects. */
    public static int count() { return pendingCount; }

    /** Current pending usernames, or empty. No side effects. */
    public static List<String> names() { return pendingNames; }
    /**
     * Holds the lowercased names from the previous poll, guarded by its own monitor. Because of
     * the lowercasing, "Alice" and "alice" count as the same request.
     */
    private static final Set<String> seen = new HashSet<>();
    private static volatile boolean seeded = false;
    /**
     * A value of 0 means nothing is scheduled, so the tick handler never polls until a JOIN event
     * sets a due time.
     */
    private static volatile long pollDueMs = 0;
    private static volatile boolean inFlight = false;

    public void register() {
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
            // The reset keeps the last server's requests from carrying over, and `seeded=false`
            // makes the first answer prime `seen` silently.
            pollDueMs = System.currentTimeMillis() + 18_000L;
            seeded = false; synchronized (seen) { seen.clear(); } pendingCount = 0; pendingNames = List.of();
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null || !ServerGuard.isAllowed()) return;
            ModConfig cfg = ModConfig.get();
            if (!"admin".equalsIgnoreCase(cfg.communityRole)) return; // staff-only
            if (cfg.communityToken.isBlank() || cfg.communityEndpointUrl.isBlank()) return;
            long now = System.currentTimeMillis();
            // `inFlight` stops overlapping requests. Ticks that arrive while offline leave
            // `pollDueMs` unchanged, so the poll runs on the first online tick after it falls due.
            if (inFlight || pollDueMs == 0 || now < pollDueMs || !NetGuard.online()) return;
            // Example: a poll starting at now=100000 sets the next due time to 145000, whether or
            // not this request has answered yet.
            inFlight = true; pollDueMs = now + POLL_MS;
            poll(client, cfg);
        });

        BgplusHud.register((g, tickDelta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
            // Skipped while the layout editor is open, because the editor draws its own preview
            // through `render(..., true)`.
            if (mc.field_1755 instanceof HudLayoutScreen) return; // editor draws preview
            ModConfig cfg = ModConfig.get();
            if (!cfg.pendingWidgetEnabled || pendingCount <= 0) return;
            if (!"admin".equalsIgnoreCase(cfg.communityRole)) return;
            render(g, mc, cfg, false);
        });
    }

    private static void poll(class_310 client, ModConfig cfg) {
        CommunityClient.adminFetchPending(cfg.communityEndpointUrl, cfg.communityToken, pending ->
            client.execute(() -> {
                inFlight = false;
                List<String> names = new java.util.ArrayList<>();
                for (CommunityClient.PlayerInfo p : pending) names.add(p.username());
                pendingNames = names;
                pendingCount = names.size();
                Set<String> current = new HashSet<>();
                for (String n : names) current.add(n.toLowerCase());
                List<String> fresh = new java.util.ArrayList<>();
                synchronized (seen) {
                    // `fresh` keeps the original casing for display. Example: `seen`={alice} and
                    // names=[Alice, Bob] gives fresh=[Bob] and `seen`={alice, bob}.
                    for (String n : names) if (!seen.contains(n.toLowerCase())) fresh.add(n);
                    // `seen` is replaced rather than merged, so a name that drops off and later
                    // returns alerts again.
                    seen.clear(); seen.addAll(current);
                }
                // This check comes after `seen` is refilled, so the first result after a join
                // becomes the baseline without a ping.
                if (!seeded) { seeded = true; return; } // learn current set silently
                if (fresh.isEmpty()) return;
                ping(client, fresh);
            }));
    }

    private static void ping(class_310 client, List<String> fresh) {
        StringBuilder who = new StringBuilder();
        // The names are joined with a grey comma, and each name is switched back to white.
        // Example: [A, B] becomes "A§7, §fB".
        for (String n : fresh) { if (who.length() > 0) who.append("§7, §f"); who.append(n); }
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(
                "§6[Blockgame+] §eNew access request: §f" + who + " §7(" + pendingCount + " pending) - §f/bgplus pending"), false);
        }
        // If the sound lookup or playback throws, the alert is reduced to the chat message already
        // sent.
        try {
            class_3414 ev = class_3414.method_47908(class_2960.method_60654("minecraft:block.amethyst_block.chime"));
            client.method_1483().method_4873(class_1109.method_4757(ev, 1.0f, 0.7f));
        } catch (Exception ignored) {}
    }

    private static String badgeText(int n) {
        return "§e§l!§r §6" + n + " pending";
    }

    /** Also used by the layout editor for its live preview. */
    public static void render(class_332 g, class_310 mc, ModConfig cfg, boolean editorPreview) {
        // In the editor at least 1 is shown, so there is always a badge to position.
        int n = editorPreview ? Math.max(1, pendingCount) : pendingCount;
        String text = badgeText(n);
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        // The config coordinates are fractions of the scaled window. Example: 0.5 × 480 gives
        // y=240.
        int x = (int) (cfg.pendingWidgetX * screenW);
        int y = (int) (cfg.pendingWidgetY * screenH);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(x, y, 200.0f);
        pose.method_22905(cfg.pendingWidgetScale, cfg.pendingWidgetScale, 1.0f);
        // The panel starts at (-3, -2). Adding 6 to the width and 4 to the height gives 3 px of
        // horizontal and 2 px of vertical padding around the text.
        int w = mc.field_1772.method_1727(text) + 6;
        int h = mc.field_1772.field_2000 + 4;
        g.method_25294(-3, -2, -3 + w, -2 + h, PANEL_ARGB);
        g.method_51439(mc.field_1772, class_2561.method_43470(text), 0, 0, 0xFFFFFFFF, true);
        pose.method_22909();
    }

    /**
     * Returns {x, y, width, height}. The width and height are the text size times the scale,
     * without the panel padding. The count is at least 1, to match the preview.
     */
    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        int screenW = mc.method_22683().method_4486();
        int screenH = mc.method_22683().method_4502();
        String text = badgeText(Math.max(1, pendingCount));
        float scale = cfg.pendingWidgetScale;
        int[] bounds = new int[4];
        bounds[0] = (int) (cfg.pendingWidgetX * screenW);
        bounds[1] = (int) (cfg.pendingWidgetY * screenH);
        bounds[2] = (int) (mc.field_1772.method_1727(text) * scale);
        bounds[3] = (int) (mc.field_1772.field_2000 * scale);
        return bounds;
    }
}
