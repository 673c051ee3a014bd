/*
 * Sets up the client side of the mod. onInitializeClient first registers and migrates the saved
 * ModConfig. It then wires feature modules, JOIN and DISCONNECT listeners, per-tick handlers,
 * client commands and key bindings into Fabric's event callbacks. Commands under /bgplus and
 * /bgdev do one of three things: change config, start CommunityClient or relay requests whose
 * callbacks come back through execute, or set static pending flags. The END_CLIENT_TICK handler
 * registered in registerKeybinds drains those flags and queued key presses, and opens a screen
 * only when canOpenScreen allows it or field_1755 is null. Most config changes are saved through
 * AutoConfig's holder as soon as they are made.
 */
package cody.bgplus.client;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.community.AdminChatClient;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.community.EmoteRelayClient;
import cody.bgplus.client.community.GifRelayClient;
import cody.bgplus.client.community.GifResolveClient;
import cody.bgplus.client.community.PartyRelayClient;
import cody.bgplus.client.community.PresenceClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.config.ModMenuIntegration;
import cody.bgplus.client.dev.ClaudeClient;
import cody.bgplus.client.dev.ContainerSnapshot;
import cody.bgplus.client.dev.DevInspect;
import cody.bgplus.client.dev.DevKit;
import cody.bgplus.client.dialogue.ConversationRegistry;
import cody.bgplus.client.dialogue.DialogueManager;
import cody.bgplus.client.dialogue.NpcInspector;
import cody.bgplus.client.dialogue.NpcSkinRegistry;
import cody.bgplus.client.emote.Emote;
import cody.bgplus.client.emote.EmoteFeature;
import cody.bgplus.client.emote.EmoteLibrary;
import cody.bgplus.client.endflash.EndFlash;
import cody.bgplus.client.features.ActionBarFeature;
import cody.bgplus.client.features.AirWidgetFeature;
import cody.bgplus.client.features.AltarFeature;
import cody.bgplus.client.features.AuctionFeature;
import cody.bgplus.client.features.BootyHudFeature;
import cody.bgplus.client.features.BootyStateManager;
import cody.bgplus.client.features.BootyTrackerFeature;
import cody.bgplus.client.features.BulletinFeature;
import cody.bgplus.client.features.ChatBridgeFeature;
import cody.bgplus.client.features.ChatChannelManager;
import cody.bgplus.client.features.ChatEmotesFeature;
import cody.bgplus.client.features.CoinHudFeature;
import cody.bgplus.client.features.CooldownFeature;
import cody.bgplus.client.features.CosmeticFeature;
import cody.bgplus.client.features.CustomSoundPlayer;
import cody.bgplus.client.features.DeathWaypointFeature;
import cody.bgplus.client.features.FishingUtilsFeature;
import cody.bgplus.client.features.HungerAlertFeature;
import cody.bgplus.client.features.ItemTrackerFeature;
import cody.bgplus.client.features.LeaderboardFeature;
import cody.bgplus.client.features.LootPingFeature;
import cody.bgplus.client.features.LootRecorderFeature;
import cody.bgplus.client.features.MapExportFeature;
import cody.bgplus.client.features.PartyFeature;
import cody.bgplus.client.features.PartyMenuFeature;
import cody.bgplus.client.features.PartyPingFeature;
import cody.bgplus.client.features.PendingApprovalFeature;
import cody.bgplus.client.features.PickupWidgetFeature;
import cody.bgplus.client.features.ProfessionFeature;
import cody.bgplus.client.features.ProfileFeature;
import cody.bgplus.client.features.ShaderSkySwap;
import cody.bgplus.client.features.ShopFeature;
import cody.bgplus.client.features.SocialNotifier;
import cody.bgplus.client.features.SpellCyclerFeature;
import cody.bgplus.client.features.StructurePrintFeature;
import cody.bgplus.client.features.TabbedOutClickFeature;
import cody.bgplus.client.features.TimeWeatherWidgetFeature;
import cody.bgplus.client.gui.AdminPlayersScreen;
import cody.bgplus.client.gui.EmoteBrowserScreen;
import cody.bgplus.client.gui.EmoteModerationScreen;
import cody.bgplus.client.gui.EmoteScreen;
import cody.bgplus.client.gui.EmoteWheelScreen;
import cody.bgplus.client.gui.FeedbackScreen;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.gui.ShopOrdersScreen;
import cody.bgplus.client.gui.SocialScreen;
import cody.bgplus.client.gui.StatsScreen;
import cody.bgplus.client.gui.TeleportMenuScreen;
import cody.bgplus.client.gui.VoiceChannelBrowserScreen;
import cody.bgplus.client.gui.VoiceRosterScreen;
import cody.bgplus.client.help.FirstRunPrompt;
import cody.bgplus.client.help.HelpScreen;
import cody.bgplus.client.help.HelpSync;
import cody.bgplus.client.help.HelpTour;
import cody.bgplus.client.help.HelpTours;
import cody.bgplus.client.help.TourOverlay;
import cody.bgplus.client.map.CustomWaypoints;
import cody.bgplus.client.map.MapScreen;
import cody.bgplus.client.map.MapWaypoints;
import cody.bgplus.client.map.MarkerIcons;
import cody.bgplus.client.map.MinimapFeature;
import cody.bgplus.client.map.RouteBeacon;
import cody.bgplus.client.map.WaypointManagerScreen;
import cody.bgplus.client.map.XaeroExport;
import cody.bgplus.client.media.ChatGifs;
import cody.bgplus.client.media.GifLibrary;
import cody.bgplus.client.media.ImageEmotes;
import cody.bgplus.client.mixin.AbstractContainerScreenAccessor;
import cody.bgplus.client.mixin.BossHealthOverlayAccessor;
import cody.bgplus.client.notify.NewsScreen;
import cody.bgplus.client.notify.NotificationFeed;
import cody.bgplus.client.rune.RoomCache;
import cody.bgplus.client.stats.FishingTracker;
import cody.bgplus.client.stats.LootStatsTracker;
import cody.bgplus.client.stats.SupplyDropTracker;
import cody.bgplus.client.talents.TalentWidgetFeature;
import cody.bgplus.client.talents.TalentsFeature;
import cody.bgplus.client.tooltips.ItemTooltips;
import cody.bgplus.client.tooltips.TooltipCompare;
import cody.bgplus.client.tutorial.TutorialEngine;
import cody.bgplus.client.tutorial.TutorialOverlay;
import cody.bgplus.client.tutorial.TutorialRecorder;
import cody.bgplus.client.voice.VoiceChatFeature;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_2172;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_345;
import net.minecraft.class_3675;
import net.minecraft.class_408;
import net.minecraft.class_465;
import net.minecraft.class_642;
import net.minecraft.class_746;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9280;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALC11;

/**
 * All state is static and every listener, command and key is registered from onInitializeClient. A
 * second call would register each handler again and register the same key names a second time.
 */
@Environment(EnvType.CLIENT)
public class BlockgamePlusClient implements ClientModInitializer {

    /**
     * Each key field stays null until registerKeybinds assigns it. The tick handler there and the
     * container listener in registerScreenKeybinds read most of these fields with no null check.
     * That works only because onInitializeClient calls registerKeybinds before
     * registerScreenKeybinds, and because the tick handler is registered after the assignments.
     */
    public static class_304 openSettingsKey;
    public static class_304 openLayoutEditorKey;
    public static class_304 addLootPingItemKey;
    public static class_304 trackHeldItemKey;
    public static class_304 toggleBootyTrackerKey;
    public static class_304 profileRefreshKey;
    public static class_304 copyBossBarDebugKey;
    public static class_304 copyContainerDebugKey;
    public static class_304 openStatsKey;
    public static class_304 partyPingKey;
    public static class_304 exportMapKey;
    public static class_304 togglePartyRelayKey;
    public static class_304 toggleSpellCyclerKey;
    public static class_304 openTeleportMenuKey;
    public static class_304 openMapKey;
    /**
     * The four voice keys are null-checked wherever they are read, and so is pinCompareKey. Every
     * other key field is read directly.
     */
    public static class_304 voicePushToTalkKey;
    public static class_304 voiceMuteKey;
    public static class_304 voiceDeafenKey;
    public static class_304 voiceRosterKey;
    /** Opens the mayor dialogue. */
    public static class_304 openDialogueKey;
    /** Opens the waypoint manager. */
    public static class_304 openWaypointManagerKey;
    /** Opens the help / guide screen. */
    public static class_304 openHelpKey;
    /** Opens the news feed. Unbound by default. */
    public static class_304 openNewsKey;
    /**
     * Unlike most keys, the two zoom keys ship bound, to '=' and '-'. Each press scales
     * minimapScale by 1.25, kept within 0.5 to 8.0.
     */
    public static class_304 minimapZoomInKey;
    public static class_304 minimapZoomOutKey;
    /**
     * Bound to V by default. A press sends the talents command only when field_1755 is null, a
     * player exists and ServerGuard allows it.
     */
    public static class_304 openTalentsKey;
    /**
     * Bound to O by default and routed to PartyMenuFeature.openFromCommand, the same path /bgplus
     * party takes.
     */
    public static class_304 openPartyKey;
    /**
     * Bound to B by default. It is read only by the container-screen listener in registerKeybinds,
     * where it toggles TooltipCompare's pin on the hovered slot's stack.
     */
    public static class_304 pinCompareKey;
    /** Opens the emote wheel. Unbound by default. */
    public static class_304 emoteWheelKey;
    /** Unbound single-action emote slots (rebind each in the key settings). */
    public static final class_304[] emoteSlotKeys = new class_304[8];
    /** A key or the in-game command asks to open the guide on the next client tick
     *  (keeps setScreen off the command callback). */
    private static boolean openGuidePending = false;
    /** Which guide to open when openGuidePending fires (set by /bgplus guide vs setup). */
    private static boolean openGuideSetup = false;
    /** Queued open of the in-game feedback screen (`/bgplus feedback`). */
    private static boolean openFeedbackPending = false;
    /** Queued open of the friends/DMs screen (`/bgplus social`). */
    private static boolean openSocialPending = false;
    /**
     * Set by both /bgplus shop and /bgplus shop orders. The tick handler then opens
     * ShopOrdersScreen, or prints a connect hint when communityToken is blank at that moment.
     */
    private static boolean openShopOrdersPending = false;
    /** Queued open of the voice roster (`/bgplus voice`). */
    private static boolean openVoiceRosterPending = false;
    /** Queued open of the voice channel browser (`/bgplus voice channels`). */
    private static boolean openVoiceChannelsPending = false;
    /** Queued open of the image-emote browser (`/bgplus emotes`). */
    private static boolean openEmotePending = false;
    /** Queued open of the emote wheel (`/bgplus emote wheel`). */
    private static boolean openEmoteWheelPending = false;
    /** Queued open of the emote browser (`/bgplus emote browser`). */
    private static boolean openEmoteBrowserPending = false;
    /** Queued open of the emote moderation grid (`/bgplus emote moderate`). */
    private static boolean openEmoteModeratePending = false;
    /**
     * Set by /bgplus pending, which checks communityRole for admin when the command runs. The tick
     * handler then opens AdminPlayersScreen without checking the role again.
     */
    private static boolean openPendingPending = false;
    /** Queued open of the news feed (`/bgplus news`). */
    private static boolean openNewsPending = false;
    /** A queued screen may open once no screen is up, or only the chat screen
     *  the command was typed in - never over another open screen. */
    private static boolean canOpenScreen(class_310 client) {
        // Every pending-flag open in the tick handler goes through this test. While another screen
        // is up, the flag stays set and is tested again each tick, so a queued open is delayed
        // rather than dropped.
        return client.field_1755 == null || client.field_1755 instanceof class_408;
    }

