package cody.bgplus.client.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.autoconfig.ConfigData;
import me.shedaniel.autoconfig.annotation.Config;
import me.shedaniel.autoconfig.annotation.ConfigEntry;
import me.shedaniel.autoconfig.serializer.GsonConfigSerializer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The name sets the saved file, bgplus.json in the game's config folder. Renaming it makes
 * existing installs start again from the field defaults. Field names are the JSON keys too, so
 * renaming a field drops its saved value. The class is marked client-only, so only client code
 * paths may touch it.
 */
@Config(name = "bgplus")
@Environment(EnvType.CLIENT)
public class ModConfig implements ConfigData {

    // ── General ─────────────────────────────────────────────────────────
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public String  serverFilter    = "";

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean customMenusEnabled   = true;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean ranksScreenEnabled   = true;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean profileScreenEnabled = true;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean questScreenEnabled   = true;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean auctionScreenEnabled = true;

    /** Saved auction screen view mode. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public int     auctionViewMode = 0;

    /**
     * Saved by constant name, so renaming a constant loses the stored choice. A BUTTON-style entry
     * steps through the constants in declaration order, so reordering only changes the click
     * order.
     */
    @Environment(EnvType.CLIENT)
    public enum AlertMode { ONCE, REPEAT }

    /**
     * Shared by the alert, loot-ping, party, self-health, structure-cue and fishing sounds. Gson
     * stores enum values by constant name, so renaming VANILLA or CUSTOM makes each saved choice
     * read back as null.
     */
    @Environment(EnvType.CLIENT)
    public enum SoundSource { VANILLA, CUSTOM }

    @Environment(EnvType.CLIENT)
    public enum SpellCycleTrigger { INDIVIDUAL, HOLD }

    @Environment(EnvType.CLIENT)
    public enum SpellCycleDirection { RIGHT, LEFT, BACK_AND_FORTH }

    /**
     * OFF comes first and is the default. With the BUTTON display, declaration order is the cycle
     * order on click, running from OFF through MIDNIGHT.
     */
    @Environment(EnvType.CLIENT)
    public enum CosmeticTime { OFF, DAWN, GOLDEN_HOUR, NOON, DUSK, BLUE_HOUR, MIDNIGHT }

    @Environment(EnvType.CLIENT)
    public enum CosmeticWeather { OFF, CLEAR, RAIN, THUNDER }

    @Environment(EnvType.CLIENT)
    public enum CoinCounterSide  { TOP, BOTTOM, LEFT, RIGHT }

    @Environment(EnvType.CLIENT)
    public enum CoinRateUnit     { PER_MINUTE, PER_HOUR }

    @Environment(EnvType.CLIENT)
    public enum XpRateUnit       { PER_MINUTE, PER_HOUR }

    @Environment(EnvType.CLIENT)
    public enum XpFlashSide      { LEFT, RIGHT }

    @Environment(EnvType.CLIENT)
    public enum XpFlashContent   { XP_ONLY, PERCENT_ONLY, XP_AND_PERCENT }

    @Environment(EnvType.CLIENT)
    public enum XpDisplayMode    { DYNAMIC, MANUAL }

    @Environment(EnvType.CLIENT)
    public enum ProfileTextAlign { LEFT, CENTER, RIGHT }

    @Environment(EnvType.CLIENT)
    public enum TooltipKey { CONTROL, SHIFT, ALT, NONE }

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean hideWidgetsOnScreens = false;

    // ── NPC dialogue ────────────────────────────────────────────────────
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean npcDialogueEnabled   = true;

    /** Typewriter speed of the NPC dialogue text. */
    @ConfigEntry.Category("general")
    @ConfigEntry.BoundedDiscrete(min = 10, max = 120)
    @ConfigEntry.Gui.Tooltip
    public int     dialogueTypeSpeed    = 40;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean npcSkinReplaceEnabled = true;

    // ── Shop ────────────────────────────────────────────────────────────
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean shopScreenEnabled    = true;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean shopScanEnabled      = false;

    // ── Developer tools ─────────────────────────────────────────────────
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean devToolsEnabled      = false;

    /** API key for the developer assistant chat. Kept out of the config screen. */
    @ConfigEntry.Gui.Excluded
    public String  devClaudeApiKey      = "";

    /**
     * Gui.Excluded keeps this and the next field off the config screen, so they are changed only
     * in bgplus.json or from code.
     */
    @ConfigEntry.Gui.Excluded
    public String  devClaudeModel       = "claude-opus-4-8";

    @ConfigEntry.Gui.Excluded
    public boolean devClaudeChatEnabled = false;

    /** Chat prefix that routes a message to the developer assistant. */
    @ConfigEntry.Gui.Excluded
    public String  devClaudeSigil       = ">";

    // ── Voice chat ──────────────────────────────────────────────────────
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean voiceChatEnabled     = false;

    /** Playback volume in percent. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 200)
    public int     voiceVolume          = 100;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public String  voiceGroup           = "";

    /** Proximity voice range in blocks. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 8, max = 128)
    public int     voiceProximityRange  = 48;

    /** Microphone level below which input is treated as silence. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    public int     voiceNoiseGate       = 8;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean voiceActivation      = false;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public String  voiceMicDevice       = "Default";

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean voiceSelfMuted       = false;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean voiceDeafened        = false;

    /**
     * A List, so adding a name twice is not prevented here.
     */
    @ConfigEntry.Gui.Excluded
    public List<String> voiceMutedPlayers = new ArrayList<>();

    /** Player name → individual voice volume. */
    @ConfigEntry.Gui.Excluded
    public Map<String, Integer> voicePlayerVolumes = new HashMap<>();

    @ConfigEntry.Gui.Excluded
    public String  voiceActiveChannel     = "";

    @ConfigEntry.Gui.Excluded
    public String  voiceActiveChannelName = "";

