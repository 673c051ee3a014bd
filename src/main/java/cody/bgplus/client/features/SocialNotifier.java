/*
 * Polls the community service for friends, DM summaries and followed forum threads, and raises a
 * toast with a sound for each change since the previous poll. The client tick gates polling on a
 * connected player, an allowed server, network reachability, config switches and a non-blank
 * token, then starts three fetches at most once every 45 seconds. Each fetch's callback is passed
 * to the client's execute, so the diff methods and the shared snapshot state they update run on
 * the client thread. Each diff stores its first result silently as a baseline and only notifies on
 * later differences. A disconnect clears every snapshot so the next session baselines again.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.NetGuard;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3417;
import net.minecraft.class_370;

/**
 * Watches friend requests, DM activity, and forum replies, and beeps + toasts
 * when something new arrives.
 */
@Environment(EnvType.CLIENT)
public final class SocialNotifier {
    private SocialNotifier() {}

    /** Poll every ~45s. */
    private static final long POLL_MS = 45_000L;
    /**
     * Zero means the next allowed tick polls at once, since the current time minus zero exceeds
     * the interval.
     */
    private static volatile long lastPoll = 0L;

    /** Forget the poll timer so the next tick refreshes immediately. */
    public static void pokeNow() { lastPoll = 0L; }

    /** Baseline + previous snapshots (lowercased names). First poll only baselines (no spam on join). */
    private static boolean baseline = false;
    /**
     * Reassigned wholesale by snapshot rather than mutated, so diff always compares against the
     * whole previous list.
     */
    private static Set<String> prevIncoming = new HashSet<>();
    private static Set<String> prevOutgoing = new HashSet<>();
    private static Set<String> prevFriends  = new HashSet<>();

    /** Same baseline-then-diff pattern for DMs: conv key → last-seen unread count. */
    private static boolean dmBaseline = false;
    /**
     * Keys are lowercased user names, so case changes in the server's reply do not look like a new
     * conversation.
     */
    private static final Map<String, Integer> prevUnread = new HashMap<>();

    /** Same baseline-then-diff for followed threads: ids of threads that had new replies. */
    private static boolean followBaseline = false;
    private static final Set<Integer> prevFollowNew = new HashSet<>();

    public static void register() {
        // Resetting on disconnect keeps the previous session's state from being compared against a
        // different server's first reply.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> reset());
        ClientTickEvents.END_CLIENT_TICK.register(SocialNotifier::tick);
    }

    private static void reset() {
        baseline = false;
        dmBaseline = false;
        followBaseline = false;
        lastPoll = 0L;
        prevIncoming.clear();
        prevOutgoing.clear();
        prevFriends.clear();
        prevUnread.clear();
        prevFollowNew.clear();
    }

    private static void tick(class_310 mc) {
        if (mc.field_1724 == null) return;
        // Only poll while connected to an allowed server.
        if (!ServerGuard.isAllowed()) return;
        if (!NetGuard.online()) return;
        ModConfig c = ModConfig.get();
        if (!c.socialEnabled || !c.socialNotificationsEnabled || c.communityToken.isBlank()) return;
        long now = System.currentTimeMillis();
        // With a poll at time t, ticks before t + 45000 ms return here. lastPoll is set before the
        // fetches start, so a fetch that never answers still waits the full interval.
        if (now - lastPoll < POLL_MS) return;
        lastPoll = now;
        CommunityClient.fetchFriends(c.communityEndpointUrl, c.communityToken,
            f -> mc.execute(() -> diff(mc, f)));
        CommunityClient.fetchDmSummary(c.communityEndpointUrl, c.communityToken,
            s -> mc.execute(() -> dmDiff(mc, s)));
        CommunityClient.fetchForumFollows(c.communityEndpointUrl, c.communityToken,
            fl -> mc.execute(() -> followDiff(mc, fl)));
    }

    private static void followDiff(class_310 mc, List<CommunityClient.ForumFollow> follows) {
        Set<Integer> nowNew = new HashSet<>();
        // Every thread with new replies is collected for the next comparison, whether or not it
        // triggers a toast now.
        for (CommunityClient.ForumFollow f : follows) if (f.hasNew()) nowNew.add(f.threadId());
        if (followBaseline) {
            for (CommunityClient.ForumFollow f : follows) {
                // A thread that stays new across polls toasts once. It toasts again only after a
                // poll where it was not new.
                if (f.hasNew() && !prevFollowNew.contains(f.threadId())) {
                    notify(mc, "\u00A7bNew forum reply", "\u00A7f" + f.title());
                }
            }
        }
        prevFollowNew.clear();
        prevFollowNew.addAll(nowNew);
        followBaseline = true;
    }

    private static void dmDiff(class_310 mc, CommunityClient.DmSummary s) {
        Map<String, Integer> now = new HashMap<>();
        for (CommunityClient.DmConversation c : s.conversations()) now.put(c.user().toLowerCase(Locale.ROOT), c.unread());
        if (dmBaseline) {
            for (CommunityClient.DmConversation c : s.conversations()) {
                // A conversation missing last time counts as 0 unread, so a new conversation with
                // 1 unread toasts. A count going from 2 to 3 toasts, and 3 to 3 does not.
                int prev = prevUnread.getOrDefault(c.user().toLowerCase(Locale.ROOT), 0);
                if (c.unread() > prev) notify(mc, "\u00A7b\u2709 " + c.user(), "\u00A7f" + c.lastBody());
            }
        }
        prevUnread.clear();
        prevUnread.putAll(now);
        dmBaseline = true;
    }

    private static void diff(class_310 mc, CommunityClient.Friends f) {
        // The first reply after a reset only records state, so existing requests do not toast on
        // join.
        if (!baseline) { snapshot(f); baseline = true; return; } // baseline only — no toast/beep
        for (String name : f.incoming()) {
            if (!prevIncoming.contains(name.toLowerCase(Locale.ROOT))) {
                notify(mc, "\u00A7b\u2666 Friend Request", "\u00A7f" + name + " \u00A77wants to be friends");
            }
        }
        for (String name : f.friends()) {
            // Only names that were in the previous outgoing list count as accepted. A friend added
            // any other way gets no toast.
            if (!prevFriends.contains(name.toLowerCase(Locale.ROOT))
                    && prevOutgoing.contains(name.toLowerCase(Locale.ROOT))) {
                notify(mc, "\u00A7a\u2666 Friend Added", "\u00A7f" + name + " \u00A77accepted your request");
            }
        }
        snapshot(f);
    }

    private static void snapshot(CommunityClient.Friends f) {
        prevIncoming = lower(f.incoming());
        prevOutgoing = lower(f.outgoing());
        prevFriends  = lower(f.friends());
    }

    private static Set<String> lower(List<String> in) {
        Set<String> out = new HashSet<>();
        for (String s : in) out.add(s.toLowerCase(Locale.ROOT));
        return out;
    }

    /** Toast banner + master beep. */
    private static void notify(class_310 mc, String title, String msg) {
        class_370.method_27024(mc.method_1566(), class_370.class_9037.field_47588,
            class_2561.method_43470(title), class_2561.method_43470(msg));
        mc.method_1483().method_4873(class_1109.method_4757(class_3417.field_26980, 1.2f, 0.5f));
    }
}