    /** Chat feedback for the /bgplus emote + gif commands. */
    private static void gifMsg(class_310 mc, String text) {
        // With field_1724 null the text is dropped silently. Many async callbacks below report
        // through here, so a reply that arrives after the player has left produces no output and
        // no error.
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(text), false);
    }

    /** Approve/reject an image emote by its numeric id. */
    private static int bgplus$moderateEmote(CommandContext<FabricClientCommandSource> ctx, String op) {
        // The id argument is IntegerArgumentType.integer() with no bounds, so any int reaches the
        // request. op is the literal approve or reject passed by the two command branches.
        int id = IntegerArgumentType.getInteger(ctx, "id");
        ModConfig cfg = ModConfig.get();
        class_310 mc = class_310.method_1551();
        // The request runs asynchronously. Its callback is wrapped in mc.execute so the chat line
        // and any ImageEmotes update happen on the client thread. When r.message() is empty on
        // failure, a generic text is shown instead.
        CommunityClient.moderateImageEmote(
                cfg.communityEndpointUrl, cfg.communityToken, id, op, r -> mc.execute(() -> {
                    gifMsg(mc, r.ok() ? "§b[Blockgame+] §7Emote #" + id + ": " + op + " done."
                            : "§c[Blockgame+] " + (r.message().isEmpty() ? "Moderation failed" : r.message()));
                    // Only a successful approve refetches the image-emote catalog and replaces
                    // ImageEmotes with it. A reject, or a failed request, leaves the local set
                    // untouched.
                    if (r.ok() && op.equals("approve")) {
                        CommunityClient.fetchImageEmotes(
                                cfg.communityEndpointUrl, cfg.communityToken, list -> mc.execute(() -> ImageEmotes.setAll(list)));
                    }
                }));
        // Returns 1 to Brigadier as soon as the request is queued. The real outcome appears later
        // in chat from the callback.
        return 1;
    }

    /** Set (or clear, with null) a sky override for the dimension the player is in. */
    private static int bgplus$setSky(CommandContext<FabricClientCommandSource> ctx, CosmeticFeature.SkyChoice choice) {
        class_310 mc = class_310.method_1551();
        // With field_1687 null there is no dimension to key the override on, so the command
        // reports an error and returns 0 without storing anything.
        if (mc.field_1687 == null) { ctx.getSource().sendError(class_2561.method_43470("Join a world first.")); return 0; }
        // The override is keyed by the full toString() of the dimension identifier. The
        // resource-world check in the tick handler compares only method_12832 instead.
        String dim = mc.field_1687.method_27983().method_29177().toString();
        CosmeticFeature.setSky(dim, choice);
        // A null choice comes only from the off branch; it clears the override instead of setting
        // one.
        if (choice == null) {
            ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] Cleared the sky override for §f" + dim + "§a."));
        } else {
            // This switch expression has no default, so it must cover every SkyChoice constant.
            // Adding a constant makes this line fail to compile until a label is added for it.
            String label = switch (choice) { case END -> "End"; case NETHER -> "Nether"; case OVERWORLD -> "Overworld"; };
            ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] §f" + label + "§a sky set for §f" + dim
                    + "§a. (Sky Swap enabled.)\n§7Shaderless players see it instantly; with Iris, run §f/bgplus cosmetic sky apply§7."));
        }
        return 1;
    }

    /** Force the world to render as the given biome (null resets). The id must exist in the biome registry. */
    private static int bgplus$setBiome(CommandContext<FabricClientCommandSource> ctx, String id) {
        class_310 mc = class_310.method_1551();
        ModConfig cfg = ModConfig.get();
        // Null comes only from the biome off branch. A reset needs no world, so this case is
        // handled before the world check below.
        if (id == null) {
            // An empty string is the stored form of "no forced biome". The save and the
            // invalidateBiome call run in the same order as on the set path below, so both paths
            // leave config and CosmeticFeature updated alike.
            cfg.cosmeticForceBiome = "";
            AutoConfig.getConfigHolder(ModConfig.class).save();
            CosmeticFeature.invalidateBiome();
            ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] Biome appearance reset."));
            return 1;
        }
        if (mc.field_1687 == null) { ctx.getSource().sendError(class_2561.method_43470("Join a world first.")); return 0; }
        // The argument is trimmed before parsing. The id counts as unknown when method_12829
        // yields null, and also when the registry lookup yields an empty Optional, because
        // map(...).orElse(false) turns a missing registry into false.
        class_2960 rl = class_2960.method_12829(id.trim());
        boolean exists = rl != null && mc.field_1687.method_30349()
                .method_46759(class_7924.field_41236).map(r -> r.method_10250(rl)).orElse(false);
        if (!exists) {
            ctx.getSource().sendError(class_2561.method_43470("Unknown biome: " + id));
            return 0;
        }
        // The parsed identifier's toString() is stored, not the raw argument, so the saved text
        // can differ from what was typed.
        cfg.cosmeticForceBiome = rl.toString();
        AutoConfig.getConfigHolder(ModConfig.class).save();
        CosmeticFeature.invalidateBiome();
        ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] Now rendering the world as §f" + rl
                + "§a. (/bgplus cosmetic sky biome off to reset.)"));
        return 1;
    }

    /** `/bgplus feedback` without a connected account: shows a clickable link to the
     *  feedback page in chat. */
    private static void sendFeedbackLink(class_310 client) {
        // Returns quietly when there is no player, because the message is delivered through
        // field_1724.
        if (client.field_1724 == null) return;
        String url = "https://modsite.example/feedback";
        // The message is three pieces joined with method_10852: a lead-in, a styled piece whose
        // style carries a class_2558 built from the URL and a class_2568 showing the URL text, and
        // a closing hint about connecting in Settings.
        class_2561 msg = class_2561.method_43470("§b[Blockgame+] §fSend a suggestion or bug report here: ")
                .method_10852(class_2561.method_43470("§a§n[Open feedback page]").method_10862(class_2583.field_24360
                        .method_10958(new class_2558(class_2558.class_2559.field_11749, url))
                        .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(url)))))
                .method_10852(class_2561.method_43470("\n§8(Connect to the community in Settings to send feedback in-game.)"));
        client.field_1724.method_7353(msg, false);
    }

    /** Whether the player was in the "resource" dimension on the previous tick. */
    private static boolean wasInResource = false;

    /** Last time the cycle-start boundary was fetched from the backend. */
    private static long lastCutoffFetchMs = 0;

    @Override
    public void onInitializeClient() {

        // Register config
        ModConfig.register();
        // ModConfig.register on the line above runs before everything else, ahead of every
        // ModConfig.get() in this method. EndFlash and the sound-folder migration follow, before
        // any of the config rewrites below.
        EndFlash.register();
        CustomSoundPlayer.migrateLegacyFolders();

        {
            // The filter is trimmed before comparing, so a value with surrounding spaces is reset
            // too. Only an exact match of that host string is cleared, and the file is saved only
            // when something changed.
            ModConfig cfg = ModConfig.get();
            // The server filter must not stay set to the Blockgame host; reset a stale value.
            if ("mc.blockgame.info".equals(cfg.serverFilter.trim())) {
                cfg.serverFilter = "";
                AutoConfig.getConfigHolder(ModConfig.class).save();
            }
        }

        // Keep this mod's screens excluded from the Blur mod, now and on every join.
        BlurCompat.ensureExcluded();
        // Called once directly above and again on every JOIN, so the exclusion is reapplied each
        // time a connection is made.
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> BlurCompat.ensureExcluded());
        // Session counters and the container buffer restart on every join, so /bgplus session
        // covers the current connection only.
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> { SessionTracker.reset(); ContainerGuard.reset(); });
        // Both trackers load their saved state here at startup, which happens before any JOIN
        // listener can run.
        FishingTracker.get().load();
        SupplyDropTracker.get().load();

        // Fill blank community/party-relay/map-server URLs with defaults; saved values are kept.
        {
            // The dirty flag gathers the three default fills into at most one save. A non-blank
            // saved value is never overwritten by this block.
            ModConfig cfg = ModConfig.get();
            boolean dirty = false;
            if (cfg.communityEndpointUrl.isBlank()) {
                cfg.communityEndpointUrl = "https://api.modsite.example/community"; dirty = true;
            }
            if (cfg.partyRelayUrl == null || cfg.partyRelayUrl.isBlank()) {
                cfg.partyRelayUrl = "wss://relay.modsite.example/party"; dirty = true;
            }
            if (cfg.mapServerUrl == null || cfg.mapServerUrl.isBlank()) {
                cfg.mapServerUrl = "https://api.modsite.example"; dirty = true;
            }
            if (dirty) AutoConfig.getConfigHolder(ModConfig.class).save();
        }

        // Migrate retired endpoint defaults that older installs saved into their configs.
        {
            ModConfig cfg = ModConfig.get();
            boolean dirty = false;
            // Null becomes empty and both values are trimmed before the exact-match checks. Only a
            // saved value equal to a retired default is rewritten; any other URL is left alone.
            String map    = cfg.mapServerUrl   == null ? "" : cfg.mapServerUrl.trim();
            String relay  = cfg.partyRelayUrl  == null ? "" : cfg.partyRelayUrl.trim();
            if ("http://oldhost.example:1076".equals(map)) {
                cfg.mapServerUrl = "https://api.modsite.example"; dirty = true;
            }
            if ("ws://oldhost.example:1076/party".equals(relay)) {
                cfg.partyRelayUrl = "wss://relay.modsite.example/party"; dirty = true;
            }
            String community = cfg.communityEndpointUrl == null ? "" : cfg.communityEndpointUrl.trim();
            // The community endpoint is checked the same way, against its retired placeholder
            // value.
            if ("https://script.google.com/macros/s/SCRIPT_ID_PLACEHOLDER/exec".equals(community)) {
                cfg.communityEndpointUrl = "https://api.modsite.example/community"; dirty = true;
            }
            // The defaults block has already run, so a blank value has become the current default
            // and cannot match a retired one here. The three checks share a single save.
            if (dirty) AutoConfig.getConfigHolder(ModConfig.class).save();
        }

        // On join, if the saved community token belongs to a different account (e.g. a
        // shared modpack config), clear it so nothing is uploaded under someone else's
        // name. An empty recorded owner counts as foreign too.
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> {
                    // ServerGuard.isAllowed gates the ownership check. On a server it refuses, the
                    // token is left as it is for that session.
                    if (!ServerGuard.isAllowed()) return;
                    ModConfig cfg = ModConfig.get();
                    if (cfg.communityToken == null || cfg.communityToken.isBlank()) return;
                    // The comparison ignores case and surrounding spaces. Owner PlayerOne with
                    // account playerone keeps the token. Owner PlayerOne with account PlayerTwo
                    // clears it, and an empty owner always clears it.
                    String accountName = client.method_1548().method_1676().trim();
                    String owner = cfg.communityUsername == null ? "" : cfg.communityUsername.trim();
                    if (!owner.isEmpty() && owner.equalsIgnoreCase(accountName)) return;
                    String label = owner.isEmpty() ? "another player" : "§f" + owner + "§e";
                    // All four community fields are reset and saved together, so no role or
                    // pending-approval flag outlives the cleared token.
                    cfg.communityToken = "";
                    cfg.communityUsername = "";
                    cfg.communityRole = "";
                    cfg.communityPendingApproval = false;
                    AutoConfig.getConfigHolder(ModConfig.class).save();
                    // Also drop a relay connection that may have been opened with the inherited login.
                    PartyRelayClient.disconnect();
                    // With no player yet, the chat notice is skipped, but the clearing, the save
                    // and the log line still happen.
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(class_2561.method_43470(
                                "§e[Blockgame+] This modpack's community login belonged to " + label +
                                " - cleared it so you don't upload data as them."), false);
                        client.field_1724.method_7353(class_2561.method_43470(
                                "§7Connect as yourself via §fSettings → Community → Connect§7."), false);
                    }
                    // Both names go to the log, so a cleared login can be traced even when the
                    // chat notice was not shown.
                    BlockgamePlus.LOGGER.info(
                            "[Blockgame+] Cleared inherited community login (config owner '{}' != account '{}')",
                            owner, accountName);
                });

        // If recording-on-join was armed, start recording on this join. One-shot: disarms immediately.
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> {
                    if (!ServerGuard.isAllowed()) return;
                    ModConfig cfg = ModConfig.get();
                    // The flag is cleared and saved before TutorialRecorder.start runs, so it is
                    // already off on disk once recording begins. Only /bgplus record auto arms it
                    // again.
                    if (cfg.tutorialRecordOnJoin) {
                        cfg.tutorialRecordOnJoin = false;
                        AutoConfig.getConfigHolder(ModConfig.class).save();
                        TutorialRecorder.start("join");
                        if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(
                                "§a[Blockgame+] ● Recording this session → " + TutorialRecorder.fileName()), false);
                    }
                });

        // Pull the image-emote catalog on join when image emotes are on and a token is present.
        ClientPlayConnectionEvents.JOIN.register(
                (handler, sender, client) -> {
                    if (!ServerGuard.isAllowed()) return;
                    ModConfig cfg = ModConfig.get();
                    // Needs imageEmotesEnabled and a non-blank token. The fetched list replaces
                    // ImageEmotes' contents on the client thread through execute.
                    if (!cfg.imageEmotesEnabled || cfg.communityToken == null || cfg.communityToken.isBlank()) return;
                    CommunityClient.fetchImageEmotes(
                            cfg.communityEndpointUrl, cfg.communityToken,
                            list -> class_310.method_1551().execute(() -> ImageEmotes.setAll(list)));
                });

        // Stop the recorder when the connection ends.
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> TutorialRecorder.stop());

        // Recorder sampling: one snapshot per client tick while recording.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Sampling needs both an active recording and ServerGuard's permission. While the
            // guard refuses, ticks are skipped, but the recording stays open until the DISCONNECT
            // listener stops it.
            if (TutorialRecorder.active() && ServerGuard.isAllowed()) {
                TutorialRecorder.tick(client);
            }
        });

        // Emote playback advances every tick, whatever the server or config state. Any gating
        // happens inside EmoteFeature, and inside each relay client reconciled here.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
                // EmoteFeature.tick runs before the relay updates. Each update receives the token
                // and username read on this tick, so a token cleared by the join check or set in
                // Settings is what the relay clients see on the next tick.
                EmoteFeature.tick(client);
                ModConfig cfg = ModConfig.get();
                AdminChatClient.update();
                EmoteRelayClient.update(cfg.communityToken, cfg.communityUsername);
                PresenceClient.update(cfg.communityToken, cfg.communityUsername);
                GifRelayClient.update(cfg.communityToken, cfg.communityUsername);
        });

        // On entering the resource world (at most once per 15s), fetch the cycle start and
        // prune waypoints from the previous cycle.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // These early returns come before wasInResource is updated. With no player, no world
            // or a refusing ServerGuard, the last known value carries across those ticks.
            if (client.field_1724 == null || client.field_1687 == null) return;
            if (!ServerGuard.isAllowed()) return;
            // Only the method_12832 part of the dimension identifier is compared with the plain
            // string resource.
            String dim = client.field_1687.method_27983().method_29177().method_12832();
            boolean inResource = "resource".equals(dim);
            long now = System.currentTimeMillis();
            // Fires on the tick the dimension becomes resource, and only when more than 15000 ms
            // have passed since the last attempt. The stamp is set even if the token check below
            // then skips the request. An entry inside the window is never retried: at t=0 it
            // fetches, re-entering at 10000 ms does nothing, re-entering at 16000 ms fetches
            // again.
            if (inResource && !wasInResource && now - lastCutoffFetchMs > 15000) {
                lastCutoffFetchMs = now;
                ModConfig cfgJoin = ModConfig.get();
                // Both the endpoint and the token must be non-blank. The callback runs through
                // client.execute, so the trackers and waypoint stores are only touched on the
                // client thread.
                if (!cfgJoin.communityEndpointUrl.isBlank() && !cfgJoin.communityToken.isBlank()) {
                    CommunityClient.fetchCycleStart(cfgJoin.communityEndpointUrl, cfgJoin.communityToken, ms ->
                            client.execute(() -> {
                                LootStatsTracker.setServerCycleStartMs(ms);
                                // This path prunes booty and structure waypoints only; the join
                                // path in registerCommunityHooks also prunes supply drops. The two
                                // counts are summed into one chat line, shown only when the sum is
                                // above zero.
                                int pruned = BootyStateManager.get().pruneOldCycle()
                                           + StructurePrintFeature.pruneOldCycle();
                                if (pruned > 0 && client.field_1724 != null) {
                                    client.field_1724.method_7353(class_2561.method_43470(
                                            "§e[Blockgame+] Myrk reset - cleared §f" + pruned + "§e old waypoint(s)."), false);
                                }
                            }));
                }
            }
            // Updated after the check so the next tick compares against this tick's state. That
            // comparison is what limits the fetch to the moment of entry.
            wasInResource = inResource;
        });

        // One-time forced defaults, each guarded by its own flag so it applies exactly once.
        ModConfig cfgMinimap = ModConfig.get();
        boolean minimapDirty = false;
        // Each forced value has a companion flag set in the same statement, so the default applies
        // only on the first launch that sees the flag false. A user who later turns the minimap
        // off keeps it off. Both changes share one save.
        if (!cfgMinimap.minimapDefaultedOn) { cfgMinimap.minimapEnabled = true; cfgMinimap.minimapDefaultedOn = true; minimapDirty = true; }
        if (!cfgMinimap.mapTextureColorsForced) { cfgMinimap.mapTextureColors = true; cfgMinimap.mapTextureColorsForced = true; minimapDirty = true; }
        if (minimapDirty) AutoConfig.getConfigHolder(ModConfig.class).save();

        // Clear a bootyXaeroFolder carried over from another user's config so auto-detect runs.
        ModConfig cfgXaero = ModConfig.get();
        // Null counts as empty and the value is trimmed before the exact match. After clearing,
        // the blank value is what /bgplus xaero info reports as auto-detect.
        if ("Multiplayer_mc.blockgame.info".equals(cfgXaero.bootyXaeroFolder == null ? "" : cfgXaero.bootyXaeroFolder.trim())) {
            cfgXaero.bootyXaeroFolder = "";
            AutoConfig.getConfigHolder(ModConfig.class).save();
        }

        // Move the action-bar and XP-tracker widgets off their old default x positions.
        ModConfig cfgWidgets = ModConfig.get();
        boolean hudRowDirty = false;
        // The float is matched within 0.0005 of the old default rather than with ==. For example,
        // 0.5003 is moved to 0.42 but 0.501 is kept. No companion flag guards this, so it runs
        // every launch, and a widget placed back at 0.5 is moved again.
        if (Math.abs(cfgWidgets.actionBarWidgetX - 0.5f) < 0.0005f) { cfgWidgets.actionBarWidgetX = 0.42f; hudRowDirty = true; }
        if (Math.abs(cfgWidgets.xpTrackerWidgetX - 0.75f) < 0.0005f) { cfgWidgets.xpTrackerWidgetX = 0.42f; hudRowDirty = true; }
        if (hudRowDirty) AutoConfig.getConfigHolder(ModConfig.class).save();

        SilentReadCloser.register();

        // Register features
        new HungerAlertFeature().register();
        new CoinHudFeature().register();
        new LootPingFeature().register();
        new BootyTrackerFeature().register();
        new DeathWaypointFeature().register();
        new ItemTrackerFeature().register();
        new PickupWidgetFeature().register();
        new ChatEmotesFeature().register();
        // ChatChannelManager uses a static init among the instance registrations. The /bgplus
        // channel command reads its active() and ids().
        ChatChannelManager.init();
        new BootyHudFeature().register();
        new ProfileFeature().register();
        new CooldownFeature().register();
        new SpellCyclerFeature().register();
        new ProfessionFeature().register();
        new LootRecorderFeature().register();
        new FishingUtilsFeature().register();
        new ActionBarFeature().register();
        new PartyFeature().register();
        new PartyPingFeature().register();
        new MapExportFeature().register();
        new AirWidgetFeature().register();
        new TimeWeatherWidgetFeature().register();
        ShopFeature.register();
        new LeaderboardFeature().register();
        new PendingApprovalFeature().register();
        AuctionFeature.register();
        new BulletinFeature().register();
        new ChatBridgeFeature().register();
        VoiceChatFeature.register();
        SocialNotifier.register();
        new StructurePrintFeature().register();
        new MinimapFeature().register();
        new RouteBeacon().register();
        new TutorialOverlay().register();
        TalentsFeature.register();
        new TalentWidgetFeature().register();
        ItemTooltips.register();
        HelpSync.register();
        FirstRunPrompt.register();
        NotificationFeed.register();
        // The setting is read only here at startup. Nothing else in this class calls install, so
        // turning fishingTabbedOutRightClick on later in the session does not install it.
        if (ModConfig.get().fishingTabbedOutRightClick) {
            TabbedOutClickFeature.get().install();
        }

        // Community hooks: logout stamp + delayed join sync.
        registerCommunityHooks();

        // Force a configured GUI scale shortly after each join.
        registerGuiScaleForcer();

        // Register commands
        registerCommands();
        // The dev commands and the chat hook are always registered. Their gating on
        // devToolsEnabled, devClaudeChatEnabled and DevKit.enabled() happens when they are used.
        registerDevCommands();
        registerDevChatHook();

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // ContainerSnapshot and the vault-gated RoomCache and AltarFeature hooks are tested
            // every tick. DevInspect.drainPendingScreen runs on every tick regardless of any flag.
            if (ModConfig.get().devToolsEnabled) ContainerSnapshot.note(client);
            if (DevKit.vaultEnabled()) {
                RoomCache.note(client);
                AltarFeature.clientTick(client);
            }
            DevInspect.drainPendingScreen(client);
        });

        // Main-hand block use: the configured altar block triggers the altar; otherwise,
        // with the vault enabled, the used position is noted. Always PASS so the server still handles it.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            // Filtering to class_1268.field_5808 keeps one use from being noted twice when the
            // callback fires for both hands. Only uses where field_9236 is true get past this
            // test.
            if (level.field_9236 && hand == class_1268.field_5808) {
                class_2338 pos = hit.method_17777();
                // The altar check takes priority: a use at the altar position never reaches
                // RoomCache.noteUse, even with the vault on.
                if (AltarFeature.isAltar(pos)) {
                    AltarFeature.onAltarUsed();
                } else if (DevKit.vaultEnabled()) {
                    RoomCache.noteUse(pos);
                }
            }
            return class_1269.field_5811;
        });

        // Rune shop: on join, tell the owner how many reserved buy orders are waiting.
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> {
            ModConfig cfgJoin = ModConfig.get();
            // Unlike most join listeners here, this one does not consult ServerGuard. It needs the
            // vault enabled, a non-blank runeShopCode and a non-blank token.
            if (!DevKit.vaultEnabled() || cfgJoin.runeShopCode.isBlank() || cfgJoin.communityToken.isBlank()) return;
            CommunityClient.fetchShopOrders(
                    cfgJoin.communityEndpointUrl, cfgJoin.communityToken, so -> c.execute(() -> {
                        if (so.hasShop() && c.field_1724 != null) {
                            // Counts only orders whose status equals reserved, matched
                            // case-sensitively. For example, statuses reserved, done, reserved
                            // give held = 2 and one chat line; zero reserved orders print nothing.
                            long held = so.orders().stream().filter(o -> "reserved".equals(o.status())).count();
                            if (held > 0) c.field_1724.method_7353(class_2561.method_43470(
                                    "§e[shop] You have §f" + held + "§e buy order(s) waiting - §7/bgplus shop orders"), false);
                        }
                    }));
        });

        // Register keybinds
        registerKeybinds();

        // Screen-level keybinds (container copy shortcut)
        registerScreenKeybinds();
    }

    /**
     * Community hooks:
     *   Disconnect → stamp the logout time
     *   Join       → after 5s: token refresh, missed supply drops, cycle prune,
     *                shared waypoints, friend-request nudge
     */
    private void registerCommunityHooks() {
        // On disconnect: stamp logout time so we can fetch missed supply drops on rejoin
        ClientPlayConnectionEvents.DISCONNECT
                .register((handler, client) -> {
                    // The logout time is stamped only when ServerGuard allows, so a session on a
                    // refused server leaves the previous stamp in place.
                    if (!ServerGuard.isAllowed()) return;
                    SupplyDropTracker.get().recordLogout();
                });

        ClientPlayConnectionEvents.JOIN
                .register((handler, sender, client) -> {
                    if (!ServerGuard.isAllowed()) return;
                    // A separate thread does the 5000 ms wait so the join callback returns at
                    // once. An interrupt only ends the sleep early; the work still runs.
                    // Everything after the wait is posted back with client.execute.
                    Thread t = new Thread(() -> {
                        try { Thread.sleep(5000); } catch (InterruptedException ignored) {}
                        client.execute(() -> {
                            ModConfig cfg = ModConfig.get();
                            // Config is read after the wait, so changes made in the first five
                            // seconds are used. With a blank endpoint nothing below runs,
                            // including the supply-drop fetch.
                            if (cfg.communityEndpointUrl.isBlank()) return;
                            // Auto-reconnect: re-register the configured name and keep a refreshed token.
                            if (cfg.communityAutoReconnect && !cfg.communityUsername.isBlank()
                                    && NetGuard.online()) {
                                CommunityClient.register(
                                        cfg.communityEndpointUrl, cfg.communityUsername, res -> client.execute(() -> {
                                            if (res.isSuccess() && res.token() != null && !res.token().isBlank()
                                                    && !res.token().equals(cfg.communityToken)) {
                                                cfg.communityToken = res.token();
                                                cfg.communityRole = res.role();
                                                AutoConfig.getConfigHolder(ModConfig.class).save();
                                                BlockgamePlus.LOGGER.info("[Blockgame+] Community token auto-refreshed on join.");
                                            }
                                        }));
                            }
                            // Uses the logout time stamped by the DISCONNECT listener above. This
                            // fetch runs whether or not a token is saved.
                            long sinceMs = SupplyDropTracker.get().getLastLogoutMs();
                            SupplyDropTracker.get().fetchCommunityDrops(sinceMs, cfg);
                            // Fetch the cycle start and prune waypoints from the previous cycle.
                            if (!cfg.communityToken.isBlank()) {
                                CommunityClient.fetchCycleStart(cfg.communityEndpointUrl, cfg.communityToken, ms ->
                                        client.execute(() -> {
                                            LootStatsTracker.setServerCycleStartMs(ms);
                                            int pruned = BootyStateManager.get().pruneOldCycle()
                                                       + StructurePrintFeature.pruneOldCycle()
                                                       + SupplyDropTracker.get().pruneOldCycle();
                                            if (pruned > 0 && client.field_1724 != null) {
                                                client.field_1724.method_7353(class_2561.method_43470(
                                                        "§e[Blockgame+] Myrk reset - cleared §f" + pruned + "§e waypoint(s) from the old world."), false);
                                            }
                                        }));
                            }
                            // Shared map waypoints.
                            if (!cfg.communityToken.isBlank()) {
                                // Each SharedWaypoint record is copied field by field into a new
                                // CustomWaypoints.SharedWP. The whole list goes to setShared in
                                // one call, so an empty reply passes an empty list.
                                CommunityClient.fetchCustomWaypoints(cfg.communityEndpointUrl, cfg.communityToken, wps ->
                                        client.execute(() -> {
                                            List<CustomWaypoints.SharedWP> out = new ArrayList<>();
                                            for (CommunityClient.SharedWaypoint s : wps) {
                                                CustomWaypoints.SharedWP sw = new CustomWaypoints.SharedWP();
                                                sw.name = s.name(); sw.dim = s.dim(); sw.by = s.by();
                                                sw.x = s.x(); sw.y = s.y(); sw.z = s.z();
                                                out.add(sw);
                                            }
                                            CustomWaypoints.setShared(out);
                                        }));
                            }
                            // Pending friend requests → a chat nudge pointing at /bgplus friends.
                            if (cfg.socialEnabled && !cfg.communityToken.isBlank()) {
                                CommunityClient.fetchFriends(cfg.communityEndpointUrl, cfg.communityToken,
                                        f -> client.execute(() -> {
                                            // Counts only incoming requests. The noun takes an s
                                            // unless n is exactly 1, so 1 prints "request" and 3
                                            // prints "requests".
                                            int n = f.incoming().size();
                                            if (n > 0 && client.field_1724 != null) {
                                                client.field_1724.method_7353(class_2561.method_43470(
                                                        "§b[Blockgame+] §fYou have " + n + " friend request"
                                                        + (n == 1 ? "" : "s") + ". §7Type /bgplus friends to view."), false);
                                            }
                                        }));
                            }
                        });
                    }, "bgplus-community-join");
                    // Marked daemon so a pending wait does not keep the JVM running at shutdown. A
                    // new thread is created on every join.
                    t.setDaemon(true);
                    t.start();
                });
    }

    /**
     * If forceGuiScale > 0, sets that GUI scale ~2 seconds after each join and
     * reapplies the resolution.
     */
    private void registerGuiScaleForcer() {
        ClientPlayConnectionEvents.JOIN
                .register((handler, sender, client) -> {
                    // forceGuiScale is read at join time, and 0 or below turns the forcing off.
                    // The scale captured here is applied even if the setting changes during the
                    // 2000 ms wait.
                    int scale = ModConfig.get().forceGuiScale;
                    if (scale <= 0) return;
                    Thread t = new Thread(() -> {
                        try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
                        client.execute(() -> {
                            // The option is set first, then method_15993 runs after it on the
                            // client thread; the javadoc describes this second call as reapplying
                            // the resolution.
                            client.field_1690.field_1868.method_41748(scale);
                            client.method_15993();
                        });
                    }, "bgplus-gui-scale");
                    t.setDaemon(true);
                    t.start();
                });
    }

    /**
     * Registers screen-level keybinds using Fabric's ScreenEvents API.
     * copyContainerDebugKey is attached to every container screen
     * via AFTER_INIT + ScreenKeyboardEvents.afterKeyPress.
     */
    private void registerScreenKeybinds() {
        ScreenEvents.AFTER_INIT.register((mc, screen, scaledWidth, scaledHeight) -> {
            // Screens that are not class_465 get no listener. For each class_465 screen, the
            // listener is attached to that screen through afterKeyPress.
            if (!(screen instanceof class_465<?> cs)) return;
            ScreenKeyboardEvents.afterKeyPress(screen)
                .register((s, key, scancode, modifiers) -> {
                    // The key is matched against this key event with method_1417, not through the
                    // tick handler's press polling.
                    if (!copyContainerDebugKey.method_1417(key, scancode)) return;
                    class_1703 menu = cs.method_17577();
                    StringBuilder sb = new StringBuilder();
                    sb.append("Title: ").append(cs.method_25440().getString()).append("\n");
                    sb.append("Total slots: ").append(menu.field_7761.size()).append("\n");
                    // Slot indices follow field_7761 order, and empty stacks are skipped without
                    // renumbering, so gaps in the numbers mark empty slots. A slot reads like "[3]
                    // name x16  {id=..., glint, cmd=...}", where glint and cmd appear only when
                    // present, followed by one "  >> " line per lore entry.
                    for (int i = 0; i < menu.field_7761.size(); i++) {
                        class_1799 stack = menu.field_7761.get(i).method_7677();
                        if (stack.method_7960()) continue;
                        sb.append("[").append(i).append("] ")
                          .append(stack.method_7964().getString())
                          .append(" x").append(stack.method_7947());
                        sb.append("  {id=")
                          .append(class_7923.field_41178.method_10221(stack.method_7909()));
                        if (stack.method_7958()) sb.append(", glint");
                        class_9280 cmd = stack.method_57824(class_9334.field_49637);
                        if (cmd != null) sb.append(", cmd=").append(cmd);
                        sb.append("}\n");
                        class_9290 lore = stack.method_57824(class_9334.field_49632);
                        if (lore != null) {
                            for (class_2561 line : lore.comp_2400()) {
                                sb.append("  >> ").append(line.getString()).append("\n");
                            }
                        }
                    }
                    // trim drops the final newline before copying. The confirmation passes true as
                    // method_7353's second argument, like the toggle messages in the tick handler.
                    mc.field_1774.method_1455(sb.toString().trim());
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_7353(class_2561.method_43470(
                            "§a[Blockgame+] Container info copied to clipboard."), true);
                    }
                });
        });
    }

    /** The configured Claude chat prefix, or ">" when unset. */
    private static String claudeSigil(ModConfig cfg) {
        // Null or blank falls back to >; otherwise the trimmed value is used, so a setting of "
        // !! " becomes !!. The chat hook and the /bgdev claude feedback texts both call this, so
        // they always show the same prefix.
        return cfg.devClaudeSigil == null || cfg.devClaudeSigil.isBlank() ? ">" : cfg.devClaudeSigil.trim();
    }

    private static void askClaudeAndPrint(String prompt) {
        class_310 mc = class_310.method_1551();
        // The prompt echo is posted with execute, so it prints on the client thread even when
        // called from a command or chat callback.
        mc.execute(() -> {
            if (mc.field_1724 != null)
                mc.field_1724.method_7353(class_2561.method_43470("§8> §7" + prompt), false);
        });
        // ClaudeClient.ask is called right away. Its reply callback also goes through execute, and
        // the reply is dropped when the player is gone by then.
        ClaudeClient.ask(prompt, reply -> mc.execute(() -> {
            if (mc.field_1724 == null) return;
            boolean first = true;
            // split with limit -1 keeps trailing empty pieces, so a reply ending in a newline
            // prints a final blank line. Only the first line gets the [Claude] prefix. For
            // example, "a\nb\n" becomes three messages: a with the prefix, b, then an empty one.
            for (String line : reply.split("\n", -1)) {
                mc.field_1724.method_7353(class_2561.method_43470((first ? "§d[Claude] §r" : "§r") + line), false);
                first = false;
            }
        }));
    }

    /** /bgdev - developer commands, gated on devToolsEnabled. */
    private void registerDevCommands() {
        // The whole /bgdev tree shares one requires predicate reading devToolsEnabled. Most leaves
        // return whatever DevInspect returns as the Brigadier result.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("bgdev")
                        .requires(s -> ModConfig.get().devToolsEnabled)
                        .then(ClientCommandManager.literal("inspect")
                                .then(ClientCommandManager.literal("held")
                                        .executes(ctx -> DevInspect.held()))
                                .then(ClientCommandManager.literal("container")
                                        .executes(ctx -> DevInspect.container()))
                                .then(ClientCommandManager.literal("actionbar")
                                        .executes(ctx -> DevInspect.actionbar())))
                        .then(ClientCommandManager.literal("rune")
                                .then(ClientCommandManager.literal("lib")
                                        .executes(ctx -> DevInspect.runeLibrary()))
                                .then(ClientCommandManager.literal("save")
                                        .executes(ctx -> DevInspect.runeSave(null))
                                        .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                                .executes(ctx -> DevInspect.runeSave(
                                                        StringArgumentType.getString(ctx, "name")))))
                                .then(ClientCommandManager.literal("give")
                                        .executes(ctx -> DevInspect.runeGive(null))
                                        .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                                .executes(ctx -> DevInspect.runeGive(
                                                        StringArgumentType.getString(ctx, "name")))))
                                .then(ClientCommandManager.literal("scan")
                                        .executes(ctx -> DevInspect.runeScan()))
                                .then(ClientCommandManager.literal("find")
                                        .then(ClientCommandManager.argument("query", StringArgumentType.greedyString())
                                                .executes(ctx -> DevInspect.runeFind(
                                                        StringArgumentType.getString(ctx, "query"))))))
                        .then(ClientCommandManager.literal("gear")
                                .then(ClientCommandManager.literal("save")
                                        .executes(ctx -> DevInspect.gearSave(null))
                                        .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                                .executes(ctx -> DevInspect.gearSave(
                                                        StringArgumentType.getString(ctx, "name")))))
                                .then(ClientCommandManager.literal("give")
                                        .executes(ctx -> DevInspect.gearGive(null))
                                        .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                                .executes(ctx -> DevInspect.gearGive(
                                                        StringArgumentType.getString(ctx, "name"))))))
                        .then(ClientCommandManager.literal("altar")
                                .then(ClientCommandManager.literal("set")
                                        .executes(ctx -> {
                                            // Each altar subcommand prints the string AltarFeature
                                            // returns and always reports success with 1.
                                            ctx.getSource().sendFeedback(class_2561.method_43470(AltarFeature.setFromLook()));
                                            return 1;
                                        }))
                                .then(ClientCommandManager.literal("clear")
                                        .executes(ctx -> {
                                            ctx.getSource().sendFeedback(class_2561.method_43470(AltarFeature.clear()));
                                            return 1;
                                        }))
                                .then(ClientCommandManager.literal("info")
                                        .executes(ctx -> {
                                            ctx.getSource().sendFeedback(class_2561.method_43470(AltarFeature.info()));
                                            return 1;
                                        }))
                                .then(ClientCommandManager.literal("room")
                                        .executes(ctx -> {
                                            ctx.getSource().sendFeedback(class_2561.method_43470(AltarFeature.roomDiagnostic()));
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("claude")
                                .then(ClientCommandManager.literal("key")
                                        .then(ClientCommandManager.argument("key", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    ModConfig cfg = ModConfig.get();
                                                    // The greedy argument takes the rest of the line, so
                                                    // a key containing spaces is kept whole before trim.
                                                    // It is stored in ModConfig and written out by the
                                                    // AutoConfig save.
                                                    cfg.devClaudeApiKey = StringArgumentType.getString(ctx, "key").trim();
                                                    AutoConfig.getConfigHolder(ModConfig.class).save();
                                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                                            "§a[bgdev] Claude API key saved locally (hidden). In a single-player test world, prefix a chat line with §f"
                                                            + claudeSigil(cfg) + "§a after §f/bgdev claude on§a, or use §f/bgdev claude ask <msg>§a."));
                                                    return 1;
                                                })))
                                .then(ClientCommandManager.literal("on").executes(ctx -> {
                                    // on only sets devClaudeChatEnabled. The chat hook also
                                    // requires DevKit.enabled() before it intercepts anything.
                                    ModConfig cfg = ModConfig.get(); cfg.devClaudeChatEnabled = true;
                                    AutoConfig.getConfigHolder(ModConfig.class).save();
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§a[bgdev] Test-world Claude chat ON - prefix a chat line with §f"
                                            + claudeSigil(cfg) + "§a to talk (single-player worlds only)."));
                                    return 1;
                                }))
                                .then(ClientCommandManager.literal("off").executes(ctx -> {
                                    ModConfig cfg = ModConfig.get(); cfg.devClaudeChatEnabled = false;
                                    AutoConfig.getConfigHolder(ModConfig.class).save();
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§7[bgdev] Test-world Claude chat OFF."));
                                    return 1;
                                }))
                                .then(ClientCommandManager.literal("reset").executes(ctx -> {
                                    ClaudeClient.reset();
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§7[bgdev] Claude conversation cleared."));
                                    return 1;
                                }))
                                .then(ClientCommandManager.literal("system")
                                        .then(ClientCommandManager.argument("text", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // The system text is set before reset, so the
                                                    // cleared conversation starts under the new system
                                                    // prompt.
                                                    ClaudeClient.setSystem(StringArgumentType.getString(ctx, "text"));
                                                    ClaudeClient.reset();
                                                    ctx.getSource().sendFeedback(class_2561.method_43470("§7[bgdev] System prompt updated; conversation reset."));
                                                    return 1;
                                                })))
                                .then(ClientCommandManager.literal("ask")
                                        .then(ClientCommandManager.argument("msg", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // Unlike the chat hook, ask checks neither
                                                    // devClaudeChatEnabled nor DevKit.enabled(); the
                                                    // requires on /bgdev is its only gate.
                                                    askClaudeAndPrint(StringArgumentType.getString(ctx, "msg"));
                                                    return 1;
                                                }))))));
    }

    /**
     * With Claude chat and dev mode on, an outgoing chat line starting with the sigil is
     * intercepted, sent to Claude and answered locally; it is not sent to the server.
     * Every other line passes through untouched.
     */
    private void registerDevChatHook() {
        ClientSendMessageEvents.ALLOW_CHAT.register(message -> {
            ModConfig cfg = ModConfig.get();
            // Returning true lets Fabric send the message unchanged. Every case that is not a
            // sigil-prefixed line while both flags are on returns true.
            if (!cfg.devClaudeChatEnabled) return true;
            if (!DevKit.enabled()) return true;
            String sg = claudeSigil(cfg);
            if (message == null || !message.startsWith(sg)) return true;
            // The sigil is cut off and the rest trimmed: with sigil >, "> hi there" becomes "hi
            // there". A bare > gives an empty prompt, so nothing is asked, but the line is still
            // swallowed.
            String prompt = message.substring(sg.length()).trim();
            if (!prompt.isEmpty()) askClaudeAndPrint(prompt);
            return false; // swallow - never send to the server
        });
    }

    private void registerCommands() {
        // Every /bgplus subcommand lives in this one builder chain. Screen-opening subcommands
        // only set a pending flag for the tick handler in registerKeybinds. Network subcommands
        // return 1 once the request is queued and report the outcome later through gifMsg or
        // method_7353.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            dispatcher.register(ClientCommandManager.literal("bgplus")
                    .then(ClientCommandManager.literal("bgi")
                            // Copy the held item's breakdown to the clipboard.
                            .executes(ctx -> {
                                // debugDump returns null when there is nothing to break down.
                                // Otherwise the text is copied through field_1774.method_1455 and
                                // its line count is shown, so a three-line dump reports (3 lines).
                                String dump = ItemTooltips.debugDump();
                                if (dump == null) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§e[Blockgame+] Hold a Blockgame item in your main hand first."));
                                } else {
                                    class_310.method_1551().field_1774.method_1455(dump);
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§a[Blockgame+] BGI breakdown copied to clipboard ("
                                                    + dump.lines().count() + " lines)."));
                                }
                                return 1;
                            }))
                    .then(ClientCommandManager.literal("party")
                            .executes(ctx -> {
                                // Calls PartyMenuFeature directly from the command, unlike most
                                // screen opens here, which go through pending flags.
                                PartyMenuFeature.openFromCommand();
                                return 1;
                            }))
                    .then(ClientCommandManager.literal("tutorial")
                            .then(ClientCommandManager.literal("start").executes(ctx -> {
                                TutorialEngine.start();
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("stop").executes(ctx -> {
                                TutorialEngine.stop(true);
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("reload").executes(ctx -> {
                                TutorialEngine.reload();
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                        "§a[Blockgame+] Tutorial script reloaded."));
                                return 1;
                            }))
                            // Jump straight to a step.
                            .then(ClientCommandManager.literal("step")
                                    .then(ClientCommandManager.argument("index", IntegerArgumentType.integer(0))
                                            .executes(ctx -> {
                                                TutorialEngine.previewStep(
                                                        IntegerArgumentType.getInteger(ctx, "index"));
                                                return 1;
                                            }))))
                    // Session recorder; dev-tools gated.
                    .then(ClientCommandManager.literal("record")
                            .requires(s -> ModConfig.get().devToolsEnabled)
                            .then(ClientCommandManager.literal("start")
                                    .executes(ctx -> {
                                        TutorialRecorder.start(null);
                                        ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] Recording → " + TutorialRecorder.fileName()));
                                        return 1;
                                    })
                                    .then(ClientCommandManager.argument("name", StringArgumentType.word()).executes(ctx -> {
                                        TutorialRecorder.start(StringArgumentType.getString(ctx, "name"));
                                        ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] Recording → " + TutorialRecorder.fileName()));
                                        return 1;
                                    })))
                            .then(ClientCommandManager.literal("stop").executes(ctx -> {
                                // The file name is read before stop(), so the saved-path message
                                // names the file this recording used.
                                String f = TutorialRecorder.fileName();
                                TutorialRecorder.stop();
                                ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] Recording saved: bgplus/recordings/" + f));
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("mark")
                                    .then(ClientCommandManager.argument("note", StringArgumentType.greedyString()).executes(ctx -> {
                                        TutorialRecorder.mark(StringArgumentType.getString(ctx, "note"));
                                        ctx.getSource().sendFeedback(class_2561.method_43470("§7[Blockgame+] mark: " + StringArgumentType.getString(ctx, "note")));
                                        return 1;
                                    })))
                            .then(ClientCommandManager.literal("auto").executes(ctx -> {
                                ModConfig cfgAuto = ModConfig.get();
                                // Toggles the armed state and saves it. The JOIN listener in
                                // onInitializeClient clears it again on the next permitted join,
                                // when it starts recording.
                                cfgAuto.tutorialRecordOnJoin = !cfgAuto.tutorialRecordOnJoin;
                                AutoConfig.getConfigHolder(ModConfig.class).save();
                                ctx.getSource().sendFeedback(class_2561.method_43470(cfgAuto.tutorialRecordOnJoin
                                        ? "§a[Blockgame+] Armed - recording starts at the NEXT join (any account, this instance). One-shot."
                                        : "§7[Blockgame+] Join-recording disarmed."));
                                return 1;
                            })))
                    // NPC tools (dump, skin/conversation reloads, editor); dev-tools gated.
                    .then(ClientCommandManager.literal("npc")
                            .requires(s -> ModConfig.get().devToolsEnabled)
                            .then(ClientCommandManager.literal("dump").executes(ctx -> {
                                NpcInspector.dump(class_310.method_1551());
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("reloadskins").executes(ctx -> {
                                int n = NpcSkinRegistry.reload();
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                        "§a[Blockgame+] Reloaded " + n + " NPC skin mapping(s)."));
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("reloadtalk").executes(ctx -> {
                                int n = ConversationRegistry.reload();
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                        "§a[Blockgame+] Reloaded NPC conversations (" + n + " trigger(s))."));
                                return 1;
                            }))
                            // Capture the looked-at NPC and open the editor in one go.
                            .then(ClientCommandManager.literal("edit").executes(ctx -> {
                                // cap may be null and is passed to openEditor as is. The feedback
                                // falls back to (unnamed) and shows a skin only when skinHash is
                                // non-blank, displaying its first 12 characters.
                                NpcInspector.Capture cap =
                                        NpcInspector.captureLookedAt(class_310.method_1551());
                                DialogueManager.openEditor(cap);
                                String nm = (cap != null && cap.name() != null) ? cap.name() : "(unnamed)";
                                boolean gotSkin = cap != null && cap.skinHash() != null && !cap.skinHash().isBlank();
                                ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] §rName: §f" + nm
                                        + "§r §7| skin: " + (gotSkin ? "§a" + cap.skinHash().substring(0, 12) + "…" : "§cnone found")
                                        + " §7- opening editor…"));
                                return 1;
                            })))
                    // Dev-tools gated: opens the dialogue debug screen.
                    .then(ClientCommandManager.literal("anim")
                            .requires(s -> ModConfig.get().devToolsEnabled)
                            .executes(ctx -> {
                                DialogueManager.openDebug();
                                return 1;
                            }))
                    // /bgplus emote <id> plays an emote on your own player; subcommands list,
                    // stop and open the emote screens.
                    .then(ClientCommandManager.literal("emote")
                            .then(ClientCommandManager.literal("stop").executes(ctx -> {
                                EmoteFeature.stopSelf();
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("list").executes(ctx -> {
                                StringBuilder sb = new StringBuilder("§e[Blockgame+] Emotes: §f");
                                List<Emote> all = EmoteLibrary.all();
                                // An empty library prints (none); otherwise ids are joined with a
                                // styled comma separator.
                                if (all.isEmpty()) sb.append("§7(none)");
                                else for (int i = 0; i < all.size(); i++) {
                                    if (i > 0) sb.append("§7, §f");
                                    sb.append(all.get(i).id);
                                }
                                ctx.getSource().sendFeedback(class_2561.method_43470(sb.toString()));
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("editor").executes(ctx -> {
                                // editor opens the same DialogueManager debug screen as /bgplus
                                // anim, but without the devToolsEnabled requirement.
                                DialogueManager.openDebug();
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("wheel").executes(ctx -> {
                                // wheel, browser and moderate only queue their screens. The tick
                                // handler opens them once canOpenScreen allows, with no config or
                                // ServerGuard check on that path.
                                openEmoteWheelPending = true;
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("browser").executes(ctx -> {
                                openEmoteBrowserPending = true;
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("moderate").executes(ctx -> {
                                openEmoteModeratePending = true;
                                return 1;
                            }))
                            .then(ClientCommandManager.argument("id", StringArgumentType.word()).executes(ctx -> {
                                String id = StringArgumentType.getString(ctx, "id");
                                if (!EmoteFeature.playSelf(id))
                                    EmoteFeature.notEmote(id);
                                return 1;
                            })))
                    .then(ClientCommandManager.literal("copy")
                            .executes(ctx -> {
                                // Copies whatever ActionBarTracker.lastText holds at that moment
                                // and echoes it in the feedback.
                                String text = ActionBarTracker.lastText;
                                class_310.method_1551().field_1774.method_1455(text);
                                ctx.getSource().sendFeedback(class_2561.method_43470(
                                        "[Blockgame+] Copied to clipboard: " + text));
                                return 1;
                            }))
                    .then(ClientCommandManager.literal("booty")
                            .then(ClientCommandManager.literal("export")
                                    .executes(ctx -> {
                                        class_310 mc = class_310.method_1551();
                                        // handleExportCommand returns the file name, which is used
                                        // both in the path shown and in the suggested import
                                        // command.
                                        String filename = BootyTrackerFeature.handleExportCommand(mc);
                                        ctx.getSource().sendFeedback(class_2561.method_43470(
                                                "§a[Blockgame+] State exported: §fbgplus/exports/" + filename + "\n" +
                                                "§7Share this file or use §f/bgplus booty import " + filename + " §7to load it on another instance."));
                                        return 1;
                                    }))
                            .then(ClientCommandManager.literal("import")
                                    .then(ClientCommandManager.argument("filename", StringArgumentType.greedyString())
                                            .executes(ctx -> {
                                                class_310 mc = class_310.method_1551();
                                                String filename = StringArgumentType.getString(ctx, "filename");
                                                int count = BootyTrackerFeature.handleImportCommand(mc, filename);
                                                // A negative count means failure. Zero is still a
                                                // success and reports 0 new chests.
                                                if (count >= 0) {
                                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                                            "§a[Blockgame+] Imported §f" + count + "§a new chests from §f" + filename + "§a."));
                                                } else {
                                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                                            "§c[Blockgame+] Import failed - make sure §f" + filename + "§c is in the §fbgplus/exports/§c folder."));
                                                }
                                                return 1;
                                            }))))
                    // Write / clear Blockgame+ waypoints in Xaero's waypoint files, plus a diagnostic.
                    .then(ClientCommandManager.literal("xaero")
                            .then(ClientCommandManager.literal("export").executes(ctx -> {
                                // export returns the number of waypoints written, or a negative
                                // value on failure. clear, below, returns whether there was a file
                                // to remove from.
                                int count = XaeroExport.export(ModConfig.get());
                                ctx.getSource().sendFeedback(class_2561.method_43470(count >= 0
                                        ? "§a[Blockgame+] Exported §f" + count + "§a waypoint(s) to Xaero. §7Rejoin the server to see them (Xaero reloads on world load)."
                                        : "§c[Blockgame+] Export failed - couldn't write Xaero's waypoint file. Run §f/bgplus xaero info§c to check the folder."));
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("clear").executes(ctx -> {
                                boolean ok = XaeroExport.clear(ModConfig.get());
                                ctx.getSource().sendFeedback(class_2561.method_43470(ok
                                        ? "§a[Blockgame+] Removed Blockgame+ waypoints from Xaero. §7Rejoin the server for Xaero to pick it up."
                                        : "§7[Blockgame+] Nothing to remove - no Xaero waypoint file found."));
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("info").executes(ctx -> {
                                printXaeroDiagnostic(ctx.getSource());
                                return 1;
                            })))
                    .then(ClientCommandManager.literal("profile")
                            .then(ClientCommandManager.literal("refresh")
                                    .executes(ctx -> {
                                        class_310 mc = class_310.method_1551();
                                        // Armed before the command is sent, so ProfileTracker is
                                        // already expecting the read when any reply arrives. The
                                        // command needs a player, but the feedback line is shown
                                        // either way.
                                        ProfileTracker.expectAutoRead();
                                        if (mc.field_1724 != null) {
                                            mc.field_1724.field_3944.method_45730("profile");
                                        }
                                        ctx.getSource().sendFeedback(class_2561.method_43470(
                                                "§7[Blockgame+] Sent §f/profile§7 - will auto-close after reading buff slots."));
                                        return 1;
                                    })))
                    .then(ClientCommandManager.literal("session").executes(ctx -> {
                        printSessionSummary(ctx.getSource());
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("map")
                            .then(ClientCommandManager.literal("reset").executes(ctx -> {
                                // A negative n marks failure; zero means the reset ran but found
                                // no tiles.
                                int n = MapExportFeature.resetLocalTiles();
                                if (n >= 0) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] Cleared §f" + n
                                            + "§a local map tile(s) for this dimension. Re-explore to regenerate.\n§7(For a full team wipe, also delete the server's §fmaptiles/§7 folder.)"));
                                } else {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§c[Blockgame+] Map reset failed - are you in a world with the map feature on?"));
                                }
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("reloadicons").executes(ctx -> {
                                // Icons are reloaded before MapWaypoints.refresh, so the refresh
                                // runs with the new icon set. n counts the icons loaded.
                                int n = MarkerIcons.reload();
                                MapWaypoints.refresh();
                                ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] Loaded §f" + n
                                        + "§a custom marker icon(s) from §fbgplus/marker-icons/§a.\n§7Name a PNG after a category (e.g. §fTower.png§7, §fSupply Drops.png§7) and it replaces that dot."));
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("clearwaypoints").executes(ctx -> {
                                // Booty chests and structure scans are cleared without a count.
                                // Supply drops and custom waypoints in the resource dimension
                                // report their counts. Custom waypoints in other dimensions stay.
                                BootyStateManager.get().clearChests();
                                StructurePrintFeature.clearScans();
                                int supply = SupplyDropTracker.get().clearAll();
                                int customs = CustomWaypoints.removeByDim("resource");
                                ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] Cleared booty, structures, §f"
                                        + supply + "§a supply drop(s) and §f" + customs
                                        + "§a Myrk waypoint(s). Your home/town waypoints are kept.\n§7(Separate from §fmap reset§7, which clears terrain tiles.)"));
                                return 1;
                            })))
                    .then(ClientCommandManager.literal("cosmetic")
                            .then(ClientCommandManager.literal("sky")
                                    .then(ClientCommandManager.literal("end")
                                            .executes(ctx -> bgplus$setSky(ctx, CosmeticFeature.SkyChoice.END)))
                                    .then(ClientCommandManager.literal("nether")
                                            .executes(ctx -> bgplus$setSky(ctx, CosmeticFeature.SkyChoice.NETHER)))
                                    .then(ClientCommandManager.literal("overworld")
                                            .executes(ctx -> bgplus$setSky(ctx, CosmeticFeature.SkyChoice.OVERWORLD)))
                                    .then(ClientCommandManager.literal("off").executes(ctx -> bgplus$setSky(ctx, null)))
                                    .then(ClientCommandManager.literal("apply")
                                            .executes(ctx -> ShaderSkySwap.apply(ctx.getSource())))
                                    .then(ClientCommandManager.literal("biome")
                                            .then(ClientCommandManager.literal("off").executes(ctx -> bgplus$setBiome(ctx, null)))
                                            .then(ClientCommandManager.argument("id", StringArgumentType.greedyString())
                                                    .suggests((c, b) -> {
                                                        // Suggestions list every id in the registry of the
                                                        // current world, and nothing without a world.
                                                        // method_9265 receives the full list along with the
                                                        // builder.
                                                        class_310 mc = class_310.method_1551();
                                                        List<String> ids = new ArrayList<>();
                                                        if (mc.field_1687 != null) {
                                                            mc.field_1687.method_30349().method_46759(class_7924.field_41236)
                                                                    .ifPresent(r -> r.method_10235().forEach(rl -> ids.add(rl.toString())));
                                                        }
                                                        return class_2172.method_9265(ids, b);
                                                    })
                                                    .executes(ctx -> bgplus$setBiome(ctx, StringArgumentType.getString(ctx, "id"))))))
                            .then(ClientCommandManager.literal("list").executes(ctx -> {
                                // Reads cosmeticSkyMap straight from config. An empty list gets a
                                // usage hint; otherwise the entries are joined as stored.
                                List<String> map = ModConfig.get().cosmeticSkyMap;
                                if (map.isEmpty()) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§7[Blockgame+] No sky overrides. Stand in a dimension and run §f/bgplus cosmetic sky end§7."));
                                } else {
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§e[Blockgame+] Sky overrides: §f"
                                            + String.join("§7, §f", map)));
                                }
                                return 1;
                            })))
                    .then(ClientCommandManager.literal("death")
                            .then(ClientCommandManager.literal("clear").executes(ctx -> {
                                // current() is checked first so an absent waypoint gets its own
                                // message instead of a clear call.
                                DeathWaypointFeature.DeathPoint dp = DeathWaypointFeature.current();
                                if (dp == null) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§7[Blockgame+] No death waypoint set."));
                                } else {
                                    DeathWaypointFeature.clear();
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] Death waypoint cleared."));
                                }
                                return 1;
                            }))
                            .executes(ctx -> {
                                // With no subcommand, shows the stored x, y, z and dim of the last
                                // death point, or a hint when none is set.
                                DeathWaypointFeature.DeathPoint dp = DeathWaypointFeature.current();
                                if (dp == null) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§7[Blockgame+] No death waypoint set. One drops automatically when you die."));
                                } else {
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§c☠ §f[Blockgame+] Last death: §c"
                                            + dp.x + ", " + dp.y + ", " + dp.z + "§f in §c" + dp.dim
                                            + "§f. §7(/bgplus death clear to remove)"));
                                }
                                return 1;
                            }))
                    .then(ClientCommandManager.literal("track")
                            .then(ClientCommandManager.literal("clear").executes(ctx -> {
                                // clear reports how many tracked items were dropped, list joins
                                // trackedNames, and the bare command toggles the held item, the
                                // same as trackHeldItemKey.
                                int n = ItemTrackerFeature.clear();
                                ctx.getSource().sendFeedback(class_2561.method_43470("§a[Blockgame+] Cleared §f" + n
                                        + "§a tracked item(s)."));
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("list").executes(ctx -> {
                                List<String> names = ItemTrackerFeature.trackedNames();
                                if (names.isEmpty()) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§7[Blockgame+] Not tracking any items. Hold one and run §f/bgplus track§7."));
                                } else {
                                    ctx.getSource().sendFeedback(class_2561.method_43470("§e[Blockgame+] Tracking: §f"
                                            + String.join("§7, §f", names)));
                                }
                                return 1;
                            }))
                            .executes(ctx -> {
                                ItemTrackerFeature.toggleHeld(class_310.method_1551());
                                return 1;
                            }))
                    .then(ClientCommandManager.literal("feedback").executes(ctx -> {
                        // Queued. When it fires, a blank token shows the link from
                        // sendFeedbackLink instead of FeedbackScreen.
                        openFeedbackPending = true;
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("friends").executes(ctx -> {
                        openSocialPending = true;
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("social").executes(ctx -> {
                        // friends and social are aliases that queue the same social screen.
                        // socialEnabled is checked only when it opens.
                        openSocialPending = true;
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("shop")
                            .executes(ctx -> {
                                openShopOrdersPending = true;
                                return 1;
                            })
                            .then(ClientCommandManager.literal("orders").executes(ctx -> {
                                openShopOrdersPending = true;
                                return 1;
                            })))
                    .then(ClientCommandManager.literal("voice")
                            .requires(s -> ModConfig.get().devToolsEnabled)
                            .executes(ctx -> {
                                // The voice branch is hidden unless devToolsEnabled, but a
                                // voiceRosterKey press in the tick handler queues the same roster
                                // without that requirement.
                                openVoiceRosterPending = true;
                                return 1;
                            })
                            .then(ClientCommandManager.literal("channels").executes(ctx -> {
                                openVoiceChannelsPending = true;
                                return 1;
                            })))
                    .then(ClientCommandManager.literal("msg")
                            .then(ClientCommandManager.argument("player", StringArgumentType.word())
                                    .then(ClientCommandManager.argument("message", StringArgumentType.greedyString()).executes(ctx -> {
                                        String player = StringArgumentType.getString(ctx, "player");
                                        String message = StringArgumentType.getString(ctx, "message");
                                        ModConfig cfg = ModConfig.get();
                                        class_310 mc = class_310.method_1551();
                                        // A blank token stops here with a chat hint. Otherwise
                                        // sendDm runs with null as its sixth argument, and the
                                        // callback reports success or the server's message.
                                        if (cfg.communityToken.isBlank()) {
                                            if (mc.field_1724 != null) {
                                                mc.field_1724.method_7353(class_2561.method_43470(
                                                        "§c[Blockgame+] Connect to the community first."), false);
                                            }
                                            return 1;
                                        }
                                        CommunityClient.sendDm(cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                                                player, message, null, r -> mc.execute(() -> {
                                                    if (mc.field_1724 != null) {
                                                        mc.field_1724.method_7353(class_2561.method_43470(r.ok()
                                                                ? "§b[Blockgame+] §7Message sent to §f" + player
                                                                : "§c[Blockgame+] " + (r.message().isEmpty() ? "Could not send message" : r.message())),
                                                                false);
                                                    }
                                                }));
                                        return 1;
                                    }))))
                    // /bgplus gif <name-or-url> plays a gif in live chat for other users; saved names
                    // play directly, raw links are resolved first.
                    .then(ClientCommandManager.literal("gif")
                            .then(ClientCommandManager.literal("saveurl")
                                    .then(ClientCommandManager.argument("args", StringArgumentType.greedyString()).executes(ctx -> {
                                        String raw = StringArgumentType.getString(ctx, "args").trim();
                                        ModConfig cfg = ModConfig.get();
                                        class_310 mc = class_310.method_1551();
                                        // Splits on the last space: everything before it is the
                                        // link, the word after it is the name. "abc def ghi" gives
                                        // link "abc def" and name ghi. A single word has no space,
                                        // so both parts are empty and the usage text is shown.
                                        int sp = raw.lastIndexOf(' ');
                                        String url = sp < 0 ? "" : raw.substring(0, sp).trim();
                                        String name = sp < 0 ? "" : raw.substring(sp + 1).trim();
                                        if (url.isEmpty() || name.isEmpty()) { gifMsg(mc, "§c[Blockgame+] Usage: §f/bgplus gif saveurl <link> <name>"); return 1; }
                                        if (cfg.communityToken == null || cfg.communityToken.isBlank()) { gifMsg(mc, "§c[Blockgame+] Connect to the community first."); return 1; }
                                        // The checks run in order: usage, token, then
                                        // ChatGifs.isGifUrl, so a missing token is reported before
                                        // a bad link.
                                        if (!ChatGifs.isGifUrl(url)) { gifMsg(mc, "§c[Blockgame+] That doesn't look like a gif link - try a tenor/giphy link or a direct .gif URL."); return 1; }
                                        // The gif resolver uses mapServerUrl as its base, not
                                        // communityEndpointUrl; null becomes an empty base.
                                        String base = cfg.mapServerUrl == null ? "" : cfg.mapServerUrl.trim();
                                        gifMsg(mc, "§7[Blockgame+] Saving gif...");
                                        GifResolveClient.resolveAsync(base, cfg.communityToken.trim(), url, res -> mc.execute(() -> {
                                            if (mc.field_1724 == null) return;
                                            if (res == null) { gifMsg(mc, "§c[Blockgame+] Couldn't load that gif."); return; }
                                            // The library entry is saved only after resolution
                                            // succeeds, keeping the source link with the resolved
                                            // path and size. A null result saves nothing.
                                            GifLibrary.put(name, url, res.path(), res.w(), res.h());
                                            gifMsg(mc, "§b[Blockgame+] §7Saved as §f" + name + "§7 - play it any time with §f/bgplus gif " + name);
                                        }));
                                        return 1;
                                    })))
                            .then(ClientCommandManager.literal("list").executes(ctx -> {
                                class_310 mc = class_310.method_1551();
                                List<String> names = GifLibrary.names();
                                gifMsg(mc, names.isEmpty()
                                        ? "§7[Blockgame+] No saved gifs yet. Save one with §f/bgplus gif saveurl <url> <name>"
                                        : "§e[Blockgame+] Saved gifs: §f" + String.join("§7, §f", names));
                                return 1;
                            }))
                            // Save an already-loaded gif (by its resolver id) under a name.
                            .then(ClientCommandManager.literal("savetoken")
                                    .then(ClientCommandManager.argument("id", StringArgumentType.word())
                                            .then(ClientCommandManager.argument("name", StringArgumentType.word()).executes(ctx -> {
                                                class_310 mc = class_310.method_1551();
                                                String id = StringArgumentType.getString(ctx, "id").trim();
                                                String name = StringArgumentType.getString(ctx, "name").trim();
                                                GifResolveClient.Entry e = GifResolveClient.entry(id);
                                                // The entry must still be held by GifResolveClient
                                                // with a result; otherwise the user is told to load
                                                // it again. Nothing is fetched on this path.
                                                if (e == null || e.result == null) { gifMsg(mc, "§c[Blockgame+] That gif isn't loaded anymore - hover it again, then click."); return 1; }
                                                GifLibrary.put(name, e.src, e.result.path(), e.result.w(), e.result.h());
                                                gifMsg(mc, "§b[Blockgame+] §7Saved §f" + name + "§7 gif to your saved list. Play it with §f/bgplus gif " + name);
                                                return 1;
                                            }))))
                            .then(ClientCommandManager.literal("play")
                                    .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                            .suggests((c, b) -> { String rem = b.getRemaining().toLowerCase(Locale.ROOT);
                                                for (String n : GifLibrary.names()) if (n.toLowerCase(Locale.ROOT).startsWith(rem)) b.suggest(n);
                                                return b.buildFuture(); })
                                            .executes(ctx -> {
                                                String name = StringArgumentType.getString(ctx, "name").trim();
                                                ModConfig cfg = ModConfig.get(); class_310 mc = class_310.method_1551();
                                                // Both chatGifEnabled and chatGifShareEnabled must
                                                // be on, and a token present, before the saved gif
                                                // is looked up.
                                                if (!cfg.chatGifEnabled || !cfg.chatGifShareEnabled) { gifMsg(mc, "§c[Blockgame+] Gif sharing is turned off in settings."); return 1; }
                                                if (cfg.communityToken == null || cfg.communityToken.isBlank()) { gifMsg(mc, "§c[Blockgame+] Connect to the community first."); return 1; }
                                                GifLibrary.Saved saved = GifLibrary.get(name);
                                                if (saved == null) { gifMsg(mc, "§c[Blockgame+] No saved gif named §f" + name + "§c - see §f/bgplus gif list"); return 1; }
                                                // sendGif's result only decides the warning. show
                                                // runs either way, so the sender always sees the gif
                                                // locally even when the relay has not taken it.
                                                boolean sent = GifRelayClient.sendGif(saved.path(), saved.w(), saved.h(), name);
                                                GifRelayClient.show(cfg.communityUsername, saved.path(), saved.w(), saved.h(), name);
                                                if (!sent) gifMsg(mc, "§e[Blockgame+] Shown to you - relay still connecting, others may not see it yet.");
                                                return 1;
                                            })))
                            .then(ClientCommandManager.literal("forget")
                                    .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                            .suggests((c, b) -> { String rem = b.getRemaining().toLowerCase(Locale.ROOT);
                                                for (String n : GifLibrary.names()) if (n.toLowerCase(Locale.ROOT).startsWith(rem)) b.suggest(n);
                                                return b.buildFuture(); })
                                            .executes(ctx -> {
                                                class_310 mc = class_310.method_1551();
                                                String name = StringArgumentType.getString(ctx, "name").trim();
                                                // remove returns whether the name was present, which
                                                // picks between the two messages.
                                                boolean r = GifLibrary.remove(name);
                                                gifMsg(mc, r ? "§7[Blockgame+] Forgot gif §f" + name : "§c[Blockgame+] No saved gif named §f" + name);
                                                return 1;
                                            })))
                            // `/bgplus gif <anything-not-a-subcommand>` = saved name OR link.
                            .then(ClientCommandManager.argument("urlOrName", StringArgumentType.greedyString()).executes(ctx -> {
                                String arg = StringArgumentType.getString(ctx, "urlOrName").trim();
                                ModConfig cfg = ModConfig.get();
                                class_310 mc = class_310.method_1551();
                                if (!cfg.chatGifEnabled || !cfg.chatGifShareEnabled) { gifMsg(mc, "§c[Blockgame+] Gif sharing is turned off in settings."); return 1; }
                                if (cfg.communityToken == null || cfg.communityToken.isBlank()) { gifMsg(mc, "§c[Blockgame+] Connect to the community first."); return 1; }
                                // Saved name first - plays instantly.
                                GifLibrary.Saved saved = GifLibrary.get(arg);
                                if (saved != null) {
                                    boolean sent = GifRelayClient.sendGif(saved.path(), saved.w(), saved.h(), arg);
                                    GifRelayClient.show(cfg.communityUsername, saved.path(), saved.w(), saved.h(), arg);
                                    if (!sent) gifMsg(mc, "§e[Blockgame+] Shown to you - relay still connecting, others may not see it yet.");
                                    return 1;
                                }
                                if (!ChatGifs.isGifUrl(arg)) { gifMsg(mc, "§c[Blockgame+] No saved gif named §f" + arg + "§c, and that's not a gif link. Save one with §f/bgplus gif saveurl <url> <name>"); return 1; }
                                String base = cfg.mapServerUrl == null ? "" : cfg.mapServerUrl.trim();
                                gifMsg(mc, "§7[Blockgame+] Loading gif...");
                                GifResolveClient.resolveAsync(base, cfg.communityToken.trim(), arg, res -> mc.execute(() -> {
                                    if (mc.field_1724 == null) return;
                                    if (res == null) { gifMsg(mc, "§c[Blockgame+] Couldn't load that gif."); return; }
                                    // A link has no saved name, so ChatGifs.deriveName supplies
                                    // the label that is sent and shown locally.
                                    String nm = ChatGifs.deriveName(arg);
                                    boolean sent = GifRelayClient.sendGif(res.path(), res.w(), res.h(), nm);
                                    GifRelayClient.show(cfg.communityUsername, res.path(), res.w(), res.h(), nm);
                                    if (!sent) gifMsg(mc, "§e[Blockgame+] Shown to you - relay still connecting, others may not see it yet.");
                                }));
                                return 1;
                            })))
                    // Discord chat bridge: link with a code from Discord's /link, unlink,
                    // and block/unblock/list.
                    .then(ClientCommandManager.literal("discord").executes(ctx -> {
                        class_310 mc = class_310.method_1551();
                        // The bare discord command only prints the linking instructions.
                        gifMsg(mc, "§e[Blockgame+] Discord link: §fIn Discord run §b/link§f, then §b/bgplus discord link <code>§f here.");
                        return 1;
                    })
                    .then(ClientCommandManager.literal("link")
                            .then(ClientCommandManager.argument("code", StringArgumentType.word()).executes(ctx -> {
                                String code = StringArgumentType.getString(ctx, "code").trim();
                                ModConfig cfg = ModConfig.get();
                                class_310 mc = class_310.method_1551();
                                if (cfg.communityToken == null || cfg.communityToken.isBlank()) { gifMsg(mc, "§c[Blockgame+] Connect to the community first."); return 1; }
                                // Requires a token. On success the message shows communityUsername
                                // as read when the callback runs.
                                CommunityClient.linkDiscord(cfg.communityEndpointUrl, cfg.communityToken, code, r ->
                                        mc.execute(() -> gifMsg(mc, r.ok()
                                                ? "§a[Blockgame+] §7Linked your Discord account! Your messages there now show in game as §f" + cfg.communityUsername
                                                : "§c[Blockgame+] " + (r.message().isEmpty() ? "Could not link - run /link in Discord again" : r.message()))));
                                return 1;
                            })))
                    .then(ClientCommandManager.literal("unlink").executes(ctx -> {
                        ModConfig cfg = ModConfig.get();
                        class_310 mc = class_310.method_1551();
                        if (cfg.communityToken == null || cfg.communityToken.isBlank()) { gifMsg(mc, "§c[Blockgame+] Connect to the community first."); return 1; }
                        CommunityClient.unlinkDiscord(cfg.communityEndpointUrl, cfg.communityToken, r ->
                                mc.execute(() -> gifMsg(mc, "§7[Blockgame+] Your Discord account is unlinked.")));
                        return 1;
                    }))
                    .then(ClientCommandManager.literal("block")
                            .then(ClientCommandManager.argument("target", StringArgumentType.word()).executes(ctx -> {
                                String target = StringArgumentType.getString(ctx, "target").trim();
                                ModConfig cfg = ModConfig.get();
                                class_310 mc = class_310.method_1551();
                                // block and unblock report r.message() when r.ok() is false, or a
                                // fallback text when that message is empty.
                                CommunityClient.blockDiscord(cfg.communityEndpointUrl, cfg.communityToken, target, r ->
                                        mc.execute(() -> gifMsg(mc, r.ok()
                                                ? "§a[Blockgame+] §7Blocked §f" + target + "§7 from the Discord bridge."
                                                : "§c[Blockgame+] " + (r.message().isEmpty() ? "Could not block" : r.message()))));
                                return 1;
                            })))
                    .then(ClientCommandManager.literal("unblock")
                            .then(ClientCommandManager.argument("target", StringArgumentType.word()).executes(ctx -> {
                                String target = StringArgumentType.getString(ctx, "target").trim();
                                ModConfig cfg = ModConfig.get();
                                class_310 mc = class_310.method_1551();
                                CommunityClient.unblockDiscord(cfg.communityEndpointUrl, cfg.communityToken, target, r ->
                                        mc.execute(() -> gifMsg(mc, r.ok()
                                                ? "§a[Blockgame+] §7Unblocked §f" + target + "§7."
                                                : "§c[Blockgame+] " + (r.message().isEmpty() ? "Could not unblock" : r.message()))));
                                return 1;
                            })))
                    .then(ClientCommandManager.literal("list").executes(ctx -> {
                        ModConfig cfg = ModConfig.get();
                        class_310 mc = class_310.method_1551();
                        // Prints a header, then one indented line per returned string, with no
                        // separate message for an empty list.
                        CommunityClient.fetchDiscordAdmin(cfg.communityEndpointUrl, cfg.communityToken, lines ->
                                mc.execute(() -> {
                                    gifMsg(mc, "§e[Blockgame+] Discord links:");
                                    for (String l : lines) gifMsg(mc, "§7  " + l);
                                }));
                        return 1;
                    })))
                    // Image-emote library: submit (for admin approval), remove, reload, and moderate.
                    .then(ClientCommandManager.literal("emotes")
                            .then(ClientCommandManager.literal("add")
                                    .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                            .then(ClientCommandManager.argument("url", StringArgumentType.greedyString()).executes(ctx -> {
                                                // The name is trimmed and lowercased before
                                                // validation, so Cat_1 is accepted as cat_1. It must
                                                // then be 2 to 24 characters of a-z, 0-9 or
                                                // underscore, so a and cat-1 are both refused.
                                                String name = StringArgumentType.getString(ctx, "name").trim().toLowerCase(Locale.ROOT);
                                                String url = StringArgumentType.getString(ctx, "url").trim();
                                                ModConfig cfg = ModConfig.get();
                                                class_310 mc = class_310.method_1551();
                                                if (cfg.communityToken == null || cfg.communityToken.isBlank()) { gifMsg(mc, "§c[Blockgame+] Connect to the community first."); return 1; }
                                                if (name.length() < 2 || name.length() > 24 || !name.chars().allMatch(c -> c == '_' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) { gifMsg(mc, "§c[Blockgame+] Emote name must be 2-24 chars: a-z, 0-9, underscore."); return 1; }
                                                if (!ChatGifs.isGifUrl(url)) { gifMsg(mc, "§c[Blockgame+] That isn't a valid image/gif link (tenor/giphy/klipy/direct)."); return 1; }
                                                String base = cfg.mapServerUrl == null ? "" : cfg.mapServerUrl.trim();
                                                gifMsg(mc, "§7[Blockgame+] Uploading emote :" + name + ":...");
                                                // Submission takes two steps: the link is resolved
                                                // through GifResolveClient, then the resolved path
                                                // goes to submitImageEmote. The emote enters the
                                                // approval queue; ImageEmotes is not changed here.
                                                GifResolveClient.resolveAsync(base, cfg.communityToken.trim(), url, res -> mc.execute(() -> {
                                                    if (mc.field_1724 == null) return;
                                                    if (res == null) { gifMsg(mc, "§c[Blockgame+] Couldn't load that image."); return; }
                                                    CommunityClient.submitImageEmote(cfg.communityEndpointUrl, cfg.communityToken,
                                                            cfg.communityUsername, name, res.path(), sr -> mc.execute(() -> gifMsg(mc, sr.ok()
                                                            ? "§b[Blockgame+] §7Emote §f:" + name + ":§7 submitted for admin approval."
                                                            : "§c[Blockgame+] " + (sr.message().isEmpty() ? "Could not submit emote" : sr.message()))));
                                                }));
                                                return 1;
                                            }))))
                            .then(ClientCommandManager.literal("remove")
                                    .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                            .suggests((c, b) -> { String rem = b.getRemaining().toLowerCase(Locale.ROOT);
                                                for (String n : ImageEmotes.names()) if (n.startsWith(rem)) b.suggest(n);
                                                return b.buildFuture(); })
                                            .executes(ctx -> {
                                                String name = StringArgumentType.getString(ctx, "name").trim().toLowerCase(Locale.ROOT);
                                                ModConfig cfg = ModConfig.get();
                                                class_310 mc = class_310.method_1551();
                                                // After a successful removal the catalog is
                                                // refetched so ImageEmotes reflects it; a failure
                                                // leaves the local set as it is.
                                                CommunityClient.deleteImageEmote(cfg.communityEndpointUrl, cfg.communityToken,
                                                        cfg.communityUsername, name, r -> mc.execute(() -> {
                                                            gifMsg(mc, r.ok() ? "§7[Blockgame+] Removed emote §f:" + name + ":"
                                                                    : "§c[Blockgame+] " + (r.message().isEmpty() ? "Could not remove" : r.message()));
                                                            if (r.ok()) CommunityClient.fetchImageEmotes(cfg.communityEndpointUrl,
                                                                    cfg.communityToken, list -> mc.execute(() -> ImageEmotes.setAll(list)));
                                                        }));
                                                return 1;
                                            })))
                            .then(ClientCommandManager.literal("reload").executes(ctx -> {
                                ModConfig cfg = ModConfig.get();
                                class_310 mc = class_310.method_1551();
                                CommunityClient.fetchImageEmotes(cfg.communityEndpointUrl, cfg.communityToken,
                                        list -> mc.execute(() -> {
                                            // Replaces ImageEmotes with the fetched list and
                                            // reports the list's size.
                                            ImageEmotes.setAll(list);
                                            gifMsg(mc, "§7[Blockgame+] Loaded §f" + list.size() + "§7 image emotes.");
                                        }));
                                return 1;
                            }))
                            // Moderation queue: view pending submissions, then approve/reject by id.
                            .then(ClientCommandManager.literal("pending").executes(ctx -> {
                                ModConfig cfg = ModConfig.get();
                                class_310 mc = class_310.method_1551();
                                // Lists pending submissions with id, name and author. The printed
                                // ids are the ones approve and reject take.
                                CommunityClient.fetchPendingImageEmotes(cfg.communityEndpointUrl, cfg.communityToken,
                                        list -> mc.execute(() -> {
                                            if (mc.field_1724 == null) return;
                                            if (list.isEmpty()) { gifMsg(mc, "§7[Blockgame+] No emotes awaiting approval."); return; }
                                            gifMsg(mc, "§e[Blockgame+] Pending emotes (use §f/bgplus emotes approve <id>§e):");
                                            for (CommunityClient.PendingImageEmote p : list) {
                                                gifMsg(mc, "§7  #" + p.id() + " §f:" + p.name() + ": §7by " + p.author());
                                            }
                                        }));
                                return 1;
                            }))
                            .then(ClientCommandManager.literal("approve")
                                    .then(ClientCommandManager.argument("id", IntegerArgumentType.integer())
                                            .executes(ctx -> bgplus$moderateEmote(ctx, "approve"))))
                            .then(ClientCommandManager.literal("reject")
                                    .then(ClientCommandManager.argument("id", IntegerArgumentType.integer())
                                            .executes(ctx -> bgplus$moderateEmote(ctx, "reject"))))
                            .then(ClientCommandManager.literal("text").executes(ctx -> {
                                StringBuilder sb = new StringBuilder("§e[Blockgame+] Text emotes: §f");
                                boolean first = true;
                                // Builds :name: entries from ChatEmotesFeature.names(), with no
                                // comma before the first. This is local text only and needs no
                                // token.
                                for (String n : ChatEmotesFeature.names()) {
                                    if (!first) sb.append("§7, §f"); first = false;
                                    sb.append(":").append(n).append(":");
                                }
                                sb.append("\n§7Type one in chat and it expands when you send.");
                                ctx.getSource().sendFeedback(class_2561.method_43470(sb.toString()));
                                return 1;
                            }))
                            .executes(ctx -> {
                                // The bare emotes command queues EmoteScreen, which the tick
                                // handler opens only while imageEmotesEnabled is on.
                                openEmotePending = true;
                                return 1;
                            }))
                    .then(ClientCommandManager.literal("version").executes(ctx -> {
                        // All version data comes from NotificationFeed. The latest version is
                        // printed only when updateAvailable() is true.
                        String cur = NotificationFeed.currentVersion();
                        boolean upd = NotificationFeed.updateAvailable();
                        String latest = NotificationFeed.latestVersion();
                        ctx.getSource().sendFeedback(class_2561.method_43470("§b[Blockgame+] §fv" + cur
                                + (upd ? " §e- update available: v" + latest + " §7(/bgplus news)"
                                       : " §7- up to date")));
                        return 1;
                    }))
                    // /bgplus online - lists the Blockgame+ players PresenceClient currently reports.
                    .then(ClientCommandManager.literal("online").executes(ctx -> {
                        FabricClientCommandSource src = ctx.getSource();
                        // Three cases are checked in order: presence off in config, PresenceClient
                        // not yet connected, then the list itself with names.size() as the count.
                        if (!ModConfig.get().presenceEnabled) {
                            src.sendFeedback(class_2561.method_43470("§e[Blockgame+] Presence is off. Enable §fShow who's online§e in Settings -> Community."));
                            return 1;
                        }
                        if (!PresenceClient.isConnected()) {
                            src.sendFeedback(class_2561.method_43470("§e[Blockgame+] Presence is connecting... try again in a moment."));
                            return 1;
                        }
                        List<String> names = PresenceClient.onlineNames();
                        if (names.isEmpty()) {
                            src.sendFeedback(class_2561.method_43470("§7[Blockgame+] No Blockgame+ players online right now."));
                        } else {
                            src.sendFeedback(class_2561.method_43470("§e[Blockgame+] Online (§f" + names.size() + "§e): §f"
                                    + String.join("§7, §f", names)));
                        }
                        return 1;
                    }))
                    // Community bulletin board - read + admin post.
                    .then(ClientCommandManager.literal("board")
                            .executes(ctx -> {
                                class_310 mc = class_310.method_1551();
                                // Runs showBoard through mc.execute instead of directly inside the
                                // command callback.
                                mc.execute(() -> BulletinFeature.showBoard(mc));
                                return 1;
                            }))
                    .then(ClientCommandManager.literal("broadcast")
                            // Admin: delete a bulletin by id.
                            .then(ClientCommandManager.literal("delete")
                                    .then(ClientCommandManager.argument("id", IntegerArgumentType.integer(1))
                                            .executes(ctx -> {
                                                FabricClientCommandSource src = ctx.getSource();
                                                ModConfig cfg = ModConfig.get();
                                                // The admin check compares the saved communityRole
                                                // case-insensitively. The server's reply decides the
                                                // outcome shown in the callback.
                                                if (!"admin".equalsIgnoreCase(cfg.communityRole)) {
                                                    src.sendFeedback(class_2561.method_43470("§c[Blockgame+] Admins only."));
                                                    return 1;
                                                }
                                                int id = IntegerArgumentType.getInteger(ctx, "id");
                                                CommunityClient.deleteBulletin(cfg.communityEndpointUrl, cfg.communityToken, id,
                                                        ok -> class_310.method_1551().execute(() -> {
                                                            var p = class_310.method_1551().field_1724;
                                                            if (p != null) p.method_7353(class_2561.method_43470(
                                                                    ok ? "§a[Blockgame+] Removed bulletin §f#" + id + "§a."
                                                                       : "§c[Blockgame+] Couldn't remove that bulletin."), false);
                                                        }));
                                                return 1;
                                            })))
                            .then(ClientCommandManager.argument("message",
                                    StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        FabricClientCommandSource src = ctx.getSource();
                                        ModConfig cfg = ModConfig.get();
                                        if (!"admin".equalsIgnoreCase(cfg.communityRole)) {
                                            src.sendFeedback(class_2561.method_43470("§c[Blockgame+] Only admins can post bulletins."));
                                            return 1;
                                        }
                                        // The greedy message is sent as typed, without trimming,
                                        // together with communityUsername.
                                        String message = StringArgumentType.getString(ctx, "message");
                                        CommunityClient.submitBulletin(cfg.communityEndpointUrl,
                                            cfg.communityToken, cfg.communityUsername, message,
                                            ok -> class_310.method_1551().execute(() -> {
                                                class_746 p =
                                                        class_310.method_1551().field_1724;
                                                if (p != null) p.method_7353(class_2561.method_43470(
                                                        ok ? "§a[Blockgame+] Bulletin posted to the board."
                                                           : "§c[Blockgame+] Failed to post (are you still an admin?)."), false);
                                            }));
                                        return 1;
                                    })))
                    .then(ClientCommandManager.literal("pending").executes(ctx -> {
                        if (!"admin".equalsIgnoreCase(ModConfig.get().communityRole)) {
                            ctx.getSource().sendFeedback(class_2561.method_43470("§c[Blockgame+] That's an admin-only command."));
                            return 1;
                        }
                        openPendingPending = true;
                        return 1;
                    }))
                    // /bgplus channel <name> - switch the active chat channel; no argument shows the current one.
                    .then(ClientCommandManager.literal("channel")
                            .executes(ctx -> {
                                // With no argument, shows the active channel's label, or the
                                // channel ids when none is active.
                                ChatChannelManager.Channel ch = ChatChannelManager.active();
                                if (ch != null) {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§7[Blockgame+] You're in " + ch.label + "§7. §f/bgplus channel off§7 to leave."));
                                } else {
                                    ctx.getSource().sendFeedback(class_2561.method_43470(
                                            "§7[Blockgame+] Normal chat. Switch with §f/bgplus channel <name>§7. Channels: §f"
                                                    + String.join("§7, §f", ChatChannelManager.ids())));
                                }
                                return 1;
                            })
                            .then(ClientCommandManager.argument("name", StringArgumentType.word())
                                    .executes(ctx -> {
                                        // setActive returns the text to show, so both a switch and
                                        // an unknown name are reported with whatever it returns.
                                        String name = StringArgumentType.getString(ctx, "name");
                                        ctx.getSource().sendFeedback(class_2561.method_43470(
                                                ChatChannelManager.setActive(name)));
                                        return 1;
                                    })))
                    .then(ClientCommandManager.literal("modchat")
                            .executes(ctx -> {
                                ctx.getSource().sendFeedback(class_2561.method_43470("§c[Mod Chat] §7Usage: §f/bgplus modchat <message>"));
                                return 1;
                            })
                            .then(ClientCommandManager.argument("message",
                                    StringArgumentType.greedyString())
                                    .executes(ctx -> {
                                        FabricClientCommandSource src = ctx.getSource();
                                        // The role is checked before adminChatEnabled. A false
                                        // return from sendChat is reported as still connecting.
                                        if (!"admin".equalsIgnoreCase(ModConfig.get().communityRole)) {
                                            src.sendFeedback(class_2561.method_43470("§c[Blockgame+] Mod chat is for admins only."));
                                            return 1;
                                        }
                                        if (!ModConfig.get().adminChatEnabled) {
                                            src.sendFeedback(class_2561.method_43470("§e[Blockgame+] Mod chat is disabled - enable it in Settings -> Community."));
                                            return 1;
                                        }
                                        String message = StringArgumentType.getString(ctx, "message");
                                        if (!AdminChatClient.sendChat(message)) {
                                            src.sendFeedback(class_2561.method_43470("§e[Blockgame+] Mod chat is connecting... try again in a moment."));
                                        }
                                        return 1;
                                    })))
                    // Audio diagnostic - probes how many OpenAL sources can still be allocated.
                    .then(ClientCommandManager.literal("audio")
                            .executes(ctx -> {
                                // The command returns 1 at once; the probe's result reaches src
                                // later from the execute task.
                                FabricClientCommandSource src = ctx.getSource();
                                // Run on the render thread - OpenAL context is thread-affine.
                                class_310.method_1551().execute(() -> probeAudioPool(src));
                                return 1;
                            }))
                    // /bgplus guide [setup] - queued for the next tick; `setup` opens the first-setup tour.
                    .then(ClientCommandManager.literal("guide")
                            .executes(ctx -> { openGuidePending = true; openGuideSetup = false; return 1; })
                            .then(ClientCommandManager.literal("setup")
                                    .executes(ctx -> { openGuidePending = true; openGuideSetup = true; return 1; })))
                    .then(ClientCommandManager.literal("news")
                            .executes(ctx -> { openNewsPending = true; return 1; })));
        });
    }

    /**
     * Prints the session numbers: time played, coins earned, fish caught,
     * chests opened, and XP gained per category (top 8).
     */
    private static void printSessionSummary(FabricClientCommandSource src) {
        long start = SessionTracker.startMs();
        // The duration and every counter are measured from SessionTracker.startMs(), which the
        // JOIN listener resets, so the summary covers the current connection.
        long durMs = System.currentTimeMillis() - start;
        long coins = SessionTracker.coins();
        // Fish and chests are counted from each tracker's history since start. Coins and XP come
        // from SessionTracker's own counters.
        long fish = FishingTracker.get().catchesSince(start);
        int chests = LootStatsTracker.get().chestsSince(start);
        Map<String, Long> xp = SessionTracker.xpDescending();

        src.sendFeedback(class_2561.method_43470("§6§l=== Blockgame+ Session ==="));
        src.sendFeedback(class_2561.method_43470("§7Time played: §f" + fmtDuration(durMs)));
        // %,d groups digits by the default locale, so 12345 shows as 12,345 in an English locale.
        src.sendFeedback(class_2561.method_43470("§7Coins earned: §e+" + String.format("%,d", coins)));
        src.sendFeedback(class_2561.method_43470("§7Fish caught: §b" + fish));
        src.sendFeedback(class_2561.method_43470("§7Chests opened: §a" + chests));
        if (xp.isEmpty()) {
            src.sendFeedback(class_2561.method_43470("§7XP gained: §8none yet"));
        } else {
            src.sendFeedback(class_2561.method_43470("§7XP gained:"));
            int shown = 0;
            for (Map.Entry<String, Long> en : xp.entrySet()) {
                // shown++ >= 8 breaks on the ninth entry, so at most 8 categories print, in the
                // order xpDescending returns them.
                if (shown++ >= 8) break;
                src.sendFeedback(class_2561.method_43470("  §7• §f" + en.getKey() + " §a+" + String.format("%,d", en.getValue())));
            }
        }
    }

    /** /bgplus xaero info - shows which Xaero folder is used and what is on disk. */
    private static void printXaeroDiagnostic(FabricClientCommandSource src) {
        ModConfig cfg = ModConfig.get();
        // The waypoint file path is built from the game directory: this root, then the resolved
        // folder, the resource dimension folder and the file name.
        Path root = FabricLoader.getInstance().getGameDir().resolve("xaero/minimap");
        // The folder in use comes from XaeroExport.resolveXaeroFolder, which can differ from
        // bootyXaeroFolder, most visibly when that setting is blank.
        String resolved = XaeroExport.resolveXaeroFolder(cfg);
        Path wpFile = root.resolve(resolved).resolve("dim%minecraft$resource").resolve("cm$new_1.txt");
        class_642 server = class_310.method_1551().method_1558();

        src.sendFeedback(class_2561.method_43470("§6=== Blockgame+ Xaero diagnostic ==="));
        src.sendFeedback(class_2561.method_43470("§7Config folder: §f" + (cfg.bootyXaeroFolder == null || cfg.bootyXaeroFolder.isBlank() ? "(blank → auto-detect)" : cfg.bootyXaeroFolder)));
        src.sendFeedback(class_2561.method_43470("§7Connected IP: §f" + (server != null && server.field_3761 != null ? server.field_3761 : "(none)")));
        src.sendFeedback(class_2561.method_43470("§7→ Using folder: §e" + resolved));
        boolean exists = Files.exists(wpFile);
        long lines = 0;
        // A read error while counting is ignored and leaves lines at 0, so an existing but
        // unreadable file reports 0 lines.
        if (exists) { try (Stream<String> s = Files.lines(wpFile)) { lines = s.count(); } catch (Exception ignored) {} }
        src.sendFeedback(class_2561.method_43470("§7Waypoint file: " + (exists ? "§aexists §7(" + lines + " lines)" : "§cMISSING")));
        src.sendFeedback(class_2561.method_43470("§7Xaero server folders on disk:"));
        try (Stream<Path> s = Files.list(root)) {
            // A one-element array lets the forEach lambda record that at least one folder matched,
            // since the lambda cannot reassign a local boolean.
            boolean[] any = { false };
            s.filter(Files::isDirectory)
             .filter(p -> p.getFileName().toString().startsWith("Multiplayer_"))
             .forEach(p -> {
                 any[0] = true;
                 boolean hasDim = Files.isDirectory(p.resolve("dim%minecraft$resource"));
                 src.sendFeedback(class_2561.method_43470("  §8• §f" + p.getFileName() + (hasDim ? " §a[resource dim ✓]" : " §8[no resource dim]")));
             });
            if (!any[0]) src.sendFeedback(class_2561.method_43470("  §c(none - is Xaero installed, and have you opened the minimap here?)"));
        } catch (Exception e) {
            src.sendFeedback(class_2561.method_43470("  §c" + e.getMessage()));
        }
        src.sendFeedback(class_2561.method_43470("§7If the §efolder in use§7 has §a[resource dim ✓]§7 and shows your waypoint count, make sure that set is the active one in Xaero's waypoint menu."));
    }

    /** Formats a millisecond duration as "1h 12m" / "12m 03s" / "45s". */
    private static String fmtDuration(long ms) {
        // Integer division truncates, and max(0, ...) turns a negative duration into 0s.
        long s = Math.max(0, ms / 1000);
        long h = s / 3600;
        long m = (s % 3600) / 60;
        long sec = s % 60;
        // 4,320,000 ms gives s = 4320, so h = 1 and m = 12, printed as "1h 12m" with seconds
        // dropped. 723,000 ms gives "12m 03s", and 45,000 ms gives "45s".
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m " + String.format("%02d", sec) + "s";
        return sec + "s";
    }

    /** Allocates OpenAL sources until failure and reports free slots + health state. */
    private static void probeAudioPool(FabricClientCommandSource src) {
        // The pending error is read and discarded first, so the loop's check reflects only
        // alGenSources failures.
        AL10.alGetError(); // clear stale error
        List<Integer> probed = new ArrayList<>();
        // Allocates until the first error or 1024 sources, whichever comes first; free is the
        // number that succeeded. Every probed source is deleted afterwards, so the probe returns
        // the pool to the state it found.
        for (int i = 0; i < 1024; i++) {
            int s = AL10.alGenSources();
            if (AL10.alGetError() != AL10.AL_NO_ERROR) break;
            probed.add(s);
        }
        int free = probed.size();
        for (int s : probed) AL10.alDeleteSources(s);

        // Driver-reported mono source count (ALC_MONO_SOURCES). If unsupported this
        // returns 0 and the report falls back to free-only.
        long ctx = ALC10.alcGetCurrentContext();
        // ALC_MONO_SOURCES is queried on the device of the current context. Per the comment above,
        // an unsupported query yields 0.
        long dev = ALC10.alcGetContextsDevice(ctx);
        int allocated = ALC11.alcGetInteger(dev, ALC11.ALC_MONO_SOURCES);

        // The loop's alGetError call already cleared the error that ended allocation, so this code
        // reflects calls made after it, such as the deletes.
        int alErr = AL10.alGetError();
        String errStr = switch (alErr) {
            case AL10.AL_NO_ERROR             -> "§aNONE";
            case AL10.AL_INVALID_NAME         -> "§cINVALID_NAME";
            case AL10.AL_INVALID_ENUM         -> "§cINVALID_ENUM";
            case AL10.AL_INVALID_VALUE        -> "§cINVALID_VALUE";
            case AL10.AL_INVALID_OPERATION    -> "§cINVALID_OPERATION";
            case AL10.AL_OUT_OF_MEMORY        -> "§cOUT_OF_MEMORY";
            default -> "§c0x" + Integer.toHexString(alErr);
        };

        // occupied is allocated - free when allocated is positive, else -1, shown as ?. With
        // allocated 256 and free 20, occupied is 236, and since 20 < 25.6 (10% of 256) the status
        // is Nearly full. free 0 is always POOL EXHAUSTED. With allocated 0 the status is either
        // Healthy or exhausted.
        int occupied = allocated > 0 ? allocated - free : -1;
        String occupiedStr = occupied >= 0 ? String.valueOf(occupied) : "?";
        String totalStr    = allocated > 0 ? String.valueOf(allocated) : "?";
        String status = free == 0 ? "§c⚠ POOL EXHAUSTED"
                      : (allocated > 0 && free < allocated * 0.10) ? "§e⚠ Nearly full"
                      : "§aHealthy";

        src.sendFeedback(class_2561.method_43470(
                "§a[Blockgame+] §7Audio pool: " + status +
                "§7  ·  §afree§7: §f" + free +
                "§7  ·  §coccupied§7: §f" + occupiedStr +
                "§7  ·  §7total§7: §f" + totalStr +
                "§7  ·  §7AL error§7: " + errStr));
        // The same numbers go to the log, with the AL error as hex.
        BlockgamePlus.LOGGER.info("[Blockgame+] Audio probe - free: {}, occupied: {}, allocated: {}, AL error: 0x{}",
                free, occupiedStr, totalStr, Integer.toHexString(alErr));
    }

    private void registerKeybinds() {
        // Every key uses category key.categories.bgplus and class_3675.class_307.field_1668.
        // KeyBindingHelper returns the registered binding, which is stored in the static field.
        openSettingsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_settings",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN,
                "key.categories.bgplus"
        ));

        // The voice keys start unbound; the tick handler below polls all four with null checks.
        voicePushToTalkKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.voice_ptt",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN,
                "key.categories.bgplus"
        ));

        voiceMuteKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.voice_mute", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        voiceDeafenKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.voice_deafen", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        voiceRosterKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.voice_roster", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));

        openLayoutEditorKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_layout_editor",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN,
                "key.categories.bgplus"
        ));

        addLootPingItemKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.add_loot_ping_item",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN, // Unbound by default - user must assign
                "key.categories.bgplus"
        ));

        trackHeldItemKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.track_held_item",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN, // Unbound by default
                "key.categories.bgplus"
        ));

        toggleBootyTrackerKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.toggle_booty_tracker",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN, // Unbound by default - user must assign
                "key.categories.bgplus"
        ));

        // Sends /profile so the HUD refreshes; the background read auto-closes the GUI.
        profileRefreshKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.profile_refresh",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN, // Unbound by default
                "key.categories.bgplus"
        ));

        copyBossBarDebugKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.copy_bossbar_debug",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN, // Unbound by default - copies active boss bars to the clipboard
                "key.categories.bgplus"
        ));

        copyContainerDebugKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.copy_container_debug",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN, // Unbound by default - copies full container slot/lore info to clipboard
                "key.categories.bgplus"
        ));

        openStatsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_stats", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        partyPingKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.party_ping", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        exportMapKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.export_map", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        togglePartyRelayKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.toggle_party_relay", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        toggleSpellCyclerKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.toggle_spell_cycler", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        openTeleportMenuKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_teleport_menu", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        openMapKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_map", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        openDialogueKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_dialogue", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        openWaypointManagerKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_waypoint_manager", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        openHelpKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_help", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        openNewsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_news", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        // Minimap zoom: '=' zooms in, '-' zooms out. Only acts with no screen open and the minimap on.
        minimapZoomInKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.minimap_zoom_in", class_3675.class_307.field_1668, GLFW.GLFW_KEY_EQUAL, "key.categories.bgplus"));
        minimapZoomOutKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.minimap_zoom_out", class_3675.class_307.field_1668, GLFW.GLFW_KEY_MINUS, "key.categories.bgplus"));
        // V - opens your talents (sends /talents).
        openTalentsKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_talents", class_3675.class_307.field_1668, GLFW.GLFW_KEY_V, "key.categories.bgplus"));
        // O - open the party menu (same as /bgplus party).
        openPartyKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.open_party", class_3675.class_307.field_1668, GLFW.GLFW_KEY_O, "key.categories.bgplus"));
        // B - pin the hovered item for the compare tooltip.
        pinCompareKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.pin_compare", class_3675.class_307.field_1668, GLFW.GLFW_KEY_B, "key.categories.bgplus"));
        // The emote wheel. Unbound by default.
        emoteWheelKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.bgplus.emote_wheel", class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        // Eight emote slots - unbound by default. Each plays its assigned emote instantly.
        for (int i = 0; i < emoteSlotKeys.length; i++) {
            // Registration names run from emote_slot_1 to emote_slot_8 for array indices 0 to 7.
            emoteSlotKeys[i] = KeyBindingHelper.registerKeyBinding(new class_304(
                    "key.bgplus.emote_slot_" + (i + 1), class_3675.class_307.field_1668, GLFW.GLFW_KEY_UNKNOWN, "key.categories.bgplus"));
        }
        // In container screens the pin key toggles the compare pin on the hovered slot's item.
        ScreenEvents.AFTER_INIT.register((client, screen, sw, sh) -> {
            // A second AFTER_INIT listener, separate from registerScreenKeybinds, handles the pin
            // key on the same class_465 screens.
            if (!(screen instanceof class_465)) return;
            ScreenKeyboardEvents.afterKeyPress(screen)
                    .register((s, key, scancode, modifiers) -> {
                        // Needs pinCompareKey set, method_1415 false and the key event matched.
                        // ServerGuard is consulted only after a match.
                        if (pinCompareKey != null && !pinCompareKey.method_1415() && pinCompareKey.method_1417(key, scancode)) {
                            if (!ServerGuard.isAllowed()) return;
                            class_1735 slot =
                                    ((AbstractContainerScreenAccessor) s).bgplus$hoveredSlot();
                            // Only a hovered slot whose method_7681 is true has its stack pinned;
                            // no hovered slot does nothing.
                            if (slot != null && slot.method_7681()) {
                                TooltipCompare.togglePin(slot.method_7677());
                            }
                        }
                    });
        });

        // This one tick handler polls every key, then the queued command opens. Key opens need
        // field_1755 null, while queued flags use canOpenScreen.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // ContainerGuard.note runs first each tick, before any key is polled.
            ContainerGuard.note(client);
            // Each while loop runs until method_1436 turns false, taking every queued press in
            // this tick. A press taken while a screen is up opens nothing and is not retried,
            // unlike the pending flags.
            while (openSettingsKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(ModMenuIntegration.buildScreen(null));
                }
            }
            while (openLayoutEditorKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new HudLayoutScreen(null));
                }
            }
            // Emote wheel - never over another open screen.
            while (emoteWheelKey.method_1436()) {
                // Needs field_1755 null, emotesEnabled and ServerGuard. The queued /bgplus emote
                // wheel path skips the last two checks.
                if (client.field_1755 == null && ModConfig.get().emotesEnabled && ServerGuard.isAllowed()) {
                    client.method_1507(new EmoteWheelScreen());
                }
            }
            // Single-action emote hotkeys: play the slot's emote immediately.
            for (int i = 0; i < emoteSlotKeys.length; i++) {
                while (emoteSlotKeys[i].method_1436()) {
                    // Slot keys play even with a screen open, as long as emotes are enabled and
                    // ServerGuard allows.
                    if (ModConfig.get().emotesEnabled && ServerGuard.isAllowed()) {
                        EmoteFeature.playSlot(i);
                    }
                }
            }
            while (addLootPingItemKey.method_1436()) {
                LootPingFeature.addItemInHand(client);
            }
            while (trackHeldItemKey.method_1436()) {
                ItemTrackerFeature.toggleHeld(client);
            }
            while (toggleBootyTrackerKey.method_1436()) {
                ModConfig config = ModConfig.get();
                // Toggled and saved at once. The status text uses true as method_7353's second
                // argument, like the other toggles.
                config.bootyTrackerEnabled = !config.bootyTrackerEnabled;
                AutoConfig.getConfigHolder(ModConfig.class).save();
                if (client.field_1724 != null) {
                    String state = config.bootyTrackerEnabled ? "§aenabled" : "§cdisabled";
                    client.field_1724.method_7353(class_2561.method_43470("§e[Blockgame+] Booty Tracker " + state), true);
                }
            }
            while (profileRefreshKey.method_1436()) {
                // Route through ProfileTracker so the background read auto-closes the GUI.
                ProfileTracker.expectAutoRead();
                if (client.field_1724 != null) {
                    client.field_1724.field_3944.method_45730("profile");
                }
            }
            while (openStatsKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new StatsScreen());
                }
            }
            while (partyPingKey.method_1436()) {
                PartyPingFeature.tryPing(client);
            }
            while (exportMapKey.method_1436()) {
                // exportMapKey calls MapExportFeature.status rather than an export method.
                MapExportFeature.status(client);
            }
            // Party link toggle - turning it off disconnects the relay.
            while (togglePartyRelayKey.method_1436()) {
                ModConfig cfg = ModConfig.get();
                // Turning the link off also disconnects PartyRelayClient right away; turning it on
                // only flips the flag.
                cfg.partyRelayEnabled = !cfg.partyRelayEnabled;
                AutoConfig.getConfigHolder(ModConfig.class).save();
                if (!cfg.partyRelayEnabled) PartyRelayClient.disconnect();
                if (client.field_1724 != null) {
                    String state = cfg.partyRelayEnabled ? "§aON" : "§cOFF §7(disconnected - no health/pings to or from others)";
                    client.field_1724.method_7353(class_2561.method_43470("§e[Blockgame+] Party link " + state), true);
                }
            }
            while (openTeleportMenuKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new TeleportMenuScreen(null));
                }
            }
            while (openMapKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new MapScreen());
                }
            }
            while (openDialogueKey.method_1436()) {
                if (client.field_1755 == null) {
                    // Starts the dialogue with the fixed id mayor. DialogueManager.pollOpen below
                    // runs every tick, whether or not the key was pressed.
                    DialogueManager.start("mayor");
                }
            }
            DialogueManager.pollOpen();
            // Voice push-to-talk: transmits only while held with no screen open.
            VoiceChatFeature.setTransmitting(
                    voicePushToTalkKey != null && voicePushToTalkKey.method_1434() && client.field_1755 == null);
            // setTransmitting is recomputed every tick before VoiceChatFeature.tick, from
            // method_1434 and field_1755, so releasing the key or opening any screen sets it false
            // on the next tick.
            VoiceChatFeature.tick();
            while (voiceMuteKey != null && voiceMuteKey.method_1436()) {
                ModConfig vc = ModConfig.get();
                // Mute and deafen each flip a saved config flag; each press toggles again, so two
                // presses in one tick cancel out.
                vc.voiceSelfMuted = !vc.voiceSelfMuted;
                AutoConfig.getConfigHolder(ModConfig.class).save();
                if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(vc.voiceSelfMuted ? "§e[Voice] Mic muted" : "§a[Voice] Mic unmuted"), true);
            }
            while (voiceDeafenKey != null && voiceDeafenKey.method_1436()) {
                ModConfig vc = ModConfig.get();
                vc.voiceDeafened = !vc.voiceDeafened;
                AutoConfig.getConfigHolder(ModConfig.class).save();
                if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(vc.voiceDeafened ? "§c[Voice] Deafened" : "§a[Voice] Undeafened"), true);
            }
            while (voiceRosterKey != null && voiceRosterKey.method_1436()) {
                // The roster key only queues the same flag as /bgplus voice, so voiceChatEnabled
                // is checked when the screen opens.
                openVoiceRosterPending = true;
            }
            // Minimap zoom (+/-) - only with no screen open and the minimap on.
            boolean minimapZoomed = false;
            while (minimapZoomInKey.method_1436()) {
                if (client.field_1755 == null && ModConfig.get().minimapEnabled) {
                    ModConfig cfg = ModConfig.get();
                    cfg.minimapScale = (float) Math.min(8.0, cfg.minimapScale * 1.25);
                    minimapZoomed = true;
                }
            }
            while (minimapZoomOutKey.method_1436()) {
                if (client.field_1755 == null && ModConfig.get().minimapEnabled) {
                    ModConfig cfg = ModConfig.get();
                    cfg.minimapScale = (float) Math.max(0.5, cfg.minimapScale / 1.25);
                    minimapZoomed = true;
                }
            }
            // Saved only when at least one press was applied. Presses ignored because a screen is
            // open or the minimap is off write nothing.
            if (minimapZoomed) AutoConfig.getConfigHolder(ModConfig.class).save();

            // V - open your own talents (sends /talents).
            while (openTalentsKey.method_1436()) {
                if (client.field_1755 == null && client.field_1724 != null && ServerGuard.isAllowed()) {
                    // Sends talents through field_3944.method_45730, the same call the profile
                    // refresh uses.
                    client.field_1724.field_3944.method_45730("talents");
                }
            }
            while (openPartyKey.method_1436()) {
                if (client.field_1755 == null) {
                    PartyMenuFeature.openFromCommand();
                }
            }
            while (openWaypointManagerKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new WaypointManagerScreen(null));
                }
            }
            while (openHelpKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new HelpScreen());
                }
            }
            // Queued opens from commands - only when canOpenScreen allows.
            if (openGuidePending && canOpenScreen(client)) {
                openGuidePending = false;
                if (openGuideSetup) {
                    openGuideSetup = false;
                    HelpTour t = HelpTours.get("first-setup");
                    if (t != null) client.method_1507(new TourOverlay(null, t));
                } else {
                    client.method_1507(new HelpScreen());
                }
            }
            if (openNewsPending && canOpenScreen(client)) {
                openNewsPending = false;
                client.method_1507(new NewsScreen());
            }
            if (openFeedbackPending && canOpenScreen(client)) {
                openFeedbackPending = false;
                // The token is checked when the screen opens, not when the command was typed.
                if (ModConfig.get().communityToken.isBlank()) {
                    sendFeedbackLink(client);
                } else {
                    client.method_1507(new FeedbackScreen(null));
                }
            }
            if (openSocialPending && canOpenScreen(client)) {
                openSocialPending = false;
                if (!ModConfig.get().socialEnabled) {
                    if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(
                            "§e[Blockgame+] Social features are off - enable them in Settings ▸ Community."), false);
                } else {
                    client.method_1507(new SocialScreen());
                }
            }
            if (openShopOrdersPending && canOpenScreen(client)) {
                openShopOrdersPending = false;
                if (ModConfig.get().communityToken.isBlank()) {
                    if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(
                            "§e[Blockgame+] Connect to the community to run a rune shop."), false);
                } else {
                    client.method_1507(new ShopOrdersScreen(null));
                }
            }
            if (openVoiceRosterPending && canOpenScreen(client)) {
                openVoiceRosterPending = false;
                if (!ModConfig.get().voiceChatEnabled) {
                    if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(
                            "§e[Blockgame+] Voice chat is off - enable it in Settings ▸ Voice Chat."), false);
                } else {
                    client.method_1507(new VoiceRosterScreen());
                }
            }
            if (openVoiceChannelsPending && canOpenScreen(client)) {
                openVoiceChannelsPending = false;
                if (!ModConfig.get().voiceChatEnabled) {
                    if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(
                            "§e[Blockgame+] Voice chat is off - enable it in Settings ▸ Voice Chat."), false);
                } else if (ModConfig.get().communityToken.isBlank()) {
                    if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(
                            "§e[Blockgame+] Connect to the community first (Settings ▸ Community)."), false);
                } else {
                    client.method_1507(new VoiceChannelBrowserScreen(null));
                }
            }
            if (openEmotePending && canOpenScreen(client)) {
                openEmotePending = false;
                if (!ModConfig.get().imageEmotesEnabled) {
                    if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(
                            "§e[Blockgame+] Image emotes are off - enable them in Settings ▸ Community."), false);
                } else {
                    client.method_1507(new EmoteScreen());
                }
            }
            if (openPendingPending && canOpenScreen(client)) {
                openPendingPending = false;
                client.method_1507(new AdminPlayersScreen(null));
            }
            if (openEmoteWheelPending && canOpenScreen(client)) {
                openEmoteWheelPending = false;
                client.method_1507(new EmoteWheelScreen());
            }
            if (openEmoteBrowserPending && canOpenScreen(client)) {
                openEmoteBrowserPending = false;
                client.method_1507(new EmoteBrowserScreen());
            }
            if (openEmoteModeratePending && canOpenScreen(client)) {
                openEmoteModeratePending = false;
                client.method_1507(new EmoteModerationScreen());
            }
            // Like the other keys, opens NewsScreen only when field_1755 is null. /bgplus news
            // reaches the same screen through openNewsPending.
            while (openNewsKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new NewsScreen());
                }
            }
            while (toggleSpellCyclerKey.method_1436()) {
                ModConfig cfg = ModConfig.get();
                cfg.spellCyclerEnabled = !cfg.spellCyclerEnabled;
                AutoConfig.getConfigHolder(ModConfig.class).save();
                if (client.field_1724 != null) {
                    // Mode hint - shown only when turning ON
                    String mode = cfg.spellCycleRespectCooldown
                            ? "§7(respect cooldown)"
                            : "§7(machine gun)";
                    String state = cfg.spellCyclerEnabled ? "§aON " + mode : "§cOFF";
                    client.field_1724.method_7353(class_2561.method_43470("§e[Blockgame+] Spell Cycler " + state), true);
                }
            }
            // Copy every active boss bar (name + progress) to the clipboard.
            while (copyBossBarDebugKey.method_1436()) {
                // Reads the boss-bar map through BossHealthOverlayAccessor on
                // field_1705.method_1740(). continue moves on to the next queued press after the
                // empty notice.
                Map<UUID, class_345> events =
                        ((BossHealthOverlayAccessor) client.field_1705.method_1740()).bgplus_getEvents();
                if (events.isEmpty()) {
                    if (client.field_1724 != null)
                        client.field_1724.method_7353(class_2561.method_43470("§e[Blockgame+] No active boss bars."), true);
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                int i = 1;
                for (class_345 bar : events.values()) {
                    if (sb.length() > 0) sb.append(" | ");
                    // Entries are numbered from 1, separated by " | ", with progress to four
                    // decimals. Two bars give 1. "Name" 0.5000 | 2. "Other" 1.0000, and i ends at
                    // 3, so the message reports 2.
                    sb.append(i++).append(". \"").append(bar.method_5414().getString()).append("\" ")
                            .append(String.format("%.4f", bar.method_5412()));
                }
                client.field_1774.method_1455(sb.toString());
                if (client.field_1724 != null)
                    client.field_1724.method_7353(class_2561.method_43470("§a[Blockgame+] Copied " + (i - 1) + " boss bar(s) to clipboard."), true);
            }
        });
    }
}