    // ── Custom emote wheel ──────────────────────────────────────────────
    /** Emotes + expressions fired from a radial wheel.
     *  Off hides the wheel and fires no animations. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean emotesEnabled = true;
    /** Render your own emotes/expressions. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean emoteRenderSelf = true;
    /** Broadcast your own emotes/expressions so others see them. Off → local-only. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean emoteBroadcast = true;
    /** Ordered emote/expression names shown on the wheel. */
    @ConfigEntry.Gui.Excluded
    public List<String> emoteWheel = new ArrayList<>();
    /** One-shot guard: false until the wheel has been seeded for the first time,
     *  then true — so a user who clears the wheel to empty isn't repopulated. */
    @ConfigEntry.Gui.Excluded
    public boolean emoteWheelInitialized = false;
    /** Emote name → key code of its dedicated keybind. */
    @ConfigEntry.Gui.Excluded
    public java.util.Map<String, Integer> emoteKeybinds = new java.util.HashMap<>();

    // ── Time widget ─────────────────────────────────────────────────────
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean timeWidgetEnabled     = false;

    /** Grabbed position, normalized 0..1 (works across GUI scales). */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float   timeWidgetX           = 0.01f;
    /**
     * Stored as a fraction of the scaled screen. At a scaled height of 270, the default 0.45 puts
     * the widget about 121 px down, and it stays at the same relative spot when the GUI scale
     * changes.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float   timeWidgetY           = 0.45f;

    /**
     * Declared without bounds, so the config screen accepts any float, including 0 or a negative
     * value.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public float   timeWidgetScale       = 1.0f;

    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean timeWidget24Hour      = true;

    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean timeWidgetShowWeather = true;

    // ── Teleport hotkeys ────────────────────────────────────────────────
    /** Teleport destinations a hotkey can dispatch. Each entry is a friendly
     *  name (UI label) + a chat command (what fires when the hotkey is pressed). */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public List<TeleportEntry> teleportSpots = new ArrayList<>();

