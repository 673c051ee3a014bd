/*
 * Reads each system chat packet at the head of method_43596 and routes its plain text to trackers
 * and HUD features, cancelling the packet where a feature hides the line. Nothing happens unless
 * method_18854 on the client instance is true, the packet is not an action bar line and
 * ServerGuard allows it. Checks run in a fixed order and most matches return, so a line usually
 * feeds one handler; the cooldown line when not suppressed and the death line fall through to
 * later checks. Values are parsed here and captured, while tracker updates are mostly queued
 * through execute on the client instance.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.CooldownTracker;
import cody.bgplus.client.PartyTracker;
import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.CoinHudFeature;
import cody.bgplus.client.features.DeathWaypointFeature;
import cody.bgplus.client.features.LeaderboardFeature;
import cody.bgplus.client.features.PartyFeature;
import cody.bgplus.client.features.SpellCyclerFeature;
import cody.bgplus.client.stats.FishingTracker;
import cody.bgplus.client.stats.SupplyDropTracker;
import cody.bgplus.client.talents.TalentsFeature;
import cody.bgplus.client.tutorial.TutorialEngine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1799;
import net.minecraft.class_2799;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_7439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_634.class)
public class ChatInterceptMixin {

    // [CD] 19.51s Cooldown Remaining
    private static final Pattern CD_PATTERN =
            Pattern.compile("\\[CD\\]\\s+([\\d.]+)s\\s+Cooldown Remaining");

    // Death message marker
    private static final String DEATH_MARKER = "[Grim Reaper]";

    // Fishing messages
    private static final Pattern FISH_CAUGHT_SIZED =
            Pattern.compile("You caught a ([^.]+)\\. (?:It's (HUGE|tiny)! )?([\\d.]+) cm / [\\d.]+ inches");
    /**
     * Anchored at the end, so a sized line such as "You caught a Cod. 12.3 cm / 4.84 inches" never
     * matches here; that line is taken by FISH_CAUGHT_SIZED, which is tried first anyway.
     */
    private static final Pattern FISH_CAUGHT_NO_SIZE =
            Pattern.compile("You caught a ([^.]+)\\.$");
    private static final Pattern FISH_REELED_IN =
            Pattern.compile("You reeled in some ([^.]+)\\.");
    private static final Pattern FISH_DISCOVERY =
            Pattern.compile("^Discovery! (.+)$");

    // Supply drops
    private static final Pattern SUPPLY_LANDED =
            Pattern.compile("A supply drop has landed in Myrkheim at (-?\\d+) (\\d+) (-?\\d+)\\.");
    /**
     * Group 1 is the player name and groups 2 to 4 are x, y, z; as in SUPPLY_LANDED, the y group
     * admits no minus sign.
     */
    private static final Pattern SUPPLY_COLLECTED =
            Pattern.compile("([A-Za-z0-9_]+) opened the supply drop at (-?\\d+) (\\d+) (-?\\d+)!");

    // Party HUD
    private static final Pattern PARTY_SELF_JOIN = Pattern.compile("You successfully joined .+?'s party\\.");
    private static final Pattern PARTY_SELF_LEFT = Pattern.compile("You left .+?'s party\\.");
    private static final Pattern PARTY_OTHER_JOIN = Pattern.compile("[A-Za-z0-9_]+ joined your party!");
    private static final Pattern PARTY_OTHER_LEFT = Pattern.compile("[A-Za-z0-9_]+ has left the party\\.");

    // Level-ups
    private static final Pattern CLASS_LEVELUP = Pattern.compile("you reached level (\\d+)!");
    /**
     * For "You are now level 12 in Mining!" group 1 gives level 12 and group 2 the name "Mining";
     * this pattern is tried before CLASS_LEVELUP.
     */
    private static final Pattern SKILL_LEVELUP = Pattern.compile("You are now level (\\d+) in (.+?)!");

    @Inject(method = "method_43596", at = @At("HEAD"), cancellable = true)
    private void onHandleSystemChat(class_7439 packet, CallbackInfo ci) {
        if (!class_310.method_1551().method_18854()) return;

        // Skip action bar messages — coins also appear there
        if (packet.comp_906()) return;

        if (!ServerGuard.isAllowed()) return;

        // All later matching runs on this one plain string, so formatting in the component plays
        // no part.
        String text = packet.comp_763().getString();

        // Coin counter — hide raw chat, rebuild balance from pickup lines and balance replies.
        Matcher coinM = CoinHudFeature.COIN_PATTERN.matcher(text);
        // Coin and balance lines are always hidden once matched, whatever the config says.
        if (coinM.find()) {
            int coins = Integer.parseInt(coinM.group(1));
            // The parsed count is captured so the HUD update runs later on the client thread.
            class_310.method_1551().execute(() -> CoinHudFeature.onCoinFound(coins));
            ci.cancel();
            return;
        }
        Matcher balM = CoinHudFeature.BALANCE_PATTERN.matcher(text);
        if (balM.find()) {
            // The balance is passed as raw text; parsing it is left to onBalanceReceived.
            String raw = balM.group(1);
            class_310.method_1551().execute(() -> CoinHudFeature.onBalanceReceived(raw));
            ci.cancel();
            return;
        }

        // Cooldown line: record it keyed by whatever was last cast. Optionally suppress the chat line.
        Matcher cdM = CD_PATTERN.matcher(text);
        if (cdM.find()) {
            // For "[CD] 19.51s Cooldown Remaining" group 1 gives secs = 19.51.
            float secs = Float.parseFloat(cdM.group(1));
            class_310 mc = class_310.method_1551();
            // resolve the cast item on the client thread; fall back to the main hand
            mc.execute(() -> {
                class_1799 held = SpellCyclerFeature.recentCastItem();
                // With no recent cast item and no player, class_1799.field_8037 becomes the
                // cooldown key.
                if (held == null) held = mc.field_1724 != null ? mc.field_1724.method_6047().method_7972() : class_1799.field_8037;
                CooldownTracker.set(held, secs);
            });
            // With suppression off the line is not cancelled and carries on into the later checks.
            if (ModConfig.get().cooldownSuppressChat) {
                ci.cancel();
                return;
            }
        }

        // Death — record the waypoint, then optionally auto-respawn and refresh data.
        if (text.contains(DEATH_MARKER)) {
            ModConfig config = ModConfig.get();

            // Called directly rather than queued, and before the auto-respawn check, so the
            // waypoint is recorded whether or not auto-respawn is on.
            DeathWaypointFeature.onDeath();

            if (config.deathAutoRespawn) {
                class_310 mc = class_310.method_1551();
                // Both waits happen on this separate thread so the handler itself never sleeps;
                // each step re-enters the client thread through execute.
                Thread t = new Thread(() -> {
                    try {
                        // Step 1: wait 2 s, then request the respawn on the client thread.
                        Thread.sleep(2000L);
                        mc.execute(() -> {
                            // The player may be gone by the time the delayed task runs; the step
                            // is then skipped.
                            if (mc.field_1724 == null) return;
                            mc.field_1724.field_3944.method_52787(
                                    new class_2799(class_2799.class_2800.field_12774));
                        });

                        // Step 2: wait another 2 s, then refresh balance and profile data if enabled.
                        Thread.sleep(2000L);
                        mc.execute(() -> {
                            if (mc.field_1724 == null) return;
                            ModConfig cfg = ModConfig.get();
                            if (cfg.coinCounterEnabled) CoinHudFeature.requestBalance();
                            // expectAutoRead is called before the command is sent so the tracker
                            // is primed before any reply arrives.
                            if (cfg.profileBuffEnabled && ContainerGuard.canSendBackgroundCommand()) {
                                ProfileTracker.expectAutoRead();
                                mc.field_1724.field_3944.method_45730("profile");
                            }
                        });
                    } catch (InterruptedException ignored) {}
                }, "bgplus-death-refresh");
                // A daemon thread does not keep the JVM alive at shutdown; an interrupt during
                // either sleep simply ends the sequence.
                t.setDaemon(true);
                t.start();
            }
        }

        // Fishing — parse catch / PB / discovery lines into the tracker, then optionally hide them.
        ModConfig fishCfg = ModConfig.get();
        // A death line did not return above, so it is still tested here. For "You caught a Salmon.
        // It's HUGE! 48.2 cm / 18.98 inches" the groups give "Salmon", "HUGE" and 48.2; without
        // the qualifier clause group 2 is null.
        Matcher sizedM = FISH_CAUGHT_SIZED.matcher(text);
        if (sizedM.find()) {
            String name = sizedM.group(1).trim();
            String qualifier = sizedM.group(2);
            double sizeCm = Double.parseDouble(sizedM.group(3));
            FishingTracker.get().recordCatch(name, sizeCm, qualifier);
            uploadFishCatch(fishCfg, name, sizeCm, qualifier);
            if (fishCfg.fishingChatSuppressEnabled) ci.cancel();
            // Catch lines return whether or not they are hidden, so no later handler sees them.
            return;
        }
        Matcher noSizeM = FISH_CAUGHT_NO_SIZE.matcher(text);
        if (noSizeM.find()) {
            String name = noSizeM.group(1).trim();
            // Catches with no size are recorded as 0.0 cm with no qualifier, both here and for
            // reeled-in lines.
            FishingTracker.get().recordCatch(name, 0.0);
            uploadFishCatch(fishCfg, name, 0.0, null);
            if (fishCfg.fishingChatSuppressEnabled) ci.cancel();
            return;
        }
        Matcher reeledM = FISH_REELED_IN.matcher(text);
        if (reeledM.find()) {
            String name = reeledM.group(1).trim();
            FishingTracker.get().recordCatch(name, 0.0);
            uploadFishCatch(fishCfg, name, 0.0, null);
            if (fishCfg.fishingChatSuppressEnabled) ci.cancel();
            return;
        }
        if (text.equals("You've never seen it this big before!")) {
            // Personal-best lines mark the previous catch instead of adding one; big, small and
            // discovery each have their own suppression toggle.
            FishingTracker.get().flagLastCatchBigPb();
            if (fishCfg.fishingChatSuppressBigPb) ci.cancel();
            return;
        }
        if (text.equals("You've never seen it this small before!")) {
            FishingTracker.get().flagLastCatchSmallPb();
            if (fishCfg.fishingChatSuppressSmallPb) ci.cancel();
            return;
        }
        Matcher discoveryM = FISH_DISCOVERY.matcher(text);
        if (discoveryM.find()) {
            FishingTracker.get().flagLastCatchDiscovery();
            if (fishCfg.fishingChatSuppressDiscovery) ci.cancel();
            return;
        }
        // This follow-up to a discovery changes no tracker state and shares the discovery toggle.
        if (text.equals("You recorded its info into your fishing compendium.")) {
            if (fishCfg.fishingChatSuppressDiscovery) ci.cancel();
            return;
        }

        // Supply drops — record landings and collections; the chat line is kept.
        ModConfig supplyCfg = ModConfig.get();
        // With the tracker off, supply lines fall through to the party and later checks.
        if (supplyCfg.supplyDropTrackerEnabled) {
            Matcher landedM = SUPPLY_LANDED.matcher(text);
            if (landedM.find()) {
                int x = Integer.parseInt(landedM.group(1));
                int y = Integer.parseInt(landedM.group(2));
                int z = Integer.parseInt(landedM.group(3));
                // ModConfig.get() is read again inside the task, so the config current when it
                // runs is passed.
                class_310.method_1551().execute(() ->
                        SupplyDropTracker.get().recordLanding(x, y, z, ModConfig.get()));
                return;
            }
            Matcher collectedM = SUPPLY_COLLECTED.matcher(text);
            if (collectedM.find()) {
                String player = collectedM.group(1);
                int px = Integer.parseInt(collectedM.group(2));
                int py = Integer.parseInt(collectedM.group(3));
                int pz = Integer.parseInt(collectedM.group(4));
                class_310.method_1551().execute(() ->
                        SupplyDropTracker.get().recordCollection(player, px, py, pz, ModConfig.get()));
                return;
            }
        }

        // Party HUD — leaving clears the roster; any other membership change asks for a fresh read.
        if (ModConfig.get().partyHudEnabled) {
            // Leaving is tested first: a self-leave clears the roster instead of asking for a
            // refresh.
            if (PARTY_SELF_LEFT.matcher(text).find()) {
                class_310.method_1551().execute(PartyTracker::clear);
                return;
            }
            if (PARTY_SELF_JOIN.matcher(text).find()
                    || PARTY_OTHER_JOIN.matcher(text).find()
                    || PARTY_OTHER_LEFT.matcher(text).find()) {
                // Called directly here, not queued through execute.
                PartyFeature.requestRefresh();
                return;
            }
        }

        // Coin counter — quest/bounty coin rewards; the line stays visible.
        Matcher questCoinM = CoinHudFeature.QUEST_COIN_PATTERN.matcher(text);
        if (questCoinM.find()) {
            // Commas are stripped before parsing, so "1,250" becomes 1250.
            int coins = Integer.parseInt(questCoinM.group(1).replace(",", ""));
            // zero-coin lines are not a real increase
            if (coins > 0) class_310.method_1551().execute(() -> CoinHudFeature.onCoinFound(coins));
            return;
        }

        // Bank deposit: when the depositor is the local player, re-read the balance.
        Matcher depositM = CoinHudFeature.BANK_DEPOSIT_PATTERN.matcher(text);
        if (depositM.find()) {
            String who = depositM.group(1);
            class_310 mc = class_310.method_1551();
            mc.execute(() -> {
                // The name check runs on the client thread against the local player's profile
                // name; deposits by anyone else change nothing.
                if (mc.field_1724 != null && who.equals(mc.field_1724.method_7334().getName()))
                    CoinHudFeature.requestBalance();
            });
            return;
        }

        // Skill and class level-ups feed the leaderboard.
        Matcher skillUp = SKILL_LEVELUP.matcher(text);
        if (skillUp.find()) {
            int level = Integer.parseInt(skillUp.group(1));
            String name = skillUp.group(2).trim();
            class_310.method_1551().execute(() -> LeaderboardFeature.noteSkillLevel(name, level));
            return;
        }
        Matcher classUp = CLASS_LEVELUP.matcher(text);
        if (classUp.find()) {
            int level = Integer.parseInt(classUp.group(1));
            class_310.method_1551().execute(() -> LeaderboardFeature.noteClassLevel(level));
            return;
        }

        // Talent lines handled by TalentsFeature are hidden.
        if (TalentsFeature.onChat(text)) {
            // Reached only by lines that no earlier check returned on; a true from
            // TalentsFeature.onChat hides the line.
            ci.cancel();
            return;
        }

        // Every line that gets this far is also passed to the tutorial engine.
        TutorialEngine.onSystemChat(text);
    }

    // Submit the catch only when an endpoint URL and token are configured.
    private static void uploadFishCatch(ModConfig cfg, String itemName, double sizeCm, String qualifier) {
        // A blank endpoint or token skips the upload without queuing the catch.
        if (cfg.communityEndpointUrl.isBlank() || cfg.communityToken.isBlank()) return;
        // The current wall-clock time in milliseconds serves as the catch timestamp, and the final
        // argument is always false from this method.
        CommunityClient.submitFishingCatch(
                cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                System.currentTimeMillis(), itemName, sizeCm, qualifier, false);
    }
}