    /** Master toggle for automatic respawn after a death. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean deathAutoRespawn = true;

    /** Add a waypoint at your death location. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean deathWaypointEnabled = true;

    /** Override the Minecraft GUI scale (0=Auto/unchanged, 1–4). */
    @ConfigEntry.Category("general")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 4)
    @ConfigEntry.Gui.Tooltip
    public int forceGuiScale = 0;

    /** Scale of the statistics screen (50–200 %). Default 100 %. */
    @ConfigEntry.Category("general")
    @ConfigEntry.BoundedDiscrete(min = 50, max = 200)
    @ConfigEntry.Gui.Tooltip
    public int statsScreenScalePercent = 100;

    /** LAN / offline mode: keeps features that would otherwise talk to the
     *  community servers local-only. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean offlineMode = false;

    // ── Map thumbnail + archived history + share ────────────────────────
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean mapCaptureEnabled = true;

    /** Default upload target. */
    public static final String DEFAULT_MAP_SERVER_URL   = "https://api.modserver.example";
    /**
     * Static constants like this one are skipped by Gson, so they never appear in bgplus.json.
     */
    public static final String DEFAULT_FEEDBACK_URL = "https://modserver.example/feedback";

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean mapUploadEnabled   = true;

    /**
     * The constant only supplies the value for an install whose file lacks this key. Once a value
     * is saved, changing DEFAULT_MAP_SERVER_URL has no effect on it.
     */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public String  mapServerUrl = DEFAULT_MAP_SERVER_URL;

    /** Replace the map's own tile colours with texture-derived ones. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean mapTextureColors = true;

    /** Webmap tile uploader: uploads freshly captured tiles to mapServerUrl. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean mapWebTilesEnabled = true;

    /** Set true the first time the colour swap changes any MapColor.
     *  Excluded from config UI because there's no user-facing reason to toggle it. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public boolean mapTextureColorsForced = false;

    /**
     * BoundedDiscrete only sets the slider range; this class does not clamp values edited by hand
     * in the file. The default of 500 ms means 2 captures per second, and the range 100..2000
     * spans 10 per second down to 0.5.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 100, max = 2000)
    public int     mapCaptureIntervalMs = 500;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public List<String> mapHiddenCategories = new ArrayList<>();

    /** Category name → RGB color override. No entry = use the built-in default
     *  color for that category. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public java.util.Map<String, Integer> mapMarkerColors = new java.util.HashMap<>();

    /** Multiplier applied to every marker's pixel size on the main map. 1.0 = default. */
    @ConfigEntry.Category("general")
    public float mapMarkerScale = 1.0f;

    /** Colour and scale of the arrow drawn at the player's live location on
     *  the world map. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public int   mapPlayerArrowColor   = 0xFFFF3030;
    @ConfigEntry.Category("general")
    public float mapPlayerArrowScale   = 1.0f;

    // ── Map screen toggles ──────────────────────────────────────────────
    /** Faint chunk-boundary lines on the map plane. */
    @ConfigEntry.Category("general")
    public boolean mapChunkGrid = false;
    /** Show icons on markers; off → plain filled squares of the configured
     *  marker colour. */
    @ConfigEntry.Category("general")
    public boolean mapMarkerIcons = true;
    /** Show the seafloor beneath water on the map. */
    @ConfigEntry.Category("general")
    public boolean mapSeeThroughWater = true;

    // ── HUD overlay toggles ─────────────────────────────────────────────
    /** Hide the potion-effect icons in the top-right HUD corner. */
    @ConfigEntry.Category("general")
    public boolean hideEffectIcons = false;

    /** Suppress the vanilla "chat uses insecure connection" system toast. */
    @ConfigEntry.Category("general")
    public boolean hideUnsecureChatToast = true;

    /** Show a durability number on damageable items. */
    @ConfigEntry.Category("general")
    public boolean durabilityNumberEnabled = false;
    /** Draw the digits above the slot instead of over it. */
    @ConfigEntry.Category("general")
    public boolean durabilityNumberAbove   = false;
    /** Show durability as a percentage instead of a raw remaining count. */
    @ConfigEntry.Category("general")
    public boolean durabilityNumberPercent = false;

    /** Render image emotes in chat. */
    @ConfigEntry.Category("general")
    public boolean chatEmotesEnabled = true;

    /** Running total of coins collected across sessions. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public long lifetimeCoinsCollected = 0L;

    // ── Pickup notification widget ──────────────────────────────────────
    /** Flash a card every time you pick up an item stack. */
    @ConfigEntry.Category("general")
    public boolean pickupWidgetEnabled = false;
    /** How long each card stays on screen (ms). */
    @ConfigEntry.Category("general")
    public int pickupWidgetDurationMs = 4000;
    /** Stack the newest card at the bottom instead of the top. */
    @ConfigEntry.Category("general")
    public boolean pickupWidgetReverse = false;
    /** Fraction position of the pickup widget's anchor. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float pickupWidgetX = 0.5f;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float pickupWidgetY = 0.62f;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float pickupWidgetScale = 1.0f;

    // ── Item tracker widget ─────────────────────────────────────────────
    /** Show an always-on widget with counts of selected items in your inventory. */
    @ConfigEntry.Category("general")
    public boolean itemTrackerEnabled = false;
    /** Item ids tracked (e.g. minecraft:gold_ingot). */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public List<String> itemTrackerIds = new ArrayList<>();
    /** Show tracked items at a count of zero instead of hiding them. */
    @ConfigEntry.Category("general")
    public boolean itemTrackerShowZero = true;
    /** Fraction position of the item-tracker anchor. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float itemTrackerX = 0.45f;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float itemTrackerY = 0.7f;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float itemTrackerScale = 1.0f;

    // ── Route overlay ───────────────────────────────────────────────────
    /** Render markers chosen in the Route panel. */
    @ConfigEntry.Category("general")
    public boolean mapShowWaypoints = true;
    /** Hide waypoints once they've been visited. */
    @ConfigEntry.Category("general")
    public boolean mapHideVisited = false;
    /** While the map is open, draw a line through your checked waypoints and on
     *  to your destination. */
    @ConfigEntry.Category("general")
    public boolean mapShowRoute = false;
    /** Keep the Route panel's order stable while waypoints are checked/unchecked. */
    @ConfigEntry.Category("general")
    public boolean routeStableOrder = true;

    /** Waypoint subcategory highlighted in the Route panel. Empty = no highlight. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public String routeFocusCategory = "";

    // ── Talent profiles + tooltips ──────────────────────────────────────
    /** Fetch + apply talent/item profiles. */
    @ConfigEntry.Category("general")
    public boolean talentProfilesEnabled = true;
    /** Show the talent widget. */
    @ConfigEntry.Category("general")
    public boolean talentWidgetEnabled = true;
    /** Show build-aware stats in item tooltips. */
    @ConfigEntry.Category("general")
    public boolean itemTooltipsEnabled = true;
    /** Show the hint line on talent-dependent tooltips. */
    @ConfigEntry.Category("general")
    public boolean itemTooltipsHint = true;

    /** Build-aware acquisition roll, weighted across the three tiers by these
     *  multipliers; a weight of 0 excludes that tier. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean tooltipWeightedRoll = true;
    /**
     * With the defaults 3, 2 and 1 the weights total 6, so primary carries 3/6 = 50%, secondary
     * 2/6 ≈ 33% and incidental 1/6 ≈ 17%. The slider allows 0..10 per tier.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip @ConfigEntry.BoundedDiscrete(min = 0, max = 10)
    public int tooltipTierWeightPrimary = 3;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip @ConfigEntry.BoundedDiscrete(min = 0, max = 10)
    public int tooltipTierWeightSecondary = 2;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip @ConfigEntry.BoundedDiscrete(min = 0, max = 10)
    public int tooltipTierWeightIncidental = 1;

    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean itemTooltipsToggleCtrl = false;
    /** Modifier key that shows the stat panel. Default Ctrl. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public TooltipKey tooltipPanelKey = TooltipKey.CONTROL;
    /** Modifier key that shows the range view. Default Shift. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public TooltipKey tooltipRangeKey = TooltipKey.SHIFT;

    /** Share and import community stat data. */
    @ConfigEntry.Category("general")
    public boolean tooltipCommunitySync = true;

    /** Show the compare panel in tooltips. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean tooltipCompareEnabled = true;

    // ── Onboarding tutorial + guided recording ──────────────────────────
    /** Start guided recording and the tutorial right after joining a world. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public boolean tutorialRecordOnJoin = false;

    /** Whether the guided tutorial is offered at all. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Tooltip
    public boolean tutorialEnabled = true;

    /** False until the tutorial has been completed or explicitly skipped. */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public boolean tutorialCompleted = false;

    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float talentWidgetX = 0.02f;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float talentWidgetY = 0.16f;
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public float talentWidgetScale = 1.0f;

    /** Single route destination (map coords). */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public boolean routeDestSet = false;
    /**
     * Both fields share the annotations. The 0, 0 default is itself a valid coordinate, so
     * routeDestSet, not the values, tells whether a destination exists.
     */
    @ConfigEntry.Category("general") @ConfigEntry.Gui.Excluded
    public int routeDestX = 0, routeDestZ = 0;

    // ── Custom minimap ──────────────────────────────────────────────────
    @ConfigEntry.Category("general")
    public boolean minimapEnabled       = true;
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded public boolean minimapDefaultedOn = false;
    /** Pixel size of the minimap. */
    @ConfigEntry.Category("general") public int minimapSize = 120;
    @ConfigEntry.Category("general") public float minimapScale = 2.0f;
    /**
     * Minimap position is a whole-number int pair, not one of the 0..1 fractions the other widgets
     * use.
     */
    @ConfigEntry.Category("general") public int minimapPosX = 98;
    @ConfigEntry.Category("general") public int minimapPosY = 2;
    @ConfigEntry.Category("general") public boolean minimapShowCoords = true;
    @ConfigEntry.Category("general") public boolean minimapShowBiome   = true;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean showChunkCoords      = false;

    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean helpServerEnabled    = true;

    /** Show in-game notifications. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Tooltip
    public boolean notificationsEnabled  = true;

    /** The mod version the user has been shown the notification banner
     *  for. Empty until the first dismissal. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public String lastSeenNotificationVersion = "";

    /** Whether the first-launch setup prompt has been shown. */
    @ConfigEntry.Category("general")
    @ConfigEntry.Gui.Excluded
    public boolean setupPromptShown = false;

    // ── Thirst / hydration alert ────────────────────────────────────────
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    public boolean hungerAlertEnabled   = true;

    /** Fire an alert when the hydration value drops to or below this value. */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 20)
    @ConfigEntry.Gui.Tooltip
    public int    thirstThreshold       = 10;

    /** How often (seconds) to check hydration. */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.BoundedDiscrete(min = 5, max = 120)
    @ConfigEntry.Gui.Tooltip
    public int    checkIntervalSeconds  = 30;

    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public AlertMode  alertMode         = AlertMode.REPEAT;

    /**
     * Chooses between vanillaSoundId and customSoundFile below; only the matching one is used.
     */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SoundSource soundSource      = SoundSource.VANILLA;

    /** SoundEvent ID used when soundSource == VANILLA. */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    public String     vanillaSoundId    = "minecraft:block.note_block.bell";

    /** Custom .ogg file used when soundSource == CUSTOM. */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    public String     customSoundFile   = "alert.ogg";

    /** Regex (Java) with capture group for the current thirst value in the actionbar string. */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.Gui.Tooltip
    public String     hydrationRegex    = "\uD83E\uDDEA (\\d+)/\\d+";

    /** Volume percentage (0–100). */
    @ConfigEntry.Category("hunger_alert")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    @ConfigEntry.Gui.Tooltip
    public int        volume            = 75;

    // ── Coin counter ────────────────────────────────────────────────────
    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    public boolean    coinCounterEnabled  = true;

    /** Grabbed position, normalized 0..1 (works across GUI scales). */
    @ConfigEntry.Category("coin_counter") @ConfigEntry.Gui.Excluded
    public float      balanceWidgetX      = 0.02f;
    /**
     * Fraction of the scaled screen height. At 240 scaled pixels, 0.04 lands about 10 px from the
     * top.
     */
    @ConfigEntry.Category("coin_counter") @ConfigEntry.Gui.Excluded
    public float      balanceWidgetY      = 0.04f;

    @ConfigEntry.Category("coin_counter") @ConfigEntry.Gui.Tooltip
    public float      widgetScale = 1.0f;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    public boolean alwaysVisible = true;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 10, max = 120)
    @ConfigEntry.Gui.Tooltip
    public int fadeOutSeconds = 15;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public CoinCounterSide coinCounterSide = CoinCounterSide.TOP;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 3, max = 15)
    @ConfigEntry.Gui.Tooltip
    public int coinDebounceSeconds = 5;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 30, max = 300)
    @ConfigEntry.Gui.Tooltip
    public int balanceRefreshSeconds = 60;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    public boolean showCoinRate = true;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public CoinRateUnit coinRateUnit = CoinRateUnit.PER_MINUTE;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.Gui.Tooltip
    public boolean coinRateAbove = false;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 1, max = 30)
    @ConfigEntry.Gui.Tooltip
    public int coinRateBacklog = 5;

    @ConfigEntry.Category("coin_counter")
    @ConfigEntry.BoundedDiscrete(min = 1, max = 10)
    @ConfigEntry.Gui.Tooltip
    public int coinRateUpdateMinutes = 1;

    // ── Loot chest ping ─────────────────────────────────────────────────
    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    public boolean    lootPingEnabled       = true;

    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SoundSource lootPingSoundSource  = SoundSource.VANILLA;

    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    public String     lootPingVanillaSoundId  = "minecraft:entity.experience_orb.pickup";

    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    public String     lootPingCustomSoundFile = "ping.ogg";

    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    @ConfigEntry.Gui.Tooltip
    public int        lootPingVolume          = 75;

    /** Custom name of loot chests. */
    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Tooltip
    public String lootChestName = "Booty";

    /** Item identifiers (e.g. "minecraft:diamond_sword") to watch for in loot chests. */
    @ConfigEntry.Category("loot_ping")
    @ConfigEntry.Gui.Excluded
    public List<String> watchedItems = new ArrayList<>();

    // ── Booty Tracker ───────────────────────────────────────────────────
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean bootyTrackerEnabled = true;

    /** Show markers on chests that have already been looted. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean bootyShowLootedOpen = true;

    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean bootyWidgetEnabled = true;

    /** Show the chest count line on the booty widget. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean showChestCounter = true;

    /** Show the structure count on the booty widget. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean showStructureCounter = true;

    @ConfigEntry.Category("booty_tracker") @ConfigEntry.Gui.Excluded
    public float bootyWidgetX = 0.02f;
    @ConfigEntry.Category("booty_tracker") @ConfigEntry.Gui.Excluded
    public float bootyWidgetY = 0.10f;

    @ConfigEntry.Category("booty_tracker") @ConfigEntry.Gui.Tooltip
    public float bootyWidgetScale = 1.0f;

    /** Radius (in blocks) within which structures merge into a single cluster marker. */
    @ConfigEntry.Category("booty_tracker") @ConfigEntry.BoundedDiscrete(min = 4, max = 64)
    @ConfigEntry.Gui.Tooltip
    public int clusterRadius = 16;

    /** Optional user-chosen Xaero folder for booty pins. Empty means the default folder. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public String bootyXaeroFolder = "";

    /** Set true once the legacy booty pin cleanup has run on this client. */
    @ConfigEntry.Category("booty_tracker") @ConfigEntry.Gui.Excluded
    public boolean xaeroLegacyCleaned = false;

    /** When true, the Booty Tracker exchanges chest/structure coords with other
     *  users. */
    @ConfigEntry.Category("booty_tracker")
    @ConfigEntry.Gui.Tooltip
    public boolean bootyCommunitySync = true;

    // ── Cooldown widget ─────────────────────────────────────────────────
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean  cooldownWidgetEnabled     = true;

    /** Consume cooldown messages from chat so they don't spam. */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean  cooldownSuppressChat      = true;

    /** Stack cooldown rows upward instead of downward. */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean  cooldownStackUp           = false;

    /** Grabbed position, normalized 0..1 (works across GUI scales). */
    @ConfigEntry.Category("cooldown") @ConfigEntry.Gui.Excluded
    public float    cooldownWidgetX           = 0.38f;
    @ConfigEntry.Category("cooldown") @ConfigEntry.Gui.Excluded
    public float    cooldownWidgetY           = 0.30f;

    @ConfigEntry.Category("cooldown") @ConfigEntry.Gui.Tooltip
    public float    cooldownWidgetScale       = 1.0f;

    // ── Spell cycling ───────────────────────────────────────────────────
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean          spellCyclerEnabled     = false;

    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SpellCycleTrigger   spellCycleTrigger      = SpellCycleTrigger.INDIVIDUAL;

    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SpellCycleDirection spellCycleDirection      = SpellCycleDirection.RIGHT;

    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public boolean             spellCycleRespectCooldown = true;

    /** Hold-mode only: delay before cycling starts. */
    @ConfigEntry.Category("cooldown")
    @ConfigEntry.Gui.Tooltip
    public int                 spellCycleHoldDelayMs   = 250;

    // ── Party menu ──────────────────────────────────────────────────────
    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyHudEnabled          = true;

    @ConfigEntry.Category("party")
    @ConfigEntry.Gui.Tooltip
    public boolean partyScreenEnabled       = true;

    /** Show the player's head icon next to each party member in the HUD. */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyShowFace            = true;

    /** Show the HP value next to the face. */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyShowHealth          = true;

    /** Show your own row in the HUD. */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyShowSelf            = false;

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyShowHeader          = true;

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyShowCount           = true;

    /** Show party members' buffs. */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyShowBuffs           = true;

    /** Grabbed position, normalized 0..1 (works across GUI scales). */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Excluded
    public float  partyWidgetX              = 0.02f;
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Excluded
    public float  partyWidgetY              = 0.30f;

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public float partyWidgetScale = 1.0f;

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyGlowEnabled = true;

    /** Glow colour for party members, as hex (e.g. "FFAA33"). */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public String partyGlowColor = "55AAFF";

    /** Per-member glow color overrides. Keys are party-member names; values are
     *  hex color strings. Members absent from the map use partyGlowColor. */
    @ConfigEntry.Gui.Excluded
    public java.util.Map<String, String> partyGlowColors = new java.util.HashMap<>();

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyDeathNotify = true;

    /** Per-cue sound source (Vanilla event or custom .ogg). */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public SoundSource partyDeathSoundSource = SoundSource.VANILLA;

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public String partyDeathVanillaSound = "minecraft:entity.wither.spawn";

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public String partyDeathSoundFile = "death.ogg";

    /**
     * Unlike volume and lootPingVolume, this carries no BoundedDiscrete. The config screen
     * therefore offers a plain number field, and nothing here limits it to 0..100.
     */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public int partyDeathVolume = 70;

    // ── Party low-health notification ───────────────────────────────────
    /** Alerts when a party member's HP drops below a configured percentage. */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyLowHealthNotify = true;

    /** % of max HP at or below which a low-health alert fires (5..95). */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 5, max = 95)
    public int partyLowHealthThreshold = 40;

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public SoundSource partyLowHealthSoundSource = SoundSource.VANILLA;

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public String partyLowHealthVanillaSound = "minecraft:block.note_block.pling";

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public String partyLowHealthSoundFile = "lowhealth.ogg";

    /**
     * No BoundedDiscrete here either, so values above 100 or below 0 are not blocked by the config
     * screen.
     */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public int partyLowHealthVolume = 80;

    // ── Self low-health alert (Action Bar) ──────────────────────────────
    /** Fires when your own HP drops below a threshold. */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public boolean selfLowHealthNotify = false;

    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 5, max = 95)
    public int selfLowHealthThreshold = 30;

    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public SoundSource selfLowHealthSoundSource = SoundSource.VANILLA;

    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public String selfLowHealthVanillaSound = "minecraft:block.note_block.pling";

    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public String selfLowHealthSoundFile = "lowhealth.ogg";

    /**
     * Unbounded like the party volumes, while the self threshold above is bounded 5..95.
     */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public int selfLowHealthVolume = 90;

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyPingEnabled = true;

    /**
     * Plain int with no declared range; 0 or a negative number is not rejected here.
     */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public int partyPingDurationSeconds = 30;

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyPingSound = true;

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public SoundSource partyPingSoundSource = SoundSource.VANILLA;

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public String partyPingSoundFile = "ping.ogg";

    // ── Structure / portal discovery cues ───────────────────────────────
    // Sound and visual signals for newly discovered landmarks. Each signal
    // can be toggled.

    @ConfigEntry.Category("structures")
    public boolean structureCueSound = true;

    @ConfigEntry.Category("structures")
    public SoundSource structureCueSoundSource = SoundSource.VANILLA;

    @ConfigEntry.Category("structures")
    public String structureCueVanillaSound = "minecraft:block.note_block.bell";

    @ConfigEntry.Category("structures")
    public String structureCueSoundFile = "found.ogg";

    /**
     * No bounds are declared, unlike the hunger-alert and loot-ping volumes, which are held to
     * 0..100 by their sliders.
     */
    @ConfigEntry.Category("structures")
    public int structureCueVolume = 80;

    /** Spawn a temporary beacon column at a freshly-found landmark. */
    @ConfigEntry.Category("structures")
    public boolean structureCueBeacon = true;

    /** How long (seconds) the cue beacon stays in place. */
    @ConfigEntry.Category("structures")
    public int structureCueBeaconSeconds = 30;

    /** Show a toast for each newly discovered landmark. */
    @ConfigEntry.Category("structures")
    public boolean structureCueToast = true;

    // ── Structure scanner ───────────────────────────────────────────────

    /** Master toggle for the structure scanner. */
    @ConfigEntry.Category("structures")
    public boolean structureScanEnabled = true;

    /** Detect dungeon portals. */
    @ConfigEntry.Category("structures")
    public boolean structurePortalDetect = true;

    /** Structure scanner threshold. */
    @ConfigEntry.Category("structures")
    public int structureScanThreshold = 75;

    /** Map "hide" margins (in blocks) for structure annotations. 0/0 (default) = off. */
    @ConfigEntry.Category("structures")
    public int structureMapHideNear = 0;
    /**
     * Off only while both this and structureMapHideNear are 0, per the comment above.
     */
    @ConfigEntry.Category("structures")
    public int structureMapHideFar  = 0;

    /** Default WebSocket endpoint for shared party pings. */
    public static final String DEFAULT_PARTY_RELAY_URL  = "wss://relay.modserver.example/party";

    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public boolean partyRelayEnabled                    = true;
    /**
     * Defaults from DEFAULT_PARTY_RELAY_URL but, like mapServerUrl, keeps whatever value is
     * already saved. Editing the constant reaches only files without this key.
     */
    @ConfigEntry.Category("party") @ConfigEntry.Gui.Tooltip
    public String  partyRelayUrl                        = DEFAULT_PARTY_RELAY_URL;

    // ── Buff screen ─────────────────────────────────────────────────────
    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip
    public boolean profileBuffEnabled    = false;

    @ConfigEntry.Category("profile_buffs")
    @ConfigEntry.Gui.Tooltip
    public String  profileScreenTitle = "Character Stats";

    @ConfigEntry.Category("profile_buffs") @ConfigEntry.Gui.Tooltip
    public boolean profileWidgetEnabled  = true;

    /** Grabbed widget position, normalized 0..1 (works across GUI scales). */
    @ConfigEntry.Category("profile_buffs") @ConfigEntry.Gui.Excluded
    public float   profileWidgetX        = 0.02f;
    @ConfigEntry.Category("profile_buffs") @ConfigEntry.Gui.Excluded
    public float   profileWidgetY        = 0.18f;

    @ConfigEntry.Category("profile_buffs") @ConfigEntry.Gui.Tooltip
    public float   profileWidgetScale = 1.0f;

    /** Show per-effect details on the buffs screen. */
    @ConfigEntry.Category("profile_buffs") @ConfigEntry.Gui.Tooltip
    public boolean profileShowEffectDetails = true;

    /** When on, effect labels show an abbreviation instead of the full name. */
    @ConfigEntry.Category("profile_buffs") @ConfigEntry.Gui.Tooltip
    public boolean profileAbbreviateEffects = false;

    /** Horizontal alignment of text inside the Character Stats screen. */
    @ConfigEntry.Category("profile_buffs") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public ProfileTextAlign profileTextAlign = ProfileTextAlign.LEFT;

    // ── Profile widget refresh ──────────────────────────────────────────
    /** Seconds between profile refreshes. Default 5 minutes. */
    @ConfigEntry.Category("profile_buffs") @ConfigEntry.BoundedDiscrete(min = 60, max = 3600)
    @ConfigEntry.Gui.Tooltip
    public int profileRefreshSeconds = 300;

    // ── Fishing utilities ───────────────────────────────────────────────

    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public boolean fishingUtilsEnabled = false;

    /** Play a sound when a fish bites. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public boolean fishingBiteSoundEnabled = true;

    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public SoundSource fishingBiteSoundSource = SoundSource.VANILLA;

    /** Vanilla sound id used when fishingBiteSoundSource == VANILLA. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public String fishingBiteVanillaSoundId = "minecraft:entity.experience_orb.pickup";

    /** Custom .ogg filename used when fishingBiteSoundSource == CUSTOM. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public String fishingBiteCustomSoundFile = "bite.ogg";

    @ConfigEntry.Category("fishing_utils") @ConfigEntry.BoundedDiscrete(min = 0, max = 100)
    @ConfigEntry.Gui.Tooltip
    public int fishingBiteVolume = 100;

    /** Master toggle for the chat-message suppression below. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public boolean fishingChatSuppressEnabled = false;

    /** Suppress big personal-best messages. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public boolean fishingChatSuppressBigPb = false;

    /** Suppress small personal-best messages. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public boolean fishingChatSuppressSmallPb = false;

    /** Suppress species-discovery messages. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public boolean fishingChatSuppressDiscovery = false;

    /** Let the cast/reel cycle be triggered by a key while the game is tabbed out. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip
    public boolean fishingTabbedOutRightClick = false;

    /** Key name used as the cast/reel trigger when fishingTabbedOutRightClick is on. */
    @ConfigEntry.Category("fishing_utils") @ConfigEntry.Gui.Tooltip @ConfigEntry.Gui.Excluded
    public String tabbedOutClickKey = "RIGHT_ALT";

    // ── Supply drop tracker ─────────────────────────────────────────────
    @ConfigEntry.Category("supply_drop") @ConfigEntry.Gui.Tooltip
    public boolean supplyDropTrackerEnabled = true;

    /** When true, timestamps render as absolute times instead of relative
     *  ("X min ago"). */
    @ConfigEntry.Category("supply_drop") @ConfigEntry.Gui.Tooltip
    public boolean supplyDropAbsoluteTimestamp = false;

    /** Radius (blocks) within which a player-placed waypoint near the drop site
     *  counts as covering it. */
    @ConfigEntry.Category("supply_drop") @ConfigEntry.BoundedDiscrete(min = 4, max = 64)
    public int supplyDropMatchRadius = 16;

    // ── Action-bar widget ───────────────────────────────────────────────
    // When enabled the mod renders its own action-bar text. In WHOLE mode
    // the entire string lives inside one widget; in SPLIT mode the string
    // is chopped into segments and each piece becomes a movable sub-widget.
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public boolean actionBarEnabled   = false;

    /**
     * The BUTTON display cycles WHOLE then SPLIT. actionBarSplitRegex only matters in SPLIT mode.
     */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public ActionBarMode actionBarMode = ActionBarMode.WHOLE;

    /** Hide the vanilla action-bar overlay. */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public boolean actionBarHideVanilla = true;

    /** Also hide the hotbar's overlay labels. */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public boolean actionBarHideHotbarOverlays = false;

    /** Underwater breath (air) widget. */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public boolean   airWidgetEnabled = true;
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Excluded
    public float     airWidgetX       = 0.52f;
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Excluded
    public float     airWidgetY       = 0.84f;
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public float     airWidgetScale   = 1.0f;

    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public float actionBarScale = 1.0f;

    /** Regex used to chop the source string into segments when in SPLIT mode. */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public String actionBarSplitRegex = "\\s*\\|\\s*";

    /** Pattern removed from segments before they render. */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public String actionBarExcludeRegex = "✉";

    /** Draw a background fill behind each segment. */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public boolean actionBarBackground = false;

    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public boolean actionBarVertical = false;

    /** Global toggle for the health tint flash. */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public boolean actionBarFlashEnabled = true;

    /** Substring identifying the segment that flashes. */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public String actionBarFlashMatch = "❤";

    /** Hex color (RRGGBB) the segment takes when health dropped since last sample. */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public String actionBarHurtColor = "8B0000";

    /** Hex color (RRGGBB) the segment takes when health rose since last sample. */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public String actionBarHealColor = "55FF55";

    /** Total duration of the tint pulse, in seconds (1..5). */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.BoundedDiscrete(min = 1, max = 5)
    public int actionBarFlashSeconds = 1;

    /** Per-stat colours of the split action-bar segments. */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Tooltip
    public List<String> actionBarStatColors = new ArrayList<>();

    /** WHOLE-mode widget position. */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Excluded
    public float actionBarWidgetX = 0.42f;
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Excluded
    public float actionBarWidgetY = 0.85f;

    /** Per-stat widget positions (normalized fractions) + scales. */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Excluded
    public List<Float> actionBarStatX = new java.util.ArrayList<>();
    /**
     * actionBarStatX, actionBarStatY and actionBarStatScale all start empty. Nothing in this class
     * keeps their lengths equal, so code reading one by another's index must allow for a shorter
     * list.
     */
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Excluded
    public List<Float> actionBarStatY = new java.util.ArrayList<>();
    @ConfigEntry.Category("action_bar") @ConfigEntry.Gui.Excluded
    public List<Float> actionBarStatScale = new java.util.ArrayList<>();

    /**
     * Declared after actionBarMode uses it, which Java allows for nested types. Saved by name, so
     * renaming WHOLE or SPLIT loses the stored mode.
     */
    @Environment(EnvType.CLIENT)
    public enum ActionBarMode { WHOLE, SPLIT }

    // ── Chat channel indicator ──────────────────────────────────────────
    /** When enabled, renders a colored banner near the chat input whenever the
     *  typed text contains the configured channel match. */
    @ConfigEntry.Category("chat_channel") @ConfigEntry.Gui.Tooltip
    public boolean chatChannelEnabled = false;
    /** Substring to watch for. */
    @ConfigEntry.Category("chat_channel") @ConfigEntry.Gui.Tooltip
    public String chatChannelMatch = "✉";
    /** Banner text scale. */
    @ConfigEntry.Category("chat_channel") @ConfigEntry.Gui.Tooltip
    public float chatChannelScale = 1.0f;
    /** Banner position, normalized 0..1. */
    @ConfigEntry.Category("chat_channel") @ConfigEntry.Gui.Excluded
    public float chatChannelX = 0.5f;
    @ConfigEntry.Category("chat_channel") @ConfigEntry.Gui.Excluded
    public float chatChannelY = 0.8f;
    /** Colour the chat input by the recognized channel. */
    @ConfigEntry.Category("chat_channel") @ConfigEntry.Gui.Tooltip
    public boolean chatChannelColorInput = true;
    /** Channel color rules, stored as "channel=RRGGBB". */
    @ConfigEntry.Category("chat_channel") @ConfigEntry.Gui.Tooltip
    public List<String> chatChannelColors = new ArrayList<>(List.of(
        "town=55AAFF", "nation=FFFF55", "party=FF55FF", "local=AAAAAA"));

    /** Show the banner only while the chat screen is open. */
    @ConfigEntry.Category("chat_channel") @ConfigEntry.Gui.Tooltip
    public boolean chatChannelOnlyWhenChatOpen = false;
    /** Enables clicking the chat-channel banner to switch channel. */
    @ConfigEntry.Category("chat_channel") @ConfigEntry.Gui.Tooltip
    public boolean chatChannelClickSwap = false;

    /** Chat-channel commands cycled through. */
    @ConfigEntry.Category("chat_channel") @ConfigEntry.Gui.Tooltip
    public List<String> chatChannelCycleCommands = new ArrayList<>(List.of(
        "/townychat:g", "/townychat:lc", "/townychat:tc",
        "/townychat:nc", "/townychat:pc"));

    // ── Community backend ───────────────────────────────────────────────
    /** Hosted community API. */
    public static final String DEFAULT_COMMUNITY_ENDPOINT = "https://api.modserver.example/community";

    /**
     * Defaults from DEFAULT_COMMUNITY_ENDPOINT, and a saved value wins over it. A changed constant
     * only reaches installs whose file lacks this key.
     */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public String communityEndpointUrl = DEFAULT_COMMUNITY_ENDPOINT;

    /** Community session token. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded
    public String communityToken = "";

    /** True while the user's community application awaits approval. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded
    public boolean communityPendingApproval = false;

    /** Minecraft username from the most recent application. Empty when
     *  no application has been submitted on this install. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded
    public String communityUsername = "";

    /** When a community connection drops, try to reconnect automatically. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean communityAutoReconnect = true;

    /** Community role of the user. Empty when none. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded
    public String communityRole = "";

    /** Presence broadcast to other users. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean presenceEnabled = false;

    /** Enables the rune vault menus. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean runeVaultEnabled = true;

    /** Last-known rune shop code. */
    @ConfigEntry.Gui.Excluded
    public String runeShopCode = "";

    /** Social sidebar — friends, messaging, channels. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean socialEnabled = true;

    /** Notification when a friend connects or disconnects. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean socialNotificationsEnabled = true;

    /** Master switch for admin chat. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean adminChatEnabled = true;

    /** Pending indicator — shows the count of pending invites and new messages. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean pendingWidgetEnabled = true;

    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded
    public float pendingWidgetX     = 0.50f;
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded
    public float pendingWidgetY     = 0.06f;
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded
    public float pendingWidgetScale = 1.0f;

    // ── Community — bulletin board + chat bridge ────────────────────────
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean bulletinBoardEnabled = true;

    /** Newest bulletin ID the user has acknowledged. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded
    public int lastSeenBulletinId = 0;

    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean chatBridgeEnabled = true;

    /** Toggle for bridging local Minecraft chat to community users. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean chatBridgeLocal = true;

    /** Master toggle for chat GIFs. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean chatGifEnabled = true;

    /** Render supported links as inline images. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean chatGifInline = false;

    /** Render image links from bridged messages as inline GIFs. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean chatGifFromBridge = true;

    /** Share supported image links from chat. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean chatGifShareEnabled = true;

    @ConfigEntry.Category("community") @ConfigEntry.Gui.Tooltip
    public boolean imageEmotesEnabled = true;

    /** Once-per-install: the locally cached map history has been uploaded. */
    @ConfigEntry.Category("community") @ConfigEntry.Gui.Excluded
    public boolean communityHistoryUploaded = false;

    // ── XP tracker ──────────────────────────────────────────────────────
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerEnabled = false;

    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerWidgetEnabled = true;

    /**
     * DYNAMIC uses the per-category and per-skill toggles below; MANUAL shows xpTrackerManualList
     * instead.
     */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public XpDisplayMode xpTrackerDisplayMode = XpDisplayMode.DYNAMIC;

    /** Fixed list of skills shown when xpTrackerDisplayMode == MANUAL. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Excluded
    public List<String> xpTrackerManualList = new ArrayList<>(List.of(
        "Mining", "Logging", "Archaeology", "Fishing",
        "Herbalism", "Hunting", "Cooking", "Runecarving", "Alchemy"));

    /** Whether each category is shown in DYNAMIC mode. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowHealing    = true;

    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowMelee      = true;

    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowMagic      = true;

    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowRanged     = true;

    /** Master toggle for reputation rows in the DYNAMIC tracker. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowReputations = true;

    /** Reputations hidden from the tracker, by name. Names not in this list are shown. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Excluded
    public List<String> xpTrackerHiddenReputations = new ArrayList<>();

    /** Show class level rows in DYNAMIC mode. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowClassLevel = true;

    // ── Skill toggles (DYNAMIC mode) ────────────────────────────────────
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowMining     = true;
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowLogging    = true;
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowArchaeology = true;
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowFishing    = true;
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowHerbalism  = true;
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowHunting    = true;
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowCooking    = true;
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowRunecarving = true;
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowAlchemy    = true;

    /** Seconds a row remains in the active display after its most recent update. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.BoundedDiscrete(min = 5, max = 300)
    @ConfigEntry.Gui.Tooltip
    public int  xpTrackerActiveSeconds = 30;

    /** Seconds between refetches while the widget is enabled. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.BoundedDiscrete(min = 120, max = 3600)
    @ConfigEntry.Gui.Tooltip
    public int  xpTrackerRefreshSeconds = 120;

    /** Hide boss bars while the XP flash overlay is active. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerSuppressBossBars = false;

    /** Edge of the screen from which the XP gain overlay enters/exits. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public XpFlashSide xpFlashSide = XpFlashSide.RIGHT;

    /** Seconds the overlay holds at full opacity on screen before fading. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.BoundedDiscrete(min = 1, max = 30)
    @ConfigEntry.Gui.Tooltip
    public int  xpFlashDisplaySeconds = 3;

    /** Seconds the entry/exit fade lasts. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.BoundedDiscrete(min = 0, max = 10)
    @ConfigEntry.Gui.Tooltip
    public int  xpFlashFadeSeconds = 2;

    /** Which fields the overlay shows: XP gained, percent earned, both. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public XpFlashContent xpFlashContent = XpFlashContent.XP_ONLY;

    /** Render the XP rate row. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    public boolean xpTrackerShowXpRate = true;

    /** Per-minute vs. per-hour XP rate. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip
    @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public XpRateUnit xpRateUnit = XpRateUnit.PER_HOUR;

    /** Number of samples the XP rate averages over. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.BoundedDiscrete(min = 1, max = 30)
    @ConfigEntry.Gui.Tooltip
    public int  xpRateBacklog = 5;

    /** Minutes between successive XP rate samples. */
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.BoundedDiscrete(min = 1, max = 10)
    @ConfigEntry.Gui.Tooltip
    public int  xpRateUpdateMinutes = 1;

    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Excluded public float xpTrackerWidgetX = 0.42f;
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Excluded public float xpTrackerWidgetY = 0.04f;
    @ConfigEntry.Category("xp_tracker") @ConfigEntry.Gui.Tooltip public float xpTrackerWidgetScale = 1.0f;

    // ── Cosmetic ────────────────────────────────────────────────────────
    // Client-side overrides for time / weather / sky / end flash.

    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public CosmeticTime cosmeticTime = CosmeticTime.OFF;

    /**
     * Declared next to cosmeticTime, which defaults to OFF.
     */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public boolean cosmeticFreezeTime = false;

    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.EnumHandler(option = ConfigEntry.Gui.EnumHandler.EnumDisplayOption.BUTTON)
    public CosmeticWeather cosmeticWeather = CosmeticWeather.OFF;

    /** Master toggle for sky remapping. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public boolean cosmeticSkyEnabled = false;

    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public boolean cosmeticSkyVanilla = true;

    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public boolean cosmeticSkyShaderRemap = true;

    /** Shader pack name that the cosmeticSkyMap entries were imported under. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Excluded
    public String cosmeticSkyShaderSource = "";

    /** Biome pinned for the forced sky. Empty = no biome lock active. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Excluded
    public String cosmeticForceBiome = "";

    /** Imported skybox entries, stored as line-based strings. Empty list =
     *  no custom sky. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Excluded
    public List<String> cosmeticSkyMap = new ArrayList<>();

    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public boolean endFlashEnabled = false;

    /** Screen-flash intensity. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public double endFlashIntensity = 1.0;

    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Excluded
    public double endFlashScale = 60.0;

    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Excluded
    public double endFlashHeight = 100.0;

    /** Ticks between End Flash strikes. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public int endFlashIntervalTicks = 600;

    /** Sound volume for End Flash effects. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public double endFlashVolume = 1.0;

    /** When true and a shader pack is active, the End Flash overlay is hidden. */
    @ConfigEntry.Category("cosmetic") @ConfigEntry.Gui.Tooltip
    public boolean endFlashHideUnderShaders = true;

    /** A named teleport destination: UI label + chat command. */
    @Environment(EnvType.CLIENT)
    public static class TeleportEntry {
        /**
         * Initialised to "" so an entry created by Gson or the no-argument constructor never
         * starts with a null name or command.
         */
        public String name = "";
        public String command = "";

        /**
         * Keep this no-argument constructor. With it, Gson runs the field initializers, so an
         * entry saved without a name or command key reads back as "" rather than null.
         */
        public TeleportEntry() {}

        /**
         * Stores both arguments exactly as given. A null argument stays null; it does not fall
         * back to the "" default.
         */
        public TeleportEntry(String name, String command) {
            this.name = name;
            this.command = command;
        }
    }

    /**
     * Registers this class with AutoConfig and reads the saved bgplus.json, or starts from the
     * field defaults when there is none. Call it once, before any get(): AutoConfig refuses a
     * second registration of the same class, and getConfigHolder fails for a class that was never
     * registered.
     */
    public static void register() {
        AutoConfig.register(ModConfig.class, GsonConfigSerializer::new);
    }

    /**
     * Returns the one shared instance held by AutoConfig, not a copy, so a field changed here is
     * seen by every caller at once. That change is only written to bgplus.json when the config
     * holder saves; this method never saves.
     */
    public static ModConfig get() {
        return AutoConfig.getConfigHolder(ModConfig.class).getConfig();
    }
}
