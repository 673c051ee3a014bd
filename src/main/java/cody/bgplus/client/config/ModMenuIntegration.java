/*
 * Builds the mod's settings screen with the Cloth Config builder. buildScreen reads the shared
 * ModConfig once and creates a category for each feature area. Each entry takes its starting value
 * from that object, and its save consumer writes the edit straight back into it. On save the
 * consumers run first; then the saving runnable persists the object through AutoConfig and
 * performs any export or import that a consumer flagged in a static pending boolean. Action
 * toggles open as off and, when saved as on, start one-off work such as sound tests, waypoint
 * export or community registration. Dev-tools and admin-role entries are decided at build time.
 */
package cody.bgplus.client.config;

import cody.bgplus.client.BlurCompat;
import cody.bgplus.client.ConfigPortability;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.features.AlertSound;
import cody.bgplus.client.features.BootyStateManager;
import cody.bgplus.client.features.ProfessionFeature;
import cody.bgplus.client.features.StructurePrintFeature;
import cody.bgplus.client.features.TabbedOutClickFeature;
import cody.bgplus.client.map.XaeroExport;
import cody.bgplus.client.stats.LootRecord;
import cody.bgplus.client.stats.LootStatsTracker;
import cody.bgplus.client.stats.SupplyDropTracker;
import cody.bgplus.client.stats.TrackedDimension;
import cody.bgplus.client.voice.VoiceDevices;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;
import me.shedaniel.clothconfig2.impl.builders.DropdownMenuBuilder;
import me.shedaniel.clothconfig2.impl.builders.SubCategoryBuilder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/**
 * The only state kept between calls is the two pending flags below. Every call to buildScreen
 * makes a fresh set of entries from the current ModConfig values. So toggles that are built with a
 * literal false start off on each opening, whatever happened on the last save.
 */
@Environment(EnvType.CLIENT)
public class ModMenuIntegration {

    // ── Config export/import (flags set by save consumers, consumed in the saving runnable) ────

    private static boolean pendingConfigExport = false;
    /**
     * Import request, set by the Import Newest Config consumer. Like the export flag it stays
     * false until a consumer sets it. The saving runnable clears each flag before acting on it, so
     * a flag triggers its action once per save. It also stays cleared if the export or import call
     * then throws.
     */
    private static boolean pendingConfigImport = false;

    /**
     * Sends msg through field_1724.method_7353 on the object returned by class_310.method_1551().
     * When field_1724 is null the message is dropped silently rather than raising an error, so
     * export and import results are simply not shown in that case.
     */
    private static void notifyChat(String msg) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null)
            mc.field_1724.method_7353(class_2561.method_43470(msg), false);
    }

    // ── Sound list ────────────────────────────────────────────────────────────

    private static final List<String> VANILLA_SOUNDS = List.of(
            "minecraft:block.note_block.bell",
            "minecraft:block.note_block.pling",
            "minecraft:block.note_block.chime",
            "minecraft:block.note_block.harp",
            "minecraft:block.note_block.guitar",
            "minecraft:block.note_block.xylophone",
            "minecraft:block.note_block.iron_xylophone",
            "minecraft:block.note_block.cow_bell",
            "minecraft:block.note_block.didgeridoo",
            "minecraft:block.note_block.bit",
            "minecraft:block.note_block.banjo",
            "minecraft:entity.experience_orb.pickup",
            "minecraft:entity.player.levelup",
            "minecraft:ui.toast.challenge_complete",
            "minecraft:ui.toast.in",
            "minecraft:entity.arrow.hit_player",
            "minecraft:block.anvil.land",
            "minecraft:item.totem.use",
            "minecraft:entity.lightning_bolt.thunder"
    );

    /**
     * Maximum line width used by tooltip(). A word joins the current line only if line length + 1
     * space + word length is at most 45. So a 40-character line still takes a 4-letter word (45
     * total) but not a 5-letter one (46), which starts a new line.
     */
    private static final int TOOLTIP_WRAP_CHARS = 45;

    /**
     * Creates the screen and sets parent as the screen to return to. Every save consumer below
     * captures the single config object read here, so edits land in it directly. They are
     * persisted only by the saving runnable or by the explicit save() calls inside the community,
     * upload and disconnect handlers.
     */
    public static class_437 buildScreen(class_437 parent) {
        // Also read by the build-time conditions below (devToolsEnabled, communityRole,
        // communityToken, communityHistoryUploaded). Those choices reflect the values stored when
        // the screen opened, not edits made on this screen before saving.
        ModConfig config = ModConfig.get();

        ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(class_2561.method_43471("text.autoconfig.bgplus.title"))
                .setSavingRunnable(() -> {
                    // Persists first, so any export that follows runs after this save has
                    // completed in the same click.
                    AutoConfig.getConfigHolder(ModConfig.class).save();
                    // Cleared before exporting, so the request is used up exactly once. The string
                    // returned by ConfigPortability.export() is passed to notifyChat unchanged.
                    if (pendingConfigExport) {
                        pendingConfigExport = false;
                        notifyChat(ConfigPortability.export());
                    }
                    // Checked after the export branch. When both action toggles were saved on in
                    // one click, the export runs first and therefore captures the settings from
                    // before the import is applied.
                    if (pendingConfigImport) {
                        pendingConfigImport = false;
                        notifyChat(ConfigPortability.importNewest());
                    }
                });

        // e creates every entry on this screen. Built entries are added to categories or
        // subcategories and become part of the screen only when builder.build() runs at the end of
        // this method.
        ConfigEntryBuilder e = builder.entryBuilder();


        // ── Tab General ───────────────────────────────────────────────────────

        ConfigCategory generalTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.general"));

        // Server filter, blank by default. Its label and tooltip come from translation keys.
        // tooltip() splits the translated text into lines of at most 45 characters, unlike the
        // hand-split tooltips elsewhere that pass each line as its own class_2561.
        generalTab.addEntry(e.startStrField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.serverFilter"),
                        config.serverFilter)
                .setDefaultValue("")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.serverFilter.@Tooltip"))
                .setSaveConsumer(v -> config.serverFilter = v)
                .build());

        // Master flag, on by default. The per-screen toggles further down (ranks, profile, quests,
        // auction, party) are stored as separate booleans, so switching this off leaves each of
        // their stored values untouched.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Custom Blockgame Menus (master)"),
                        config.customMenusEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Master switch for all custom replacements of Blockgame's own"),
                        class_2561.method_43470("menus (Profile, Ranks, Quests, Party, Talents). Turn OFF to"),
                        class_2561.method_43470("see the vanilla menus under the hood. Mod-only screens unaffected."))
                .setSaveConsumer(v -> config.customMenusEnabled = v)
                .build());

        // Shop screen flag, on by default. Like every bound toggle here, the consumer assigns
        // whatever value the entry holds when it runs, with no extra checks.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Custom NPC Shop Screen"),
                        config.shopScreenEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Replace Blockgame NPC shop chests (e.g. Smith) with a"),
                        class_2561.method_43470("house-style grid: affordability tints + hover tooltips."),
                        class_2561.method_43470("Left-click = craft/buy, right-click = vanilla preview. Off = vanilla."))
                .setSaveConsumer(v -> config.shopScreenEnabled = v)
                .build());

        // NPC dialogue flag, on by default. The entry only stores the boolean; the sneak behaviour
        // described in its tooltip is not enforced by anything on this screen.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("NPC Dialogue"),
                        config.npcDialogueEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Right-click a written NPC (e.g. Mayor McCheese) to open its"),
                        class_2561.method_43470("talk box instead of the vanilla menu. Sneak + right-click always"),
                        class_2561.method_43470("reaches the vanilla menu. Off = NPCs use their vanilla interaction."))
                .setSaveConsumer(v -> config.npcDialogueEnabled = v)
                .build());

        // Master gate for developer / authoring content - the /bgplus npc ...
        // commands, /bgplus anim, and the shop 'Scan stats' button. Off by
        // default.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Developer / authoring tools"),
                        config.devToolsEnabled)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Unlocks the content-authoring + debug commands (/bgplus npc ...,"),
                        class_2561.method_43470("/bgplus anim, /bgplus record) and the shop-scan tool. For making"),
                        class_2561.method_43470("mod content - leave OFF for normal play."))
                .setSaveConsumer(v -> config.devToolsEnabled = v)
                .build());
        // The shop 'Scan stats' button only exists in dev mode (it mass-clicks
        // the server), so its toggle is revealed alongside it.
        if (config.devToolsEnabled) {
        // Built only when devToolsEnabled was already true at build time. Switching dev tools on
        // and saving does not reveal this toggle until the screen is opened again. While hidden,
        // its consumer never runs and shopScanEnabled keeps its stored value.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Shop: Scan Stats button (dev)"),
                        config.shopScanEnabled)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Adds a 'Scan stats' button to the shop screen that harvests every"),
                        class_2561.method_43470("recipe's preview (stat ranges) to bgplus/shop-scan/. Owner/dev tool -"),
                        class_2561.method_43470("it mass-clicks the server, so leave off for normal play."))
                .setSaveConsumer(v -> config.shopScanEnabled = v)
                .build());
        }

        // ── Tab Cosmetic (client-only, no effect on gameplay) ─

        ConfigCategory cosmeticTab = builder.getOrCreateCategory(
                class_2561.method_43470("Cosmetic"));

        // Enum selector, default OFF. setEnumNameProvider hands the constant over as a plain Enum,
        // hence the cast, and cosmeticTimeLabel turns it into the display text. For example
        // GOLDEN_HOUR is shown as "Golden Hour".
        cosmeticTab.addEntry(e.startEnumSelector(
                        class_2561.method_43470("Force time of day"),
                        ModConfig.CosmeticTime.class, config.cosmeticTime)
                .setDefaultValue(ModConfig.CosmeticTime.OFF)
                .setTooltip(
                        class_2561.method_43470("Light your shots however you like - Golden Hour, Blue Hour, Midnight..."),
                        class_2561.method_43470("Client-side only: the server's real time and gameplay are untouched."))
                .setEnumNameProvider(v -> class_2561.method_43470(cosmeticTimeLabel((ModConfig.CosmeticTime) v)))
                .setSaveConsumer(v -> config.cosmeticTime = v)
                .build());

        // Stored independently of cosmeticTime. This entry enforces no link between the two, so a
        // frozen time and a forced time can both be saved as on at once.
        cosmeticTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Freeze time"),
                        config.cosmeticFreezeTime)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Stop the sun/moon drifting so the light holds still during a shoot."),
                        class_2561.method_43470("Ignored while Force time is set. Client-side only."))
                .setSaveConsumer(v -> config.cosmeticFreezeTime = v)
                .build());

        // Default OFF, whose label cosmeticWeatherLabel gives as "Off (real weather)". The other
        // constants map to Clear, Rain / Snow and Thunderstorm.
        cosmeticTab.addEntry(e.startEnumSelector(
                        class_2561.method_43470("Force weather"),
                        ModConfig.CosmeticWeather.class, config.cosmeticWeather)
                .setDefaultValue(ModConfig.CosmeticWeather.OFF)
                .setTooltip(
                        class_2561.method_43470("Force clear skies, rain/snow, or a storm for the shot."),
                        class_2561.method_43470("Client-side only: the server's real weather is untouched."))
                .setEnumNameProvider(v -> class_2561.method_43470(cosmeticWeatherLabel((ModConfig.CosmeticWeather) v)))
                .setSaveConsumer(v -> config.cosmeticWeather = v)
                .build());

        // Sky Swap enable flag, off by default. Which sky each dimension uses is not edited on
        // this screen; the tooltip points to a command for that.
        cosmeticTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Sky Swap"),
                        config.cosmeticSkyEnabled)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Render another dimension's sky (End / Nether) over the dimension"),
                        class_2561.method_43470("you're in. Pick which sky per dimension with the command:"),
                        class_2561.method_43470("\u00a7f/bgplus cosmetic sky <end|nether|off>\u00a7r (applies where you stand)."))
                .setSaveConsumer(v -> config.cosmeticSkyEnabled = v)
                .build());

        // Defaults on. It and the shader toggle below are separate booleans, so both Sky Swap
        // paths can be saved as enabled together.
        cosmeticTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Sky Swap: vanilla (no shaders)"),
                        config.cosmeticSkyVanilla)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Render the swapped sky without shaders, so shaderless players get"),
                        class_2561.method_43470("the look too. Leave on unless you only want the shader version."))
                .setSaveConsumer(v -> config.cosmeticSkyVanilla = v)
                .build());

        // Defaults on. Saving it only stores the flag; nothing runs on save, and the apply step is
        // the command named in the tooltip.
        cosmeticTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Sky Swap: shader pack (Iris)"),
                        config.cosmeticSkyShaderRemap)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Lets the Apply command build a managed copy of your shader pack"),
                        class_2561.method_43470("that renders the swapped sky. Select your shader, then run"),
                        class_2561.method_43470("\u00a7f/bgplus cosmetic sky apply\u00a7r. Experimental - needs Iris."))
                .setSaveConsumer(v -> config.cosmeticSkyShaderRemap = v)
                .build());

        // End Flash - periodic distant "heat lightning" sky flash + a directional rumble
        // wherever the sky is the End (the real End or a Sky-Swapped dimension).
        cosmeticTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("End Flash"),
                        config.endFlashEnabled)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Ambient 'heat lightning in The End' - periodic distant sky flashes"),
                        class_2561.method_43470("+ a directional rumble. Shows where the sky is the End (the real End,"),
                        class_2561.method_43470("or a dimension you've Sky-Swapped to End)."))
                .setSaveConsumer(v -> config.endFlashEnabled = v)
                .build());
        // Intensity multiplier, limited by setMin/setMax to 0.1..5.0 with default 1.0. The
        // consumer assigns v directly and does no clamping of its own, so the range comes only
        // from the field bounds.
        cosmeticTab.addEntry(e.startDoubleField(
                        class_2561.method_43470("End Flash: intensity"),
                        config.endFlashIntensity)
                .setDefaultValue(1.0)
                .setMin(0.1).setMax(5.0)
                .setTooltip(class_2561.method_43470("Brightness multiplier of each flash."))
                .setSaveConsumer(v -> config.endFlashIntensity = v)
                .build());
        // Ticks between flashes, 20..2400, default 600. The tooltip pairs 600 with about 30
        // seconds, which puts the allowed range at roughly 1 to 120 seconds.
        cosmeticTab.addEntry(e.startIntField(
                        class_2561.method_43470("End Flash: interval (ticks)"),
                        config.endFlashIntervalTicks)
                .setDefaultValue(600).setMin(20).setMax(2400)
                .setTooltip(class_2561.method_43470("Ticks between flashes (600 = about 30 seconds)."))
                .setSaveConsumer(v -> config.endFlashIntervalTicks = v)
                .build());
        // Rumble volume 0.0..2.0, default 1.0. The top of the range is twice the default, and the
        // tooltip marks 0 as silent.
        cosmeticTab.addEntry(e.startDoubleField(
                        class_2561.method_43470("End Flash: rumble volume"),
                        config.endFlashVolume)
                .setDefaultValue(1.0).setMin(0.0).setMax(2.0)
                .setTooltip(
                        class_2561.method_43470("Volume of the flash rumble. Its own setting - the Weather sound"),
                        class_2561.method_43470("slider doesn't affect it. 0 = silent."))
                .setSaveConsumer(v -> config.endFlashVolume = v)
                .build());
        // Defaults on. Per its tooltip, on hides both flash and rumble while a shader pack is
        // active, and off keeps them showing.
        cosmeticTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("End Flash: hide under shaders"),
                        config.endFlashHideUnderShaders)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Turn the whole End Flash effect (flash + rumble) off while a shader"),
                        class_2561.method_43470("pack is active - shaders draw their own sky, so our flat flash"),
                        class_2561.method_43470("doesn't fit. Off = keep showing it even under shaders."))
                .setSaveConsumer(v -> config.endFlashHideUnderShaders = v)
                .build());

        // ── Tab Voice Chat (experimental, dev tools only) ───────────────────
        if (config.devToolsEnabled) {
        // The whole Voice Chat category is created only when devToolsEnabled was true at build
        // time. Otherwise none of the voice entries exist, their consumers never run, and every
        // voice field keeps its stored value through a save.
        ConfigCategory voiceTab = builder.getOrCreateCategory(
                class_2561.method_43470("Voice Chat"));

        // Voice chat master flag, off by default.
        voiceTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Voice chat (experimental)"),
                        config.voiceChatEnabled)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("EXPERIMENTAL party/proximity voice chat over our own relay."),
                        class_2561.method_43470("Needs a community account. Bind 'Voice: Push to Talk' in Controls"),
                        class_2561.method_43470("(or turn on Voice activation below). Wear headphones."))
                .setSaveConsumer(v -> config.voiceChatEnabled = v)
                .build());

        // Voice activation flag, off by default. Per the tooltip it uses the noise gate below as
        // its trigger, so the two settings are meant to be tuned together.
        voiceTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Voice activation (talk without a key)"),
                        config.voiceActivation)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("On = transmit automatically whenever you speak (uses the noise"),
                        class_2561.method_43470("gate below as the trigger). Off = hold the Push-to-Talk key."))
                .setSaveConsumer(v -> config.voiceActivation = v)
                .build());

        // Integer slider 0..100, default 8. The tooltip treats 0 as off, and in voice-activation
        // mode the same number doubles as the talk threshold.
        voiceTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Noise gate / activation sensitivity"),
                        config.voiceNoiseGate, 0, 100)
                .setDefaultValue(8)
                .setTooltip(
                        class_2561.method_43470("0 = off. Higher cuts more background noise - in voice-activation"),
                        class_2561.method_43470("mode this doubles as your talk threshold. Tune to taste."))
                .setSaveConsumer(v -> config.voiceNoiseGate = v)
                .build());

        // The consumer turns null into an empty string and trims everything else. So " squad " is
        // saved as "squad", and an all-space entry becomes blank, which the label treats as
        // proximity mode.
        voiceTab.addEntry(e.startStrField(
                        class_2561.method_43470("Voice group (blank = proximity)"),
                        config.voiceGroup)
                .setDefaultValue("")
                .setTooltip(
                        class_2561.method_43470("Blank = PROXIMITY voice (hear nearby players, fades with distance)."),
                        class_2561.method_43470("Type a shared name (e.g. squad) to talk to that GROUP globally,"),
                        class_2561.method_43470("anywhere - no party needed, so no XP loss while exploring."))
                .setSaveConsumer(v -> config.voiceGroup = v == null ? "" : v.trim())
                .build());

        // Proximity range slider, limited to 8..128 with default 48; it has no tooltip.
        voiceTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Proximity range (blocks)"),
                        config.voiceProximityRange, 8, 128)
                .setDefaultValue(48)
                .setSaveConsumer(v -> config.voiceProximityRange = v)
                .build());

        // Playback volume slider 0..200 with default 100, so the top of the range is double the
        // default.
        voiceTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Playback volume"),
                        config.voiceVolume, 0, 200)
                .setDefaultValue(100)
                .setSaveConsumer(v -> config.voiceVolume = v)
                .build());

        // Selections come from VoiceDevices.inputDeviceNames for a 16000 Hz, 16-bit, mono, signed,
        // little-endian AudioFormat, and are queried each time the screen is built. A device added
        // later shows up only after reopening. The top cell shows config.voiceMicDevice unchanged;
        // default is "Default".
        voiceTab.addEntry(e.startDropdownMenu(
                        class_2561.method_43470("Microphone"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.voiceMicDevice, s -> s))
                .setSelections(VoiceDevices.inputDeviceNames(
                        new AudioFormat(16000f, 16, 1, true, false)))
                .setDefaultValue("Default")
                .setTooltip(class_2561.method_43470("Which microphone to capture. 'Default' = your system default input."))
                .setSaveConsumer(v -> config.voiceMicDevice = v)
                .build());

        // Self-mute and the deafen toggle below are independent booleans, both off by default. So
        // a deafened-but-unmuted state can be stored.
        voiceTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Mute my mic"), config.voiceSelfMuted).setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Stop transmitting. Also bindable to a key (Voice: Mute mic)."))
                .setSaveConsumer(v -> config.voiceSelfMuted = v).build());
        // Deafen flag, off by default. Its tooltip says it stops both hearing and sending, but
        // this entry stores only voiceDeafened and does not change voiceSelfMuted.
        voiceTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Deafen (mute everyone, in + out)"), config.voiceDeafened).setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Hear no one and transmit nothing. Bindable to a key (Voice: Deafen)."))
                .setSaveConsumer(v -> config.voiceDeafened = v).build());
        // Read-only text; it has no save consumer and stores nothing.
        voiceTab.addEntry(e.startTextDescription(class_2561.method_43470(
                "\u00a77Mute or change the volume of individual people with the voice roster: "
                + "\u00a7f/bgplus voice\u00a77 (or bind \u00a7fVoice: Open roster\u00a77). It lists everyone "
                + "you can currently hear, with a live speaking indicator.")).build());

        }

        // ── Custom replacement screens (each has its own vanilla fallback) ────
        // Body Emotes master + render/broadcast toggles.
        generalTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Body Emotes"), config.emotesEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Master toggle for the emote system: the wheel, in-world"),
                        class_2561.method_43470("playback, and broadcast. Open the wheel with its keybind or"),
                        class_2561.method_43470("/bgplus emote wheel; browse shared emotes with /bgplus emote browser."))
                .setSaveConsumer(v -> config.emotesEnabled = v).build());
        // Own-emote rendering flag, on by default. It and the broadcast toggle are stored apart
        // from the emotesEnabled master above, so switching the master off does not clear them.
        generalTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Emotes: show your own"), config.emoteRenderSelf)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Render your OWN emote on your screen (third person), not just other players'."))
                .setSaveConsumer(v -> config.emoteRenderSelf = v).build());
        // Broadcast flag, on by default.
        generalTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Emotes: broadcast to others"), config.emoteBroadcast)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Send your emotes to nearby/online Blockgame+ players over the relay."))
                .setSaveConsumer(v -> config.emoteBroadcast = v).build());

        // Ranks screen flag, on by default. Along with the profile, quest and auction toggles
        // below, it is a separate field from customMenusEnabled.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Custom Ranks Screen"),
                        config.ranksScreenEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Replace the server's Ranks shop with a guide-style"),
                        class_2561.method_43470("ladder (benefits, current/owned/locked, buy). Off = vanilla."))
                .setSaveConsumer(v -> config.ranksScreenEnabled = v)
                .build());

        // Profile screen flag, on by default.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Custom Profile Screen"),
                        config.profileScreenEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Replace Character Stats / Professions / Reputations /"),
                        class_2561.method_43470("Proficiencies with a tabbed character profile. Off = vanilla."))
                .setSaveConsumer(v -> config.profileScreenEnabled = v)
                .build());

        // Quest screen flag, on by default.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Custom Quests Screen"),
                        config.questScreenEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Replace the Quests / Quest History / Quest Details menus"),
                        class_2561.method_43470("(/quests) with the custom Quests tab. Off = vanilla."))
                .setSaveConsumer(v -> config.questScreenEnabled = v)
                .build());

        // Auction screen flag, on by default.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Custom Auction House"),
                        config.auctionScreenEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Replace zAuctionHouse's /ah menus with the custom Auction"),
                        class_2561.method_43470("House browser (search, sort, your listings, history). Off = vanilla."))
                .setSaveConsumer(v -> config.auctionScreenEnabled = v)
                .build());

        // Hide the mod's HUD widgets whenever one of our custom menus is open,
        // so screenshots of them are clean. Off by default - players opt in.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Hide Widgets On Custom Menus"),
                        config.hideWidgetsOnScreens)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Hide Blockgame+ HUD widgets (party, balance, booty,"),
                        class_2561.method_43470("pickups, etc.) while a Blockgame+ menu is open, so"),
                        class_2561.method_43470("you can take clean screenshots. Vanilla menus unaffected."))
                .setSaveConsumer(v -> config.hideWidgetsOnScreens = v)
                .build());

        // ── Death ────
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.deathAutoRespawn"),
                        config.deathAutoRespawn)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.deathAutoRespawn.@Tooltip"))
                .setSaveConsumer(v -> config.deathAutoRespawn = v)
                .build());

        // Requested with the title "Map", the same title mapTab asks for further down. The
        // death-waypoint toggle is added through this deathTab variable.
        ConfigCategory deathTab = builder.getOrCreateCategory(class_2561.method_43470("Map"));
        // Death waypoint flag, on by default. Its label and tooltip come from translation keys.
        deathTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.deathWaypointEnabled"),
                        config.deathWaypointEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.deathWaypointEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.deathWaypointEnabled = v)
                .build());

        // ── Item Tracker (HUD counter for chosen inventory items) ────────────
        ConfigCategory itemTrackerTab = builder.getOrCreateCategory(class_2561.method_43470("Item Tracker"));
        // Item tracker category. It holds a description line, then the enable toggle (default off)
        // and the zero-count toggle (default on).
        itemTrackerTab.addEntry(e.startTextDescription(class_2561.method_43470(
                "\u00a77A HUD counter for items you choose. Hold an item and run \u00a7f/bgplus track"
                        + "\u00a77 (or bind the \u00a7fTrack Held Item\u00a77 keybind) to add/remove it. Drag + "
                        + "scroll-to-scale it in the HUD layout editor.")).build());
        // Widget enable flag, off by default.
        itemTrackerTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Item Tracker Widget"), config.itemTrackerEnabled)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Show a HUD counter for chosen inventory items."))
                .setSaveConsumer(v -> config.itemTrackerEnabled = v).build());
        // Zero-count flag, on by default, so tracked items stay listed at zero unless this is
        // switched off.
        itemTrackerTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show zero counts"), config.itemTrackerShowZero)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Keep tracked items on the widget even when you have none."))
                .setSaveConsumer(v -> config.itemTrackerShowZero = v).build());

        // Hide the vanilla status-effect icons (top-right of the HUD).
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Hide vanilla effect icons"),
                        config.hideEffectIcons)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Hide the vanilla status-effect icons in the top-right of the HUD."))
                .setSaveConsumer(v -> config.hideEffectIcons = v)
                .build());

        // Hide vanilla's "Chat messages can't be verified" toast - Blockgame is
        // an unsecured-chat server. Default on.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Hide 'chat not verified' toast"),
                        config.hideUnsecureChatToast)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Hide the vanilla \"Chat messages can't be verified\" toast that"),
                        class_2561.method_43470("pops on every join (Blockgame is an unsecured-chat server)."))
                .setSaveConsumer(v -> config.hideUnsecureChatToast = v)
                .build());

        // Show damaged-item durability as a number instead of the bar on a
        // slot. Off by default.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show durability as a number"),
                        config.durabilityNumberEnabled)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Show a damaged item's durability as a number on its slot, replacing"),
                        class_2561.method_43470("the durability bar. Only shows once an item is damaged."))
                .setSaveConsumer(v -> config.durabilityNumberEnabled = v)
                .build());
        // Position option for the durability number. This and the percentage option below both
        // default off and are stored apart from durabilityNumberEnabled, which also defaults off.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Durability number at top of slot"),
                        config.durabilityNumberAbove)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Draw the durability number at the top of the item slot instead of over the bar."))
                .setSaveConsumer(v -> config.durabilityNumberAbove = v)
                .build());
        // Switches between percentage and points. The tooltip's example is 73% remaining.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Durability as a percentage"),
                        config.durabilityNumberPercent)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Show durability as a remaining percentage (e.g. 73%) instead of points left."))
                .setSaveConsumer(v -> config.durabilityNumberPercent = v)
                .build());

        // ── Pickup Widget (HUD list of recently picked-up items, fading out) ─
        ConfigCategory pickupTab = builder.getOrCreateCategory(class_2561.method_43470("Pickup Widget"));
        // Pickup widget category. It holds a description, the enable toggle (off by default), the
        // display time and the growth direction.
        pickupTab.addEntry(e.startTextDescription(class_2561.method_43470(
                "\u00a77A fading on-screen list of items you just pick up (like the coin widget,"
                        + " for any item). Drag + scroll-to-scale it in the HUD layout editor.")).build());
        // Enable flag, off by default.
        pickupTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Pickup widget"), config.pickupWidgetEnabled)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Show a fading list of items you just picked up."))
                .setSaveConsumer(v -> config.pickupWidgetEnabled = v).build());
        // Display time slider 1000..15000 ms, default 4000. That is 1 to 15 seconds, with 4
        // seconds as the default.
        pickupTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Show time (ms)"), config.pickupWidgetDurationMs, 1000, 15000)
                .setDefaultValue(4000)
                .setTooltip(class_2561.method_43470("How long each picked-up item stays before fading out."))
                .setSaveConsumer(v -> config.pickupWidgetDurationMs = v).build());
        // Growth direction flag, off by default.
        pickupTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Grow upward"), config.pickupWidgetReverse)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Stack new pickups upward (newest at the bottom) instead of downward."))
                .setSaveConsumer(v -> config.pickupWidgetReverse = v).build());

        // ── Chat tweaks ───────────────────────────────────────────────────────
        ConfigCategory chatTab = builder.getOrCreateCategory(class_2561.method_43470("Chat"));
        // Description only; it stores nothing.
        chatTab.addEntry(e.startTextDescription(class_2561.method_43470(
                "\u00a77Chat tweaks. More to come here (custom image emotes, mod-side chat)."))
                .build());
        // Chat emote shortcut flag, on by default.
        chatTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Chat emotes"), config.chatEmotesEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Expand :emote: shortcuts (e.g. :shrug:) in chat you send."),
                        class_2561.method_43470("Run /bgplus emotes to see the list."))
                .setSaveConsumer(v -> config.chatEmotesEnabled = v).build());

        // ── Network / privacy ──────────────────────────────────────────────
        // The single switch that severs the mod's network access.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("\u00a7bOffline Mode (no internet)"), config.offlineMode)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("When ON, Blockgame+ makes NO network connections at all -"),
                        class_2561.method_43470("overrides every other toggle and the community token."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Disables: map upload/download, guide content fetch,"),
                        class_2561.method_43470("community uploads & leaderboards, and the party relay."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("\u00a77Everything local (HUD, trackers, local map) still works."))
                .setSaveConsumer(v -> config.offlineMode = v)
                .build());

        // Guide fetch flag, on by default. Offline Mode above is a separate field, so this can
        // stay saved as on while offline mode is set; the offline tooltip says offline mode
        // overrides it.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Fetch guide content from server"), config.helpServerEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Downloads the in-game guide's pages + media from"),
                        class_2561.method_43470("the team server on join. Off = bundled pages only."))
                .setSaveConsumer(v -> config.helpServerEnabled = v).build());
        // Notification and update-check flag, on by default. Like the guide toggle, it is stored
        // separately from offlineMode.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("What's New feed + update check"), config.notificationsEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Fetch changelogs/announcements from the team server"),
                        class_2561.method_43470("on join and show the update-available banner."),
                        class_2561.method_43470("Off = bundled changelog only, no version check."))
                .setSaveConsumer(v -> config.notificationsEnabled = v).build());

        // ── Talents (stat-profile manager) ────────────────────────────────────────
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Talent Profiles"), config.talentProfilesEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Replaces the server's Talents screen with a build"),
                        class_2561.method_43470("manager: save unlimited stat profiles and switch"),
                        class_2561.method_43470("between them with one click (auto reset + reallocate)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("A yellow ! marks profiles that spend fewer points"),
                        class_2561.method_43470("than you currently have (e.g. after leveling up)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("OFF = the vanilla Talents chest screen opens instead."))
                .setSaveConsumer(v -> config.talentProfilesEnabled = v).build());

        // Build widget flag, on by default. It is independent of talentProfilesEnabled above.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Current Build Widget"), config.talentWidgetEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Small HUD label showing which talent build you're"),
                        class_2561.method_43470("running (\"Build: Speed\"). A yellow * means you've"),
                        class_2561.method_43470("changed stats since applying it."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Hidden until a build is known. Move/resize it in the"),
                        class_2561.method_43470("HUD Layout Editor."))
                .setSaveConsumer(v -> config.talentWidgetEnabled = v).build());

        // ── Time & Weather widget ────────────────────────────────────────────────
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Time & Weather Widget"), config.timeWidgetEnabled)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("A small HUD readout of the in-world time of day"),
                        class_2561.method_43470("(a clock) and the current weather (Clear / Rain / Storm)."),
                        class_2561.method_43470("Move it in the HUD Layout Editor."))
                .setSaveConsumer(v -> config.timeWidgetEnabled = v).build());
        // Float field 0.5..3.0, default 1.0. The consumer stores the float as given, so the range
        // comes only from the field bounds.
        generalTab.addEntry(e.startFloatField(
                        class_2561.method_43470("Time Widget Scale"), config.timeWidgetScale)
                .setDefaultValue(1.0f).setMin(0.5f).setMax(3.0f)
                .setTooltip(class_2561.method_43470("Scale of the time/weather readout (0.5-3.0). Or scroll over it in the layout editor."))
                .setSaveConsumer(v -> config.timeWidgetScale = v).build());
        // Clock format flag, on by default, meaning 24-hour time.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Time Widget: 24-Hour Clock"), config.timeWidget24Hour)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show the clock in 24-hour time (off = 12-hour AM/PM)."))
                .setSaveConsumer(v -> config.timeWidget24Hour = v).build());
        // Weather-in-widget flag, on by default.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Time Widget: Show Weather"), config.timeWidgetShowWeather)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Include the current weather (Clear / Rain / Storm) next to the clock."))
                .setSaveConsumer(v -> config.timeWidgetShowWeather = v).build());

        // ── Item stat tooltips ─────────────────────────────────────────────
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Item Stat Tooltips"), config.itemTooltipsEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Blockgame items hide their TRUE stat rolls in the item"),
                        class_2561.method_43470("data - the lore only shows rounded values."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Hold \u00a7fCtrl\u00a77 on an item: exact stats + a colored [%]"),
                        class_2561.method_43470("showing how good each roll is (red = floor, purple = perfect,"),
                        class_2561.method_43470("dark aqua = beats the known max)."),
                        class_2561.method_43470("Hold \u00a7fCtrl+Shift\u00a77: the known [min - max] ranges."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Ranges are learned from every item you see - they start"),
                        class_2561.method_43470("empty and sharpen as you play (community pooling later)."))
                .setSaveConsumer(v -> config.itemTooltipsEnabled = v).build());

        // Hint line flag, on by default.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Tooltip Hint Line"), config.itemTooltipsHint)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show \"[Left Ctrl] for more info\" on items that have"),
                        class_2561.method_43470("hidden stats. Turn off once the keybind is muscle memory."))
                .setSaveConsumer(v -> config.itemTooltipsHint = v).build());

        // Weighted roll flag, on by default. The three tier sliders that follow hold the weights.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Weighted Roll %"), config.tooltipWeightedRoll)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Weight the overall \u25c6 Roll % by how central each stat is to"),
                        class_2561.method_43470("the item - a profession-EXP roll counts a lot on gathering gear"),
                        class_2561.method_43470("but barely counts on a weapon. Off = every stat counts equally."))
                .setSaveConsumer(v -> config.tooltipWeightedRoll = v).build());

        // Primary weight, 0..10, default 3. With the defaults the tiers rank 3:2:1 for primary,
        // secondary and incidental.
        generalTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("  Roll weight: primary stats"), config.tooltipTierWeightPrimary,
                        0, 10).setDefaultValue(3)
                .setTooltip(class_2561.method_43470("How much an item's main (on-theme) stats count toward Roll %."))
                .setSaveConsumer(v -> config.tooltipTierWeightPrimary = v).build());
        // Secondary weight, 0..10, default 2.
        generalTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("  Roll weight: secondary stats"), config.tooltipTierWeightSecondary,
                        0, 10).setDefaultValue(2)
                .setTooltip(class_2561.method_43470("How much an item's helpful secondary stats count."))
                .setSaveConsumer(v -> config.tooltipTierWeightSecondary = v).build());
        // Incidental weight, 0..10, default 1. Its tooltip says 0 removes these stats from the
        // Roll % entirely.
        generalTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("  Roll weight: incidental stats"), config.tooltipTierWeightIncidental,
                        0, 10).setDefaultValue(1)
                .setTooltip(class_2561.method_43470("How much off-theme stats count (e.g. profession EXP on a sword)."),
                        class_2561.method_43470("Set to 0 to ignore them in the Roll % entirely."))
                .setSaveConsumer(v -> config.tooltipTierWeightIncidental = v).build());

        // Ctrl latch flag, off by default, so by default the panel shows only while the key is
        // held.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Toggle stats with Ctrl tap"), config.itemTooltipsToggleCtrl)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Tap Ctrl to latch the stat panel on/off (in any inventory),"),
                        class_2561.method_43470("instead of having to hold Ctrl."))
                .setSaveConsumer(v -> config.itemTooltipsToggleCtrl = v).build());
        // Panel key, default CONTROL. Labels come from tooltipKeyLabel, where NONE reads "None
        // (always on)".
        generalTab.addEntry(e.startEnumSelector(
                        class_2561.method_43470("Stat panel key"), ModConfig.TooltipKey.class, config.tooltipPanelKey)
                .setDefaultValue(ModConfig.TooltipKey.CONTROL)
                .setTooltip(class_2561.method_43470("Which key reveals the item stat panel."),
                        class_2561.method_43470("Switch off Ctrl if Ctrl+Shift changes your Windows"),
                        class_2561.method_43470("keyboard layout. NONE = always show the panel."))
                .setEnumNameProvider(v -> class_2561.method_43470(tooltipKeyLabel((ModConfig.TooltipKey) v)))
                .setSaveConsumer(v -> config.tooltipPanelKey = v).build());
        // Range key, default SHIFT. It uses the same enum and labels as the panel key, and nothing
        // here stops both being set to the same key.
        generalTab.addEntry(e.startEnumSelector(
                        class_2561.method_43470("Stat ranges key"), ModConfig.TooltipKey.class, config.tooltipRangeKey)
                .setDefaultValue(ModConfig.TooltipKey.SHIFT)
                .setTooltip(class_2561.method_43470("Which extra key shows the [min - max] ranges in the panel."),
                        class_2561.method_43470("Set to NONE to always show ranges, so the panel is one"),
                        class_2561.method_43470("key and never a two-key combo."))
                .setEnumNameProvider(v -> class_2561.method_43470(tooltipKeyLabel((ModConfig.TooltipKey) v)))
                .setSaveConsumer(v -> config.tooltipRangeKey = v).build());

        // Range-sharing flag, on by default. Its tooltip says it needs a community connection, but
        // this entry does not check one.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Tooltip Range Sharing"), config.tooltipCommunitySync)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Pool item stat ranges with the community: your"),
                        class_2561.method_43470("observed rolls upload, and you get everyone's merged"),
                        class_2561.method_43470("min/max database on join - the [%] tooltips sharpen"),
                        class_2561.method_43470("for the whole team as anyone plays."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Requires being connected to the community."))
                .setSaveConsumer(v -> config.tooltipCommunitySync = v).build());

        // Compare flag, on by default.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Gear Compare (hold Alt)"), config.tooltipCompareEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Hold \u00a7fAlt\u00a77 over any item to compare it against what"),
                        class_2561.method_43470("you'd replace - the equipped piece in the same slot"),
                        class_2561.method_43470("(weapons compare vs your main hand)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Per-stat deltas: \u00a7agreen \u25b2\u00a77 = the hovered item wins,"),
                        class_2561.method_43470("\u00a7cred \u25bc\u00a77 = it loses. Cooldowns count lower as better."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("To compare two arbitrary items: hover the first and"),
                        class_2561.method_43470("press the \u00a7fPin Item for Compare\u00a77 key (default B),"),
                        class_2561.method_43470("then Alt-hover the second."))
                .setSaveConsumer(v -> config.tooltipCompareEnabled = v).build());

        // Tutorial flag, on by default.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Tutorial Guidance"), config.tutorialEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Layer friendly guidance over Blockgame's new-player"),
                        class_2561.method_43470("quest: a \u00a76Guide\u00a77 dialogue box explains each step and"),
                        class_2561.method_43470("waypoints point you to tricky spots (like the Forge)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Turns on automatically for new players and retires itself"),
                        class_2561.method_43470("when you finish the tutorial. Replay any time with"),
                        class_2561.method_43470("\u00a7f/bgplus tutorial start\u00a77."))
                .setSaveConsumer(v -> config.tutorialEnabled = v).build());

        // GUI scale slider 0..4, default 0. The text getter replaces the number with a label, so 2
        // shows "Normal (2)" and 0 shows "Off".
        generalTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Force GUI Scale"), config.forceGuiScale, 0, 4)
                .setDefaultValue(0)
                .setTooltip(
                        class_2561.method_43470("Restores your preferred GUI scale every"),
                        class_2561.method_43470("time you join a world or server."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("0 = Off  (don't touch it)"),
                        class_2561.method_43470("1 = Small"),
                        class_2561.method_43470("2 = Normal"),
                        class_2561.method_43470("3 = Large"),
                        class_2561.method_43470("4 = Very Large"))
                .setTextGetter(v -> class_2561.method_43470(switch (v) {
                    case 0  -> "Off";
                    case 1  -> "Small (1)";
                    case 2  -> "Normal (2)";
                    case 3  -> "Large (3)";
                    case 4  -> "Very Large (4)";
                    // Any value outside 0..4 falls back to the bare number. The slider bounds keep
                    // such values from normally reaching this branch.
                    default -> String.valueOf(v);
                }))
                .setSaveConsumer(v -> config.forceGuiScale = v)
                .build());

        // Team map: sample real block textures (prettier, texture-accurate) vs
        // flat vanilla colors. Defaults ON so a shared map renders consistently
        // across the team.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Team Map: texture colors"),
                        config.mapTextureColors)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("ON (recommended) = sample real block textures for a"),
                        class_2561.method_43470("prettier, texture-accurate map. Kept on by default so the"),
                        class_2561.method_43470("shared community map renders consistently for everyone."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("OFF = flat vanilla map colors. After changing, run"),
                        class_2561.method_43470("/bgplus map reset and re-explore."))
                .setSaveConsumer(v -> config.mapTextureColors = v)
                .build());

        // Capture interval slider 100..2000 ms, default 500. That means at most ten scans a second
        // at the lower bound and one every two seconds at the upper.
        generalTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Map capture interval (ms)"),
                        config.mapCaptureIntervalMs, 100, 2000)
                .setDefaultValue(500)
                .setTooltip(
                        class_2561.method_43470("How often the map scans the chunks around you to draw"),
                        class_2561.method_43470("tiles. Lower = the map keeps up with you faster (more CPU);"),
                        class_2561.method_43470("higher = lighter. Default 500ms."))
                .setSaveConsumer(v -> config.mapCaptureIntervalMs = v)
                .build());

        // Percent slider 50..200, default 100. The text getter appends "%", so 150 is shown as
        // "150%".
        generalTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Stats Screen Scale"),
                        config.statsScreenScalePercent, 50, 200)
                .setDefaultValue(100)
                .setTooltip(
                        class_2561.method_43470("Size of the Stats screen (Loot / XP /"),
                        class_2561.method_43470("Fishing / Supply / Community)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("100% = default. Higher = bigger text"),
                        class_2561.method_43470("and panel; lower = smaller."))
                .setTextGetter(v -> class_2561.method_43470(v + "%"))
                .setSaveConsumer(v -> config.statsScreenScalePercent = v)
                .build());

        // Action toggle - re-applies the Blur+ exclusion and reports the status in chat.
        generalTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Fix Blur+ (un-blur HUD editor)"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("If you use the Blur+ mod, this adds the Blockgame+"),
                        class_2561.method_43470("HUD Layout editor to its exclusion list so the live"),
                        class_2561.method_43470("HUD stays crisp while you place widgets."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("This runs automatically on startup and world join -"),
                        class_2561.method_43470("use this only if the editor is still blurred."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("HOW TO USE: toggle ON, click Save. A status"),
                        class_2561.method_43470("message appears in chat. Restart if still blurred."))
                .setSaveConsumer(v -> {
                    // Built with a literal false, so it opens off each time. A save with the
                    // toggle off returns here, and only a save with it on calls
                    // BlurCompat.reapply().
                    if (!v) return;
                    // reapply() returns the status text that is shown below.
                    String status = BlurCompat.reapply();
                    // Same null check on field_1724 as notifyChat; the status is dropped when it
                    // is null.
                    class_310 mc = class_310.method_1551();
                    if (mc.field_1724 != null)
                        mc.field_1724.method_7353(class_2561.method_43470(status), false);
                })
                .build());

        // Action toggle - export config to bgplus/config-exports/
        generalTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Export Config"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Save a copy of all Blockgame+ settings to"),
                        class_2561.method_43470("bgplus/config-exports/ so you can back them up"),
                        class_2561.method_43470("or share your setup with friends."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON + Save. Filename appears in chat."))
                .setSaveConsumer(v -> { if (v) pendingConfigExport = true; })
                .build());

        // Action toggle - import config from bgplus/config-exports/
        generalTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Import Newest Config"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Load the most recent file from"),
                        class_2561.method_43470("bgplus/config-exports/ and apply it."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Drop a shared export into that folder first."),
                        class_2561.method_43470("Toggle ON + Save. A few settings (HUD layout,"),
                        class_2561.method_43470("server filter) may need a rejoin/restart."))
                .setSaveConsumer(v -> { if (v) pendingConfigImport = true; })
                .build());

        // ── Tab Hydration ─────────────────────────────────────────────────────

        ConfigCategory alertTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.hunger_alert"));

        // Hydration alert enable flag, on by default. This category's labels and tooltips all come
        // from translation keys.
        alertTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.hungerAlertEnabled"),
                        config.hungerAlertEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.hungerAlertEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.hungerAlertEnabled = v)
                .build());

        // Threshold slider 0..20, default 10.
        alertTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.thirstThreshold"),
                        config.thirstThreshold, 0, 20)
                .setDefaultValue(10)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.thirstThreshold.@Tooltip"))
                .setSaveConsumer(v -> config.thirstThreshold = v)
                .build());

        // Check interval slider 5..120 seconds, default 30.
        alertTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.checkIntervalSeconds"),
                        config.checkIntervalSeconds, 5, 120)
                .setDefaultValue(30)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.checkIntervalSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.checkIntervalSeconds = v)
                .build());

        // Enum names come from translation keys built from a prefix plus v.name(), so REPEAT reads
        // "text.autoconfig.bgplus.option.alertMode.REPEAT". Renaming a constant therefore needs a
        // matching key.
        alertTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.alertMode"),
                        ModConfig.AlertMode.class, config.alertMode)
                .setDefaultValue(ModConfig.AlertMode.REPEAT)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.alertMode.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.alertMode." + v.name()))
                .setSaveConsumer(v -> config.alertMode = v)
                .build());

        // Same key pattern under the soundSource prefix. The loot, fishing, party and self
        // low-health source selectors reuse this prefix; the structure selector shows raw names
        // instead.
        alertTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.soundSource"),
                        ModConfig.SoundSource.class, config.soundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.soundSource.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.soundSource." + v.name()))
                .setSaveConsumer(v -> config.soundSource = v)
                .build());

        // Dropdown in suggestion mode over VANILLA_SOUNDS. The top cell holds
        // config.vanillaSoundId, and suggestion mode lets the field keep an id typed outside the
        // list. Default is the bell entry.
        alertTab.addEntry(e.startDropdownMenu(
                        class_2561.method_43471("text.autoconfig.bgplus.option.vanillaSoundId"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.vanillaSoundId, s -> s))
                .setSelections(VANILLA_SOUNDS)
                .setDefaultValue("minecraft:block.note_block.bell")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.vanillaSoundId.@Tooltip"))
                .setSaveConsumer(v -> config.vanillaSoundId = v)
                .setSuggestionMode(true)
                .build());

        // Custom file name, default "alert.ogg". Whether it or the vanilla id is used depends on
        // the SoundSource choice above.
        alertTab.addEntry(e.startStrField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.customSoundFile"),
                        config.customSoundFile)
                .setDefaultValue("alert.ogg")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.customSoundFile.@Tooltip"))
                .setSaveConsumer(v -> config.customSoundFile = v)
                .build());

        // Volume slider 0..100, default 75.
        alertTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.volume"),
                        config.volume, 0, 100)
                .setDefaultValue(75)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.volume.@Tooltip"))
                .setSaveConsumer(v -> config.volume = v)
                .build());

        // Test toggle, built with a literal false. Saving it on plays the sound once; saving it
        // off does nothing.
        alertTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("\u25b6 Test Alert Sound"), false)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Toggle ON + Save to play the hydration-alert sound once."))
                .setSaveConsumer(v -> {
                    // Passes the config's source, vanilla id, custom file and volume along with
                    // the string "hunger-pings". The fields are read from config at the moment
                    // this consumer runs.
                    if (v) AlertSound.test(config.soundSource, config.vanillaSoundId,
                            "hunger-pings", config.customSoundFile, config.volume);
                })
                .build());

        // Regex stored as typed, with no compile check here. In the default pattern, group 1
        // captures the digits before the slash.
        alertTab.addEntry(e.startStrField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.hydrationRegex"),
                        config.hydrationRegex)
                .setDefaultValue("\ud83e\uddea (\\d+)/\\d+")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.hydrationRegex.@Tooltip"))
                .setSaveConsumer(v -> config.hydrationRegex = v)
                .build());

        // ── Structures — auto-detect surface structures from a block pattern ──
        ConfigCategory structTab = builder.getOrCreateCategory(class_2561.method_43470("Structures"));
        // Description only; the toggles and sliders below hold the stored settings.
        structTab.addEntry(e.startTextDescription(class_2561.method_43470(
                "\u00a77Auto-detects surface structures from their block pattern and marks them. "
                        + "Templates are bundled with the mod. The settings below control detection + "
                        + "how a find is announced.")).build());
        // Scanner flag, on by default.
        structTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Structure scanner"), config.structureScanEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Scan loaded chunks for known structures and waypoint them."))
                .setSaveConsumer(v -> config.structureScanEnabled = v).build());
        // Portal detection flag, on by default.
        structTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Detect ruined portals (netherrack)"), config.structurePortalDetect)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Also detect Ruined Portals by their netherrack patches (resource world only)."))
                .setSaveConsumer(v -> config.structurePortalDetect = v).build());
        // Confidence slider 30..100 percent, default 75. Its tooltip says higher is stricter.
        structTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Match confidence (%)"), config.structureScanThreshold, 30, 100)
                .setDefaultValue(75)
                .setTooltip(class_2561.method_43470("Higher = stricter matches (fewer false positives, may miss damaged structures)."))
                .setSaveConsumer(v -> config.structureScanThreshold = v).build());
        // Near-hide distance 0..128 blocks, default 0. The tooltip gives 0 as "never hide on
        // approach".
        structTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Hide on approach (blocks)"), config.structureMapHideNear, 0, 128)
                .setDefaultValue(0)
                .setTooltip(
                        class_2561.method_43470("Hide a structure marker on the map/minimap once you're this close"),
                        class_2561.method_43470("(it clears like a route waypoint). 0 = never hide on approach."))
                .setSaveConsumer(v -> config.structureMapHideNear = v).build());
        // Far limit 0..2000 blocks, default 0. The tooltip gives 0 as no limit and says routing
        // and the export ignore this value.
        structTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Hide beyond (blocks)"), config.structureMapHideFar, 0, 2000)
                .setDefaultValue(0)
                .setTooltip(
                        class_2561.method_43470("Hide structure markers farther than this from you (declutters"),
                        class_2561.method_43470("distant ones). 0 = no far limit. Routing + Xaero export are unaffected."))
                .setSaveConsumer(v -> config.structureMapHideFar = v).build());
        // Find-sound flag, on by default.
        structTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Play sound on find"), config.structureCueSound)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Play a sound when the scanner identifies a new structure."))
                .setSaveConsumer(v -> config.structureCueSound = v).build());
        // Unlike the other SoundSource selectors, this name provider shows v.name() directly
        // instead of a translation key, so the labels read VANILLA and CUSTOM.
        structTab.addEntry(e.startEnumSelector(
                        class_2561.method_43470("Sound source"), ModConfig.SoundSource.class,
                        config.structureCueSoundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setEnumNameProvider(v -> class_2561.method_43470(v.name()))
                .setTooltip(class_2561.method_43470("Find-sound source: a built-in Minecraft sound or a custom file."))
                .setSaveConsumer(v -> config.structureCueSoundSource = v).build());
        // Suggestion-mode dropdown over VANILLA_SOUNDS, default bell.
        structTab.addEntry(e.startDropdownMenu(
                        class_2561.method_43470("Vanilla sound"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.structureCueVanillaSound, s -> s))
                .setSelections(VANILLA_SOUNDS)
                .setDefaultValue("minecraft:block.note_block.bell")
                .setTooltip(class_2561.method_43470("Sound event id (used when source = Vanilla)."))
                .setSaveConsumer(v -> config.structureCueVanillaSound = v)
                .setSuggestionMode(true).build());
        // Custom file name, default "found.ogg"; the label names the folder it is read from.
        structTab.addEntry(e.startStrField(
                        class_2561.method_43470("Custom sound file (bgplus/sounds/structure-sounds/)"),
                        config.structureCueSoundFile)
                .setDefaultValue("found.ogg")
                .setTooltip(class_2561.method_43470("File in the 'structure-sounds' folder (used when source = Custom)."))
                .setSaveConsumer(v -> config.structureCueSoundFile = v).build());
        // Volume slider 0..100, default 80.
        structTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Sound volume"), config.structureCueVolume, 0, 100)
                .setDefaultValue(80)
                .setTooltip(class_2561.method_43470("Find-sound volume (0-100)."))
                .setSaveConsumer(v -> config.structureCueVolume = v).build());
        // Test toggle, built with a literal false.
        structTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("▶ Test find sound"), false)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Toggle ON + Save to play the find sound once."))
                .setSaveConsumer(v -> {
                    // Calls StructurePrintFeature.testCueSound() with no arguments, unlike the
                    // AlertSound.test calls elsewhere, which pass config values in explicitly.
                    if (v) StructurePrintFeature.testCueSound();
                })
                .build());
        // Beacon flag, on by default.
        structTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("In-world beacon on find"), config.structureCueBeacon)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Drops a ping pointing at the structure, like a party ping."))
                .setSaveConsumer(v -> config.structureCueBeacon = v).build());
        // Beacon duration slider 5..300 seconds, default 30.
        structTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Beacon duration (seconds)"), config.structureCueBeaconSeconds, 5, 300)
                .setDefaultValue(30)
                .setTooltip(class_2561.method_43470("How long the in-world beacon column marks a find before fading."))
                .setSaveConsumer(v -> config.structureCueBeaconSeconds = v).build());
        // Toast flag, on by default.
        structTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("\"Structure found\" toast"), config.structureCueToast)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show a small \"structure found\" toast by the booty widget on a find."))
                .setSaveConsumer(v -> config.structureCueToast = v).build());

        // ── Map (in-game web map settings; the Open Map keybind lives
        //    in Options → Controls → Blockgame+) ──────────────────────────────
        ConfigCategory mapTab = builder.getOrCreateCategory(class_2561.method_43470("Map"));
        // Description only; it tells the user how to open and use the map.
        mapTab.addEntry(e.startTextDescription(class_2561.method_43470(
                "\u00a77Open with the \u00a7fOpen Map\u00a77 keybind (Options \u2192 Controls \u2192 Blockgame+). "
                        + "Drag to pan, scroll to zoom, click legend rows to toggle categories.")).build());
        // Capture flag, on by default. Its tooltip says it also feeds the team map.
        mapTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Render my explored area"), config.mapCaptureEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Render the chunks you load into local map tiles (also feeds the team map)."))
                .setSaveConsumer(v -> config.mapCaptureEnabled = v).build());
        // Upload flag, on by default. Its tooltip says a community token is needed, which this
        // entry does not check.
        mapTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Upload to the team map"), config.mapUploadEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Share your rendered tiles to the shared web map (needs a community token)."))
                .setSaveConsumer(v -> config.mapUploadEnabled = v).build());
        // Web-tile fill flag, on by default.
        mapTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Use team map for unexplored areas"), config.mapWebTilesEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Fill the in-game map from the shared web map where you have no local tiles."))
                .setSaveConsumer(v -> config.mapWebTilesEnabled = v).build());
        // Server address field, stored exactly as typed. Unlike the community endpoint field it is
        // not trimmed.
        mapTab.addEntry(e.startStrField(class_2561.method_43470("Map server URL"), config.mapServerUrl)
                .setDefaultValue("https://api.teamserver.example")
                .setTooltip(class_2561.method_43470("Team map server (baked in - leave as-is unless self-hosting)."))
                .setSaveConsumer(v -> config.mapServerUrl = v).build());
        // Waypoint drawing flag, on by default.
        mapTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show waypoints on map"), config.mapShowWaypoints)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Draw waypoint dots (structures / booty / supply / custom) on the in-game map and minimap."))
                .setSaveConsumer(v -> config.mapShowWaypoints = v).build());
        // Hide-visited flag, off by default.
        mapTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Hide visited waypoints"), config.mapHideVisited)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Hide structures you've explored, booty you've opened, and supply you've collected."))
                .setSaveConsumer(v -> config.mapHideVisited = v).build());
        // Marker scale 0.5..3.0, default 1.0.
        mapTab.addEntry(e.startFloatField(class_2561.method_43470("Marker size"), config.mapMarkerScale)
                .setDefaultValue(1.0f).setMin(0.5f).setMax(3.0f)
                .setTooltip(
                        class_2561.method_43470("Marker dot size on the map and minimap (1.0 = default)."),
                        class_2561.method_43470("Tip: right-click a legend row on the map to recolor a category."))
                .setSaveConsumer(v -> config.mapMarkerScale = v).build());
        // The picker is given the stored colour with its top byte masked off. On save the top byte
        // is forced to 0xFF, so a stored 0x80FF3030 is shown as 0xFF3030 and saved back as
        // 0xFFFF3030.
        mapTab.addEntry(e.startColorField(class_2561.method_43470("Player arrow color"), config.mapPlayerArrowColor & 0xFFFFFF)
                .setDefaultValue(0xFF3030)
                .setTooltip(class_2561.method_43470("Colour of the 'you are here' arrow on the map + minimap."))
                .setSaveConsumer(v -> config.mapPlayerArrowColor = (0xFF000000) | (v & 0xFFFFFF)).build());
        // Arrow scale 0.5..3.0, default 1.0.
        mapTab.addEntry(e.startFloatField(class_2561.method_43470("Player arrow size"), config.mapPlayerArrowScale)
                .setDefaultValue(1.0f).setMin(0.5f).setMax(3.0f)
                .setTooltip(class_2561.method_43470("Size of the 'you are here' arrow on the map + minimap (1.0 = default)."))
                .setSaveConsumer(v -> config.mapPlayerArrowScale = v).build());
        // Chunk grid flag, off by default.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Chunk grid"), config.mapChunkGrid)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Draw a faint 16x16 chunk grid over the map and minimap."),
                        class_2561.method_43470("Auto-hides when you zoom too far out."))
                .setSaveConsumer(v -> config.mapChunkGrid = v).build());
        // Custom icon flag, on by default. The tooltip names a reload command to run after adding
        // files.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Custom marker icons"), config.mapMarkerIcons)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Use PNG icons from the bgplus/marker-icons/ folder, named"),
                        class_2561.method_43470("per category (e.g. Tower.png), in place of the coloured dots."),
                        class_2561.method_43470("Run /bgplus map reloadicons after adding files."))
                .setSaveConsumer(v -> config.mapMarkerIcons = v).build());
        // See-through flag, on by default. Its tooltip says tiles captured earlier change only
        // after the area is walked again.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("See-through water + glass"), config.mapSeeThroughWater)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Show underwater (and under-glass) structures on the map."),
                        class_2561.method_43470("Water keeps a depth-based blue tint. Re-walk an area to"),
                        class_2561.method_43470("update tiles you've already captured."))
                .setSaveConsumer(v -> config.mapSeeThroughWater = v).build());
        // Route flag, off by default.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Show exploration route"), config.mapShowRoute)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Plans an efficient visiting order through your unvisited"),
                        class_2561.method_43470("waypoints, drawn on the map AND the minimap - with a"),
                        class_2561.method_43470("\"next stop\" readout under the minimap."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("The [Focus] link on the map picks a category (e.g. Supply"),
                        class_2561.method_43470("Drops) to head for, only grabbing waypoints near the path."),
                        class_2561.method_43470("Custom waypoints are never routed through."))
                .setSaveConsumer(v -> config.mapShowRoute = v).build());
        // Locked route order flag, on by default. Off selects the always-nearest behaviour
        // described in the tooltip.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Lock route order"), config.routeStableOrder)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Plan the route once and follow the stops in order, instead"),
                        class_2561.method_43470("of constantly re-targeting whatever's nearest as you move."),
                        class_2561.method_43470("Reached stops drop off; new waypoints re-plan the path."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Off = the old behavior (always head to the nearest stop)."))
                .setSaveConsumer(v -> config.routeStableOrder = v).build());
        // Text heading that groups the minimap entries below; it stores nothing.
        mapTab.addEntry(e.startTextDescription(class_2561.method_43470("\u00a77── Minimap ──")).build());
        // Minimap flag, on by default.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Live minimap"), config.minimapEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("A small live map in the corner of the HUD."))
                .setSaveConsumer(v -> config.minimapEnabled = v).build());
        // Minimap size slider 60..260 pixels, default 120.
        mapTab.addEntry(e.startIntSlider(class_2561.method_43470("Minimap size (px)"), config.minimapSize, 60, 260)
                .setDefaultValue(120)
                .setTooltip(class_2561.method_43470("Edge length of the square minimap box, in pixels."))
                .setSaveConsumer(v -> config.minimapSize = v).build());
        // Zoom float 0.5..8.0 pixels per block, default 2.0.
        mapTab.addEntry(e.startFloatField(class_2561.method_43470("Minimap zoom (px/block)"), config.minimapScale)
                .setDefaultValue(2.0f).setMin(0.5f).setMax(8.0f)
                .setTooltip(class_2561.method_43470("Minimap zoom - pixels per block. Higher = more zoomed in;"),
                        class_2561.method_43470("0.5 = farthest out (sees twice as far as 1)."))
                .setSaveConsumer(v -> config.minimapScale = v).build());
        // Horizontal position as a percent across, 0..100, default 98.
        mapTab.addEntry(e.startIntSlider(class_2561.method_43470("Minimap X (% across)"), config.minimapPosX, 0, 100)
                .setDefaultValue(98)
                .setTooltip(class_2561.method_43470("Horizontal position (0 = left edge, 100 = right edge). Or drag it in the HUD layout editor."))
                .setSaveConsumer(v -> config.minimapPosX = v).build());
        // Vertical position as a percent down, 0..100, default 2. Together with X, the default
        // sits near the top-right corner.
        mapTab.addEntry(e.startIntSlider(class_2561.method_43470("Minimap Y (% down)"), config.minimapPosY, 0, 100)
                .setDefaultValue(2)
                .setTooltip(class_2561.method_43470("Vertical position (0 = top edge, 100 = bottom edge). Or drag it in the HUD layout editor."))
                .setSaveConsumer(v -> config.minimapPosY = v).build());
        // Coordinates line flag, on by default.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Minimap: show coords (X Y Z)"), config.minimapShowCoords)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show your X/Y/Z coordinates in a line under the minimap box."))
                .setSaveConsumer(v -> config.minimapShowCoords = v).build());
        // Biome line flag, on by default.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Minimap: show biome"), config.minimapShowBiome)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show the biome you're standing in under the minimap box."))
                .setSaveConsumer(v -> config.minimapShowBiome = v).build());
        // Chunk-coordinate readout flag, off by default. It is independent of minimapEnabled.
        mapTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Show chunk coords (9 9 trick)"), config.showChunkCoords)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("A top-of-screen readout of your position WITHIN the current"),
                        class_2561.method_43470("chunk (0-15 each axis) plus the chunk coords - for lining up"),
                        class_2561.method_43470("sunken chests (e.g. 9 9) without opening F3. Works with or"),
                        class_2561.method_43470("without the minimap."))
                .setSaveConsumer(v -> config.showChunkCoords = v).build());

        // ── Tab Coin ──────────────────────────────────────────────────────────

        ConfigCategory coinTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.coin_counter"));

        // Coin counter flag, on by default. Every label and tooltip in this category up to the
        // rate-position toggle comes from translation keys.
        coinTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.coinCounterEnabled"),
                        config.coinCounterEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.coinCounterEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.coinCounterEnabled = v)
                .build());

        // Always-visible flag, on by default.
        coinTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.alwaysVisible"),
                        config.alwaysVisible)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.alwaysVisible.@Tooltip"))
                .setSaveConsumer(v -> config.alwaysVisible = v)
                .build());

        // Fade-out slider 10..120 seconds, default 15.
        coinTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.fadeOutSeconds"),
                        config.fadeOutSeconds, 10, 120)
                .setDefaultValue(15)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.fadeOutSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.fadeOutSeconds = v)
                .build());

        // Scale 0.5..3.0, default 1.0.
        coinTab.addEntry(e.startFloatField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.widgetScale"),
                        config.widgetScale)
                .setDefaultValue(1.0f)
                .setMin(0.5f)
                .setMax(3.0f)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.widgetScale.@Tooltip"))
                .setSaveConsumer(v -> config.widgetScale = v)
                .build());

        // Side selector, default TOP. Its labels use the coinCounterSide key prefix plus the
        // constant name.
        coinTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.coinCounterSide"),
                        ModConfig.CoinCounterSide.class, config.coinCounterSide)
                .setDefaultValue(ModConfig.CoinCounterSide.TOP)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.coinCounterSide.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.coinCounterSide." + v.name()))
                .setSaveConsumer(v -> config.coinCounterSide = v)
                .build());

        // Debounce slider 3..15 seconds, default 5.
        coinTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.coinDebounceSeconds"),
                        config.coinDebounceSeconds, 3, 15)
                .setDefaultValue(5)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.coinDebounceSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.coinDebounceSeconds = v)
                .build());

        // Balance refresh slider 30..300 seconds, default 60.
        coinTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.balanceRefreshSeconds"),
                        config.balanceRefreshSeconds, 30, 300)
                .setDefaultValue(60)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.balanceRefreshSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.balanceRefreshSeconds = v)
                .build());

        // Rate line flag, on by default.
        coinTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.showCoinRate"),
                        config.showCoinRate)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.showCoinRate.@Tooltip"))
                .setSaveConsumer(v -> config.showCoinRate = v)
                .build());

        // Rate unit selector, default PER_MINUTE, with labels from the coinRateUnit key prefix.
        coinTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.coinRateUnit"),
                        ModConfig.CoinRateUnit.class, config.coinRateUnit)
                .setDefaultValue(ModConfig.CoinRateUnit.PER_MINUTE)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.coinRateUnit.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.coinRateUnit." + v.name()))
                .setSaveConsumer(v -> config.coinRateUnit = v)
                .build());

        // Show the rate line above the balance instead of below.
        coinTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Coin rate above balance"), config.coinRateAbove)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Show the coins/hr (or /min) rate line above the balance instead of below."))
                .setSaveConsumer(v -> config.coinRateAbove = v)
                .build());

        // Backlog slider 1..30, default 5.
        coinTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.coinRateBacklog"),
                        config.coinRateBacklog, 1, 30)
                .setDefaultValue(5)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.coinRateBacklog.@Tooltip"))
                .setSaveConsumer(v -> config.coinRateBacklog = v)
                .build());

        // Rate update slider 1..10 minutes, default 1.
        coinTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.coinRateUpdateMinutes"),
                        config.coinRateUpdateMinutes, 1, 10)
                .setDefaultValue(1)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.coinRateUpdateMinutes.@Tooltip"))
                .setSaveConsumer(v -> config.coinRateUpdateMinutes = v)
                .build());

        // Hint text from a translation key; it stores nothing.
        coinTab.addEntry(e.startTextDescription(
                        class_2561.method_43471("text.autoconfig.bgplus.option.layoutEditorHint"))
                .build());

        // ── Loot ping ─────────────────────────────────────────────────────────────

        ConfigCategory lootTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.loot_ping"));

        // Loot ping flag, on by default.
        lootTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.lootPingEnabled"),
                        config.lootPingEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.lootPingEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.lootPingEnabled = v)
                .build());

        // Source selector, default VANILLA. It reuses the shared soundSource key prefix for its
        // labels.
        lootTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.lootPingSoundSource"),
                        ModConfig.SoundSource.class, config.lootPingSoundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.lootPingSoundSource.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.soundSource." + v.name()))
                .setSaveConsumer(v -> config.lootPingSoundSource = v)
                .build());

        // Suggestion-mode dropdown over VANILLA_SOUNDS. Its default is the experience-orb entry
        // rather than the bell.
        lootTab.addEntry(e.startDropdownMenu(
                        class_2561.method_43471("text.autoconfig.bgplus.option.lootPingVanillaSoundId"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.lootPingVanillaSoundId, s -> s))
                .setSelections(VANILLA_SOUNDS)
                .setDefaultValue("minecraft:entity.experience_orb.pickup")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.lootPingVanillaSoundId.@Tooltip"))
                .setSaveConsumer(v -> config.lootPingVanillaSoundId = v)
                .setSuggestionMode(true)
                .build());

        // Custom file name, default "ping.ogg".
        lootTab.addEntry(e.startStrField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.lootPingCustomSoundFile"),
                        config.lootPingCustomSoundFile)
                .setDefaultValue("ping.ogg")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.lootPingCustomSoundFile.@Tooltip"))
                .setSaveConsumer(v -> config.lootPingCustomSoundFile = v)
                .build());

        // Volume slider 0..100, default 75.
        lootTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.lootPingVolume"),
                        config.lootPingVolume, 0, 100)
                .setDefaultValue(75)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.lootPingVolume.@Tooltip"))
                .setSaveConsumer(v -> config.lootPingVolume = v)
                .build());

        // Test toggle, built with a literal false.
        lootTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("\u25b6 Test Loot Ping Sound"), false)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Toggle ON + Save to play the loot-ping sound once."))
                .setSaveConsumer(v -> {
                    // Passes the loot-ping config fields and the string "loot-pings". The values
                    // are read when this consumer runs.
                    if (v) AlertSound.test(config.lootPingSoundSource, config.lootPingVanillaSoundId,
                            "loot-pings", config.lootPingCustomSoundFile, config.lootPingVolume);
                })
                .build());

        // Chest name text, default "Booty", stored as typed.
        lootTab.addEntry(e.startStrField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.lootChestName"),
                        config.lootChestName)
                .setDefaultValue("Booty")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.lootChestName.@Tooltip"))
                .setSaveConsumer(v -> config.lootChestName = v)
                .build());

        // A null watchedItems is shown as an empty list. The entry edits its own copy, and the
        // consumer stores a fresh ArrayList, so config never holds the list object the entry
        // itself uses.
        lootTab.addEntry(e.startStrList(
                        class_2561.method_43471("text.autoconfig.bgplus.option.watchedItems"),
                        new ArrayList<>(config.watchedItems != null ? config.watchedItems : List.of()))
                .setDefaultValue(new ArrayList<>())
                .setTooltip(tooltip("text.autoconfig.bgplus.option.watchedItems.@Tooltip"))
                .setSaveConsumer(v -> config.watchedItems = new ArrayList<>(v))
                .build());

        // Keybind hint text; it stores nothing.
        lootTab.addEntry(e.startTextDescription(
                        class_2561.method_43471("text.autoconfig.bgplus.option.lootPingKeybindHint"))
                .build());

        // ── Booty Tracker ─────────────────────────────────────────────────────────────────────────────────

        ConfigCategory bootyTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.booty_tracker"));

        // Booty tracker flag, off by default, while the widget and counters below default on.
        bootyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.bootyTrackerEnabled"),
                        config.bootyTrackerEnabled)
                .setDefaultValue(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.bootyTrackerEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.bootyTrackerEnabled = v)
                .build());

        // Render containers you've already opened with their lid fully open, so
        // looted ones are visible without walking over to them.
        bootyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show looted containers open"), config.bootyShowLootedOpen)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Render booty chests and barrels you've already opened with their"),
                        class_2561.method_43470("lid open, so you can spot looted ones at a glance without walking over."))
                .setSaveConsumer(v -> config.bootyShowLootedOpen = v)
                .build());

        // Widget flag, on by default.
        bootyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.bootyWidgetEnabled"),
                        config.bootyWidgetEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.bootyWidgetEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.bootyWidgetEnabled = v)
                .build());

        // Per-segment toggles for the Booty HUD counter (chests/structures).
        bootyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.showChestCounter"),
                        config.showChestCounter)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.showChestCounter.@Tooltip"))
                .setSaveConsumer(v -> config.showChestCounter = v)
                .build());

        // Structure counter flag, on by default. It pairs with the chest counter toggle just
        // above.
        bootyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.showStructureCounter"),
                        config.showStructureCounter)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.showStructureCounter.@Tooltip"))
                .setSaveConsumer(v -> config.showStructureCounter = v)
                .build());

        // Widget scale 0.5..3.0, default 1.0.
        bootyTab.addEntry(e.startFloatField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.bootyWidgetScale"),
                        config.bootyWidgetScale)
                .setDefaultValue(1.0f)
                .setMin(0.5f)
                .setMax(3.0f)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.bootyWidgetScale.@Tooltip"))
                .setSaveConsumer(v -> config.bootyWidgetScale = v)
                .build());

        // Cluster radius slider 4..64, default 16. The Import Newest Export File action below
        // passes this field to importAndMerge.
        bootyTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.clusterRadius"),
                        config.clusterRadius, 4, 64)
                .setDefaultValue(16)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.clusterRadius.@Tooltip"))
                .setSaveConsumer(v -> config.clusterRadius = v)
                .build());

        // Community sync - on world join, merge everyone's shared chest/structure
        // waypoints into the local store.
        bootyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Sync Community Waypoints"), config.bootyCommunitySync)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("On world join, merge the community's shared Myrk"),
                        class_2561.method_43470("chest/structure waypoints into your map."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Built from everyone's uploaded loot records, so your"),
                        class_2561.method_43470("own chests are already shared automatically."),
                        class_2561.method_43470("Duplicates within the cluster radius are skipped."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Requires being connected to the Community Sheet."))
                .setSaveConsumer(v -> config.bootyCommunitySync = v)
                .build());

        // Export / Import section
        bootyTab.addEntry(e.startTextDescription(
                        class_2561.method_43471("text.autoconfig.bgplus.option.bootyExportImportHint"))
                .build());

        // Location of the Xaero's minimap waypoint folder, used by Export to Xaero.
        bootyTab.addEntry(e.startStrField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.bootyXaeroFolder"),
                        config.bootyXaeroFolder)
                .setDefaultValue("")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.bootyXaeroFolder.@Tooltip"))
                .setSaveConsumer(v -> config.bootyXaeroFolder = v)
                .build());

        // Action toggle, built with a literal false.
        bootyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Export Map Waypoints to Xaero"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Snapshots what the in-game map currently shows"),
                        class_2561.method_43470("(structures, booty, supply, custom waypoints) into"),
                        class_2561.method_43470("Xaero's waypoint set. Same as /bgplus xaero export."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Rejoin the server afterwards - Xaero only reloads"),
                        class_2561.method_43470("waypoint files on world load."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON and click Save."))
                .setSaveConsumer(v -> {
                    // Returns at once when saved off, so the export runs only on a save with this
                    // toggle on.
                    if (!v) return;
                    // The object from class_310.method_1551() is fetched before the export,
                    // because the result is reported through its field_1724.
                    class_310 mc = class_310.method_1551();
                    // export reads ModConfig.get(). A count of 0 or more selects the success text
                    // with that number; a negative count selects the failure text.
                    int count = XaeroExport.export(ModConfig.get());
                    // When field_1724 is null the outcome is not shown, but the export has already
                    // happened.
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_7353(class_2561.method_43470(count >= 0
                                ? "\u00a7a[Blockgame+] Exported \u00a7f" + count + "\u00a7a waypoint(s) to Xaero. \u00a77Rejoin the server to see them."
                                : "\u00a7c[Blockgame+] Export failed - run /bgplus xaero info to check the folder."), false);
                    }
                })
                .build());

        // Action toggle, built with a literal false.
        bootyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Remove Blockgame+ Waypoints from Xaero"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Deletes the waypoints a previous export added to"),
                        class_2561.method_43470("Xaero (your own Xaero waypoints are untouched)."),
                        class_2561.method_43470("Same as /bgplus xaero clear."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON and click Save, then rejoin."))
                .setSaveConsumer(v -> {
                    // Returns at once when saved off.
                    if (!v) return;
                    class_310 mc = class_310.method_1551();
                    // clear returns a boolean. True selects the removed text; false selects the
                    // nothing-to-remove text.
                    boolean ok = XaeroExport.clear(ModConfig.get());
                    // Message only when field_1724 is not null; the clear has run either way.
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_7353(class_2561.method_43470(ok
                                ? "\u00a7a[Blockgame+] Removed Blockgame+ waypoints from Xaero. \u00a77Rejoin to apply."
                                : "\u00a77[Blockgame+] Nothing to remove - no Xaero waypoint file found."), false);
                    }
                })
                .build());

        // Action toggle, built with a literal false.
        bootyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Export Waypoints Now"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Saves all your Myrk booty waypoints to a file in"),
                        class_2561.method_43470("bgplus/exports/ that you can share with friends."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON and click Save. The filename appears in chat."))
                .setSaveConsumer(v -> {
                    // Returns at once when saved off.
                    if (!v) return;
                    class_310 mc = class_310.method_1551();
                    // exportState returns the file name, which the message prefixes with
                    // "bgplus/exports/".
                    String filename = BootyStateManager.get().exportState();
                    // The file is written even when field_1724 is null; only the message is
                    // skipped.
                    if (mc.field_1724 != null) {
                        mc.field_1724.method_7353(class_2561.method_43470("\u00a7a[Blockgame+] Waypoints exported: \u00a7fbgplus/exports/" + filename + "\n\u00a77Share that file, or import it on another instance."), false);
                    }
                })
                .build());

        // Action toggle, built with a literal false.
        bootyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Import Newest Export File"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Merges the most recent booty_*.json in"),
                        class_2561.method_43470("bgplus/exports/ into your waypoints (duplicates"),
                        class_2561.method_43470("within the cluster radius are skipped)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("To import a specific file instead, use"),
                        class_2561.method_43470("/bgplus booty import <filename>."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON and click Save."))
                .setSaveConsumer(v -> {
                    // Returns at once when saved off.
                    if (!v) return;
                    class_310 mc = class_310.method_1551();
                    // The same manager supplies the newest file name and then does the merge.
                    BootyStateManager mgr = BootyStateManager.get();
                    // null means there is no export file to read.
                    String newest = mgr.newestExportFilename();
                    // On null, an error message is shown if field_1724 is set, and the method
                    // returns before any import.
                    if (newest == null) {
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470("\u00a7c[Blockgame+] No export files found in bgplus/exports/."), false);
                        }
                        return;
                    }
                    // Reads the config again through ModConfig.get() to get the radius used for
                    // duplicate skipping.
                    ModConfig cfg = ModConfig.get();
                    // Merges the named file. The result is the count of new entries, with a
                    // negative value for failure.
                    int count = mgr.importAndMerge(newest, cfg.clusterRadius);
                    // A result of 0 still counts as success and reports "Imported 0 new chest(s)".
                    if (count >= 0) {
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470("\u00a7a[Blockgame+] Imported \u00a7f" + count + "\u00a7a new chest(s) from \u00a7f" + newest + "\u00a7a."), false);
                        }
                    } else {
                        // A negative result names the file that failed.
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470("\u00a7c[Blockgame+] Failed to import \u00a7f" + newest + "\u00a7c."), false);
                        }
                    }
                })
                .build());

        // Layout hint text; it stores nothing.
        bootyTab.addEntry(e.startTextDescription(
                        class_2561.method_43471("text.autoconfig.bgplus.option.bootyLayoutHint"))
                .build());

        // ── Cooldown ──────────────────────────────────────────────────────────────────────────

        ConfigCategory cooldownTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.cooldown"));

        // Cooldown widget flag, on by default.
        cooldownTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.cooldownWidgetEnabled"),
                        config.cooldownWidgetEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.cooldownWidgetEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.cooldownWidgetEnabled = v)
                .build());

        // Chat suppression flag, on by default.
        cooldownTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.cooldownSuppressChat"),
                        config.cooldownSuppressChat)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.cooldownSuppressChat.@Tooltip"))
                .setSaveConsumer(v -> config.cooldownSuppressChat = v)
                .build());

        // Stack direction flag, off by default.
        cooldownTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.cooldownStackUp"),
                        config.cooldownStackUp)
                .setDefaultValue(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.cooldownStackUp.@Tooltip"))
                .setSaveConsumer(v -> config.cooldownStackUp = v)
                .build());

        // Widget scale 0.5..3.0, default 1.0.
        cooldownTab.addEntry(e.startFloatField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.cooldownWidgetScale"),
                        config.cooldownWidgetScale)
                .setDefaultValue(1.0f)
                .setMin(0.5f)
                .setMax(3.0f)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.cooldownWidgetScale.@Tooltip"))
                .setSaveConsumer(v -> config.cooldownWidgetScale = v)
                .build());

        // Layout hint text; it stores nothing.
        cooldownTab.addEntry(e.startTextDescription(
                        class_2561.method_43471("text.autoconfig.bgplus.option.cooldownLayoutHint"))
                .build());

        // ── Spell cycler ───────────────────────────────────────────────────

        cooldownTab.addEntry(e.startTextDescription(
                        class_2561.method_43471("text.autoconfig.bgplus.option.spellCyclerHeader"))
                .build());

        // Spell cycler flag, off by default. It sits in the cooldown category after a header line.
        cooldownTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.spellCyclerEnabled"),
                        config.spellCyclerEnabled)
                .setDefaultValue(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.spellCyclerEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.spellCyclerEnabled = v)
                .build());

        // Trigger selector, default INDIVIDUAL, with labels from the spellCycleTrigger key prefix.
        cooldownTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.spellCycleTrigger"),
                        ModConfig.SpellCycleTrigger.class, config.spellCycleTrigger)
                .setDefaultValue(ModConfig.SpellCycleTrigger.INDIVIDUAL)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.spellCycleTrigger.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.spellCycleTrigger." + v.name()))
                .setSaveConsumer(v -> config.spellCycleTrigger = v)
                .build());

        // Direction selector, default RIGHT, with labels from the spellCycleDirection key prefix.
        cooldownTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.spellCycleDirection"),
                        ModConfig.SpellCycleDirection.class, config.spellCycleDirection)
                .setDefaultValue(ModConfig.SpellCycleDirection.RIGHT)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.spellCycleDirection.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.spellCycleDirection." + v.name()))
                .setSaveConsumer(v -> config.spellCycleDirection = v)
                .build());

        // Default on. setYesNoTextSupplier replaces the usual on/off text with the ".on" or ".off"
        // translation key, chosen by the boolean.
        cooldownTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.spellCycleRespectCooldown"),
                        config.spellCycleRespectCooldown)
                .setDefaultValue(true)
                .setYesNoTextSupplier(b -> class_2561.method_43471(b
                        ? "text.autoconfig.bgplus.option.spellCycleRespectCooldown.on"
                        : "text.autoconfig.bgplus.option.spellCycleRespectCooldown.off"))
                .setTooltip(tooltip("text.autoconfig.bgplus.option.spellCycleRespectCooldown.@Tooltip"))
                .setSaveConsumer(v -> config.spellCycleRespectCooldown = v)
                .build());

        // Hold delay slider 50..1000 ms, default 250. Its tooltip says it applies only in Hold
        // mode.
        cooldownTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Hold-mode swap delay (ms)"), config.spellCycleHoldDelayMs, 50, 1000)
                .setDefaultValue(250)
                .setTooltip(
                        class_2561.method_43470("How fast spells cycle while you HOLD the use key (lower = faster)."),
                        class_2561.method_43470("Only applies to Hold mode; Individual is one swap per click."))
                .setSaveConsumer(v -> config.spellCycleHoldDelayMs = v)
                .build());

        // ── Profile buffs ─────────────────────────────────────────────────────────────────────

        ConfigCategory profileTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.profile_buffs"));

        // Profile buff flag, off by default.
        profileTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.profileBuffEnabled"),
                        config.profileBuffEnabled)
                .setDefaultValue(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileBuffEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.profileBuffEnabled = v)
                .build());

        // Screen title text, default "Character Stats", stored as typed.
        profileTab.addEntry(e.startStrField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.profileScreenTitle"),
                        config.profileScreenTitle)
                .setDefaultValue("Character Stats")
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileScreenTitle.@Tooltip"))
                .setSaveConsumer(v -> config.profileScreenTitle = v)
                .build());

        // Widget flag, on by default.
        profileTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.profileWidgetEnabled"),
                        config.profileWidgetEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileWidgetEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.profileWidgetEnabled = v)
                .build());

        // Widget scale 0.5..3.0, default 1.0.
        profileTab.addEntry(e.startFloatField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.profileWidgetScale"),
                        config.profileWidgetScale)
                .setDefaultValue(1.0f)
                .setMin(0.5f)
                .setMax(3.0f)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileWidgetScale.@Tooltip"))
                .setSaveConsumer(v -> config.profileWidgetScale = v)
                .build());

        // Effect detail flag, on by default.
        profileTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.profileShowEffectDetails"),
                        config.profileShowEffectDetails)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileShowEffectDetails.@Tooltip"))
                .setSaveConsumer(v -> config.profileShowEffectDetails = v)
                .build());

        // Abbreviation flag, off by default.
        profileTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.profileAbbreviateEffects"),
                        config.profileAbbreviateEffects)
                .setDefaultValue(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileAbbreviateEffects.@Tooltip"))
                .setSaveConsumer(v -> config.profileAbbreviateEffects = v)
                .build());

        // Alignment selector, default LEFT, with labels from the profileTextAlign key prefix.
        profileTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.profileTextAlign"),
                        ModConfig.ProfileTextAlign.class, config.profileTextAlign)
                .setDefaultValue(ModConfig.ProfileTextAlign.LEFT)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileTextAlign.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.profileTextAlign." + v.name()))
                .setSaveConsumer(v -> config.profileTextAlign = v)
                .build());

        // Refresh slider 60..3600 seconds, default 300, which is 1 minute to 1 hour with 5 minutes
        // as the default.
        profileTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.profileRefreshSeconds"),
                        config.profileRefreshSeconds, 60, 3600)
                .setDefaultValue(300)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.profileRefreshSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.profileRefreshSeconds = v)
                .build());

        // Refresh hint text; it stores nothing.
        profileTab.addEntry(e.startTextDescription(
                        class_2561.method_43471("text.autoconfig.bgplus.option.profileRefreshHint"))
                .build());

        // Layout hint text; it stores nothing.
        profileTab.addEntry(e.startTextDescription(
                        class_2561.method_43471("text.autoconfig.bgplus.option.profileLayoutHint"))
                .build());

        // ── Fishing Utils ─────────────────────────────────────────────────────────────────────────

        ConfigCategory fishingTab = builder.getOrCreateCategory(
                class_2561.method_43470("Fishing Utils"));

        // Fishing master flag, off by default, while most sub-options below default on or off on
        // their own.
        fishingTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Enable Fishing Utils"),
                        config.fishingUtilsEnabled)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Master switch for all Fishing Utils features."))
                .setSaveConsumer(v -> config.fishingUtilsEnabled = v)
                .build());

        // Bite sound flag, on by default.
        fishingTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Fish Bite Sound"),
                        config.fishingBiteSoundEnabled)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Play a sound when a fish bites your line."))
                .setSaveConsumer(v -> config.fishingBiteSoundEnabled = v)
                .build());

        // Source selector, default VANILLA, with labels from the shared soundSource key prefix.
        fishingTab.addEntry(e.startEnumSelector(
                        class_2561.method_43470("Bite Sound Source"),
                        ModConfig.SoundSource.class, config.fishingBiteSoundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setTooltip(
                        class_2561.method_43470("VANILLA = use a built-in Minecraft sound."),
                        class_2561.method_43470("CUSTOM  = play a .ogg from fishing-sounds/."))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.soundSource." + v.name()))
                .setSaveConsumer(v -> config.fishingBiteSoundSource = v)
                .build());

        // Suggestion-mode dropdown over VANILLA_SOUNDS, default experience-orb. Its tooltip says
        // any id may be typed.
        fishingTab.addEntry(e.startDropdownMenu(
                        class_2561.method_43470("Bite Vanilla Sound"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.fishingBiteVanillaSoundId, s -> s))
                .setSelections(VANILLA_SOUNDS)
                .setDefaultValue("minecraft:entity.experience_orb.pickup")
                .setTooltip(
                        class_2561.method_43470("Sound played when Source = VANILLA."),
                        class_2561.method_43470("Type any valid sound ID or pick from the list."))
                .setSaveConsumer(v -> config.fishingBiteVanillaSoundId = v)
                .setSuggestionMode(true)
                .build());

        // Custom file name, default "bite.ogg".
        fishingTab.addEntry(e.startStrField(
                        class_2561.method_43470("Bite Custom Sound File"),
                        config.fishingBiteCustomSoundFile)
                .setDefaultValue("bite.ogg")
                .setTooltip(
                        class_2561.method_43470("Filename inside the bgplus/sounds/fishing-sounds/ folder"),
                        class_2561.method_43470("in your game directory. Used when Source = CUSTOM."))
                .setSaveConsumer(v -> config.fishingBiteCustomSoundFile = v)
                .build());

        // Volume slider 0..100, default 100.
        fishingTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Bite Sound Volume"),
                        config.fishingBiteVolume, 0, 100)
                .setDefaultValue(100)
                .setTooltip(class_2561.method_43470("Volume of the bite alert sound (0-100)."))
                .setSaveConsumer(v -> config.fishingBiteVolume = v)
                .build());

        // Test toggle, built with a literal false.
        fishingTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("\u25b6 Test Bite Sound"), false)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Toggle ON + Save to play the fishing bite sound once."))
                .setSaveConsumer(v -> {
                    // Passes the string "fishing-sounds", the same folder name the custom-file
                    // tooltip gives.
                    if (v) AlertSound.test(config.fishingBiteSoundSource, config.fishingBiteVanillaSoundId,
                            "fishing-sounds", config.fishingBiteCustomSoundFile, config.fishingBiteVolume);
                })
                .build());

        // Chat suppression - hides catch messages; catches are still tracked in the Stats screen.
        fishingTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Suppress Catch Messages"),
                        config.fishingChatSuppressEnabled)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Hides 'You caught a...' and 'You reeled in"),
                        class_2561.method_43470("some...' messages from chat."),
                        class_2561.method_43470("Catches are still tracked in the Stats screen."))
                .setSaveConsumer(v -> config.fishingChatSuppressEnabled = v)
                .build());

        // Biggest-record suppression flag, off by default.
        fishingTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Suppress 'Biggest' Record Messages"),
                        config.fishingChatSuppressBigPb)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Hides 'You've never seen it this big"),
                        class_2561.method_43470("before!' from chat."),
                        class_2561.method_43470("The record is still counted in the Stats screen."))
                .setSaveConsumer(v -> config.fishingChatSuppressBigPb = v)
                .build());

        // Smallest-record suppression flag, off by default.
        fishingTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Suppress 'Smallest' Record Messages"),
                        config.fishingChatSuppressSmallPb)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Hides 'You've never seen it this small"),
                        class_2561.method_43470("before!' from chat."),
                        class_2561.method_43470("The record is still counted in the Stats screen."))
                .setSaveConsumer(v -> config.fishingChatSuppressSmallPb = v)
                .build());

        // Discovery suppression flag, off by default.
        fishingTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Suppress Discovery Messages"),
                        config.fishingChatSuppressDiscovery)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Hides 'Discovery! ...' and 'You recorded"),
                        class_2561.method_43470("its info into your fishing compendium.'"),
                        class_2561.method_43470("New species are still highlighted blue in"),
                        class_2561.method_43470("the Stats screen until you hover over them."))
                .setSaveConsumer(v -> config.fishingChatSuppressDiscovery = v)
                .build());

        // Unlike the other bound toggles, this consumer may store a value different from v and
        // also calls install or uninstall on TabbedOutClickFeature.
        fishingTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Tabbed-Out Right Click"),
                        config.fishingTabbedOutRightClick)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Press the configured hotkey while Minecraft"),
                        class_2561.method_43470("is in the background to cast/reel your"),
                        class_2561.method_43470("fishing rod without tabbing back in."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Only fires when holding a fishing rod"),
                        class_2561.method_43470("and no menu/inventory is open."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("TIP: Press F3+P in-game to stop Minecraft"),
                        class_2561.method_43470("pausing when you click away - required for"),
                        class_2561.method_43470("this feature to work properly."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Windows only. Saving ON on other platforms"),
                        class_2561.method_43470("shows a warning and does nothing."))
                .setSaveConsumer(v -> {
                    // When v is on and TabbedOutClickFeature.isWindows() is false, the stored
                    // value is forced to false and an explanation is sent.
                    if (v && !TabbedOutClickFeature.isWindows()) {
                        // Written explicitly, so a requested on never reaches config on that path.
                        config.fishingTabbedOutRightClick = false;
                        class_310 mc = class_310.method_1551();
                        if (mc.field_1724 != null) {
                            mc.field_1724.method_7353(class_2561.method_43470(
                                    "\u00a7c[Blockgame+] Tabbed-out right click is a Windows-only"
                                    + " feature - it has been left disabled."), false);
                        }
                        // The early return skips the install and uninstall calls below.
                        return;
                    }
                    // Stores v, then calls install() for on or uninstall() for off. An off value
                    // reaches uninstall() on any OS, because the check above applies only to on.
                    config.fishingTabbedOutRightClick = v;
                    if (v)
                        TabbedOutClickFeature.get().install();
                    else
                        TabbedOutClickFeature.get().uninstall();
                })
                .build());

        // ── Tabbed-Out Click Key ──────────────────────────────────────────────
        fishingTab.addEntry(e.startDropdownMenu(
                        class_2561.method_43470("Tabbed-Out Click Key"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.tabbedOutClickKey, s -> s))
                .setSelections(new ArrayList<>(TabbedOutClickFeature.AVAILABLE_KEYS.keySet()))
                .setDefaultValue("RIGHT_ALT")
                .setTooltip(
                        class_2561.method_43470("Which key triggers the click while tabbed out."),
                        class_2561.method_43470("Takes effect immediately - no need to"),
                        class_2561.method_43470("toggle the feature off and back on."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("RIGHT_ALT    - Right Alt key (default)"),
                        class_2561.method_43470("INSERT       - Insert key"),
                        class_2561.method_43470("SCROLL_LOCK  - Scroll Lock key"),
                        class_2561.method_43470("PAUSE_BREAK  - Pause/Break key"),
                        class_2561.method_43470("RIGHT_CTRL   - Right Ctrl key"),
                        class_2561.method_43470("NUMPAD_0     - Numpad 0"),
                        class_2561.method_43470("NUMPAD_MULTIPLY - Numpad *"),
                        class_2561.method_43470("NUMPAD_DIVIDE   - Numpad /"))
                .setSaveConsumer(v -> config.tabbedOutClickKey = v)
                .build());

        // ── Tab Skill Tracker ────────────────────────────────────────────────

        ConfigCategory xpTab = builder.getOrCreateCategory(
                class_2561.method_43471("text.autoconfig.bgplus.category.xp_tracker"));

        // XP tracker flag, off by default.
        xpTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerEnabled"),
                        config.xpTrackerEnabled)
                .setDefaultValue(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerEnabled = v)
                .build());

        // Widget flag, on by default.
        xpTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerWidgetEnabled"),
                        config.xpTrackerWidgetEnabled)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerWidgetEnabled.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerWidgetEnabled = v)
                .build());

        // Display mode selector, default DYNAMIC, with labels from the xpTrackerDisplayMode key
        // prefix.
        xpTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerDisplayMode"),
                        ModConfig.XpDisplayMode.class, config.xpTrackerDisplayMode)
                .setDefaultValue(ModConfig.XpDisplayMode.DYNAMIC)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerDisplayMode.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.xpTrackerDisplayMode." + v.name()))
                .setSaveConsumer(v -> config.xpTrackerDisplayMode = v)
                .build());


        // ── Proficiencies ────────────────────────────────────────────────────

        SubCategoryBuilder proficiencyGroup = e.startSubCategory(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerProficiencyGroup"))
                .setExpanded(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerProficiencyGroup.@Tooltip"));

        proficiencyGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowHealing"),
                        config.xpTrackerShowHealing)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowHealing.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowHealing = v)
                .build());

        // Melee flag, on by default.
        proficiencyGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowMelee"),
                        config.xpTrackerShowMelee)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowMelee.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowMelee = v)
                .build());

        // Magic flag, on by default.
        proficiencyGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowMagic"),
                        config.xpTrackerShowMagic)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowMagic.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowMagic = v)
                .build());

        // Ranged flag, on by default.
        proficiencyGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowRanged"),
                        config.xpTrackerShowRanged)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowRanged.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowRanged = v)
                .build());

        // Attaches the finished proficiency subcategory after its four toggles.
        xpTab.addEntry(proficiencyGroup.build());

        // ── Reputations ──────────────────────────────────────────────────────

        SubCategoryBuilder repGroup = e.startSubCategory(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerReputationsGroup"))
                .setExpanded(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerReputationsGroup.@Tooltip"));

        // Reputation section flag, on by default. It sits beside the per-name toggles below.
        repGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowReputations"),
                        config.xpTrackerShowReputations)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowReputations.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowReputations = v)
                .build());

        // Per-reputation toggles, discovered from /reputations. Checked = shown
        // on the widget. Unchecked names are stored in xpTrackerHiddenReputations
        // (inverted so a brand-new, never-seen reputation defaults to shown).
        List<String> knownReps = ProfessionFeature.knownReputationNames();
        // With no known names, two description lines take the place of the per-reputation toggles.
        // The toggles appear only after names are known and the screen is built again.
        if (knownReps.isEmpty()) {
            repGroup.add(e.startTextDescription(
                    class_2561.method_43470("\u00a77No reputations detected yet - open \u00a7f/reputations \u00a77once,"))
                    .build());
            repGroup.add(e.startTextDescription(
                    class_2561.method_43470("\u00a77then reopen this screen to see per-reputation toggles."))
                    .build());
        } else {
            // One toggle per name, each with its own captured repName for the consumer.
            for (String repName : knownReps) {
                // A name counts as shown unless some hidden entry matches it after trimming,
                // ignoring case. For example a hidden " mining " hides "Mining".
                boolean shown = config.xpTrackerHiddenReputations.stream()
                        .noneMatch(h -> h.trim().equalsIgnoreCase(repName));
                // The default is true, so resetting a toggle means shown, matching the inverted
                // storage.
                repGroup.add(e.startBooleanToggle(class_2561.method_43470("Show " + repName), shown)
                        .setDefaultValue(true)
                        .setTooltip(class_2561.method_43470("Show \"" + repName + "\" on the XP widget."))
                        .setSaveConsumer(v -> {
                            // Reads the config again via ModConfig.get() and edits its
                            // xpTrackerHiddenReputations.
                            ModConfig cfg = ModConfig.get();
                            // First removes every trimmed, case-insensitive match. With hidden ["
                            // Guild", "guild"] and repName "Guild", both entries go.
                            cfg.xpTrackerHiddenReputations.removeIf(h -> h.trim().equalsIgnoreCase(repName));
                            // Then re-adds repName once when the toggle is off. The example above
                            // ends with ["Guild"] for off and [] for on, so duplicates never pile
                            // up.
                            if (!v) cfg.xpTrackerHiddenReputations.add(repName);
                        })
                        .build());
            }
        }

        // Attaches the reputation subcategory, which holds either the description lines or the
        // per-name toggles.
        xpTab.addEntry(repGroup.build());

        // ── Professions ─────────────────────────────────────────────────────

        SubCategoryBuilder profGroup = e.startSubCategory(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerProfessionGroup"))
                .setExpanded(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerProfessionGroup.@Tooltip"));

        // Profession toggles follow the same pattern as the proficiency group: each defaults on
        // and is added to profGroup.
        profGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowMining"),
                        config.xpTrackerShowMining)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowMining.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowMining = v)
                .build());

        // Logging flag, on by default.
        profGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowLogging"),
                        config.xpTrackerShowLogging)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowLogging.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowLogging = v)
                .build());

        // Archaeology flag, on by default.
        profGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowArchaeology"),
                        config.xpTrackerShowArchaeology)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowArchaeology.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowArchaeology = v)
                .build());

        // Fishing flag, on by default.
        profGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowFishing"),
                        config.xpTrackerShowFishing)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowFishing.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowFishing = v)
                .build());

        // Herbalism flag, on by default.
        profGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowHerbalism"),
                        config.xpTrackerShowHerbalism)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowHerbalism.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowHerbalism = v)
                .build());


        // Hunting flag, on by default.
        profGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowHunting"),
                        config.xpTrackerShowHunting)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowHunting.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowHunting = v)
                .build());

        // Cooking flag, on by default.
        profGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowCooking"),
                        config.xpTrackerShowCooking)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowCooking.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowCooking = v)
                .build());

        // Runecarving flag, on by default.
        profGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowRunecarving"),
                        config.xpTrackerShowRunecarving)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowRunecarving.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowRunecarving = v)
                .build());

        // Alchemy flag, on by default.
        profGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowAlchemy"),
                        config.xpTrackerShowAlchemy)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowAlchemy.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowAlchemy = v)
                .build());

        // Class level flag, on by default. It is added to the profession group alongside the
        // professions.
        profGroup.add(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowClassLevel"),
                        config.xpTrackerShowClassLevel)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowClassLevel.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowClassLevel = v)
                .build());

        // Attaches the profession subcategory after its ten toggles.
        xpTab.addEntry(profGroup.build());

        // ── HUD widget settings ─────────────────────────────────────────────

        xpTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerActiveSeconds"),
                        config.xpTrackerActiveSeconds, 5, 300)
                .setDefaultValue(30)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerActiveSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerActiveSeconds = v)
                .build());

        // Minimum gap between refreshes is 2 minutes (120s).
        xpTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerRefreshSeconds"),
                        config.xpTrackerRefreshSeconds, 120, 3600)
                .setDefaultValue(120)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerRefreshSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerRefreshSeconds = v)
                .build());

        // Boss bar suppression flag, off by default.
        xpTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerSuppressBossBars"),
                        config.xpTrackerSuppressBossBars)
                .setDefaultValue(false)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerSuppressBossBars.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerSuppressBossBars = v)
                .build());

        // ── Edge flash ───────────────────────────────────────────────────────

        xpTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpFlashSide"),
                        ModConfig.XpFlashSide.class, config.xpFlashSide)
                .setDefaultValue(ModConfig.XpFlashSide.RIGHT)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpFlashSide.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.xpFlashSide." + v.name()))
                .setSaveConsumer(v -> config.xpFlashSide = v)
                .build());

        // Flash display slider 1..30 seconds, default 3.
        xpTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpFlashDisplaySeconds"),
                        config.xpFlashDisplaySeconds, 1, 30)
                .setDefaultValue(3)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpFlashDisplaySeconds.@Tooltip"))
                .setSaveConsumer(v -> config.xpFlashDisplaySeconds = v)
                .build());

        // Fade slider 0..10 seconds, default 2. Going by the labels, 0 means no fade time.
        xpTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpFlashFadeSeconds"),
                        config.xpFlashFadeSeconds, 0, 10)
                .setDefaultValue(2)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpFlashFadeSeconds.@Tooltip"))
                .setSaveConsumer(v -> config.xpFlashFadeSeconds = v)
                .build());

        // Flash content selector, default XP_ONLY, with labels from the xpFlashContent key prefix.
        xpTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpFlashContent"),
                        ModConfig.XpFlashContent.class, config.xpFlashContent)
                .setDefaultValue(ModConfig.XpFlashContent.XP_ONLY)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpFlashContent.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.xpFlashContent." + v.name()))
                .setSaveConsumer(v -> config.xpFlashContent = v)
                .build());

        // ── XP rate line ─────────────────────────────────────────────────────

        xpTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerShowXpRate"),
                        config.xpTrackerShowXpRate)
                .setDefaultValue(true)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerShowXpRate.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerShowXpRate = v)
                .build());

        // Rate unit selector, default PER_HOUR. Note that the coin rate unit defaults to
        // PER_MINUTE instead.
        xpTab.addEntry(e.startEnumSelector(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpRateUnit"),
                        ModConfig.XpRateUnit.class, config.xpRateUnit)
                .setDefaultValue(ModConfig.XpRateUnit.PER_HOUR)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpRateUnit.@Tooltip"))
                .setEnumNameProvider(v -> class_2561.method_43471(
                        "text.autoconfig.bgplus.option.xpRateUnit." + v.name()))
                .setSaveConsumer(v -> config.xpRateUnit = v)
                .build());

        // Backlog slider 1..30, default 5, the same bounds as the coin rate backlog.
        xpTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpRateBacklog"),
                        config.xpRateBacklog, 1, 30)
                .setDefaultValue(5)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpRateBacklog.@Tooltip"))
                .setSaveConsumer(v -> config.xpRateBacklog = v)
                .build());

        // Update slider 1..10 minutes, default 1.
        xpTab.addEntry(e.startIntSlider(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpRateUpdateMinutes"),
                        config.xpRateUpdateMinutes, 1, 10)
                .setDefaultValue(1)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpRateUpdateMinutes.@Tooltip"))
                .setSaveConsumer(v -> config.xpRateUpdateMinutes = v)
                .build());

        // Widget scale 0.5..3.0, default 1.0.
        xpTab.addEntry(e.startFloatField(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerWidgetScale"),
                        config.xpTrackerWidgetScale)
                .setDefaultValue(1.0f)
                .setMin(0.5f)
                .setMax(3.0f)
                .setTooltip(tooltip("text.autoconfig.bgplus.option.xpTrackerWidgetScale.@Tooltip"))
                .setSaveConsumer(v -> config.xpTrackerWidgetScale = v)
                .build());

        // Layout hint text; it stores nothing.
        xpTab.addEntry(e.startTextDescription(
                        class_2561.method_43471("text.autoconfig.bgplus.option.xpTrackerLayoutHint"))
                .build());

        // ── Community ─────────────────────────────────────────────────────────

        ConfigCategory communityTab = builder.getOrCreateCategory(class_2561.method_43470("Community"));

        // The endpoint is trimmed on save, so pasted surrounding spaces are dropped. The connect
        // action checks it with isBlank.
        communityTab.addEntry(e.startStrField(
                        class_2561.method_43470("Endpoint URL"), config.communityEndpointUrl)
                .setDefaultValue("")
                .setTooltip(
                        class_2561.method_43470("Google Apps Script web app URL."),
                        class_2561.method_43470("Leave blank to disable community features."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Ask the server admin for this URL."))
                .setSaveConsumer(v -> config.communityEndpointUrl = v.trim())
                .build());

        // Status text worked out once at build time. It does not change after connecting until the
        // screen is opened again.
        String connStatus;
        // The token is checked first. Any non-empty token gives the connected line, even when the
        // endpoint is blank.
        if (config.communityToken.isEmpty()) {
            // With no token, an empty endpoint gives the not-configured text; otherwise it gives
            // not-connected.
            connStatus = config.communityEndpointUrl.isEmpty()
                    ? "§cStatus: Not configured"
                    : "§eStatus: Not connected";
        } else {
            // Shows the stored username and role, so an empty role appears as "()".
            connStatus = "§aStatus: Connected as §f" + config.communityUsername + " §a(" + config.communityRole + ")";
        }
        // Read-only line; it stores nothing.
        communityTab.addEntry(e.startTextDescription(class_2561.method_43470(connStatus)).build());

        // Auto-reconnect flag, on by default.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Auto-reconnect on join"), config.communityAutoReconnect)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Silently refresh your community token when you join, so the relay"),
                        class_2561.method_43470("(emotes, who's-online, admin chat) stays alive if your token goes stale."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Only runs if you have ALREADY connected at least once - it never"),
                        class_2561.method_43470("contacts the server for a player who has not opted in, and is"),
                        class_2561.method_43470("skipped entirely in offline mode."))
                .setSaveConsumer(v -> config.communityAutoReconnect = v)
                .build());

        // Action toggle, built with a literal false.
        communityTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Connect to Community"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Registers your Minecraft username with the"),
                        class_2561.method_43470("community endpoint and stores a personal token."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("You must be in the approved-players list first"),
                        class_2561.method_43470("(ask a server admin to add you)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON and click Save to connect."))
                .setSaveConsumer(v -> {
                    // Returns at once when saved off.
                    if (!v) return;
                    // Reads the config again through ModConfig.get(). The callback below writes
                    // the token, username and role into this cfg.
                    ModConfig cfg = ModConfig.get();
                    // A blank endpoint stops the action with a message, before any registration
                    // request.
                    if (cfg.communityEndpointUrl.isBlank()) {
                        class_310 mc = class_310.method_1551();
                        if (mc.field_1724 != null)
                            mc.field_1724.method_7353(class_2561.method_43470("§c[Blockgame+] Set the endpoint URL first."), false);
                        return;
                    }
                    class_310 mc = class_310.method_1551();
                    // The username sent to register is read from mc.method_1548().method_1676() at
                    // the time of the save and captured for the callback.
                    String username = mc.method_1548().method_1676();
                    if (mc.field_1724 != null)
                        mc.field_1724.method_7353(
                                class_2561.method_43470("§7[Blockgame+] Connecting as §f" + username + "§7..."), false);

                    // The result callback hands its work to mc.execute, so the config writes and
                    // messages below run through that executor rather than directly inside the
                    // callback.
                    CommunityClient.register(cfg.communityEndpointUrl, username,
                            result -> mc.execute(() -> {
                                // Success stores the token, the captured username and the role,
                                // then saves at once instead of waiting for another screen save.
                                if (result.isSuccess()) {
                                    // The token stored here is what the status line and the upload
                                    // action test for emptiness or blankness.
                                    cfg.communityToken = result.token();
                                    cfg.communityUsername = username;
                                    cfg.communityRole = result.role();
                                    // An explicit save, since this callback may come after the
                                    // screen's own saving runnable has already finished.
                                    AutoConfig.getConfigHolder(ModConfig.class).save();
                                    if (mc.field_1724 != null)
                                        mc.field_1724.method_7353(class_2561.method_43470(
                                                "§a[Blockgame+] Connected as §f" + username
                                                        + " §a(role: " + result.role() + ")!"), false);
                                } else if (result.isPending()) {
                                    // A pending result stores the approval flag and the username
                                    // (the join re-register needs it). The token stays empty, so
                                    // the status line keeps showing "Not connected".
                                    cfg.communityPendingApproval = true;
                                    // Stores the username without a token; the approval flag set
                                    // just above records the pending state.
                                    cfg.communityUsername = username;
                                    // An explicit save, for the same reason as in the success
                                    // branch.
                                    AutoConfig.getConfigHolder(ModConfig.class).save();
                                    if (mc.field_1724 != null)
                                        mc.field_1724.method_7353(class_2561.method_43470(
                                                "§e[Blockgame+] Request pending - ask a server admin to approve §f"
                                                        + username + "§e. The mod will connect automatically once they do."), false);
                                } else {
                                    // Any other result reports result.error() and leaves the
                                    // stored config unchanged.
                                    if (mc.field_1724 != null)
                                        mc.field_1724.method_7353(
                                                class_2561.method_43470("§c[Blockgame+] Connection failed: "
                                                        + result.error()), false);
                                }
                            }));
                })
                .build());

        // Action toggle, built with a literal false.
        communityTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Disconnect / Clear Token"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Clears the stored token and username."),
                        class_2561.method_43470("Your data in the sheet is not affected."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON and click Save to disconnect."))
                .setSaveConsumer(v -> {
                    // Returns at once when saved off.
                    if (!v) return;
                    ModConfig cfg = ModConfig.get();
                    // Clears the token, username and role. communityPendingApproval and
                    // communityEndpointUrl are not changed here.
                    cfg.communityToken = "";
                    cfg.communityUsername = "";
                    cfg.communityRole = "";
                    // Saved immediately, so the cleared token is persisted even though the saving
                    // runnable may already have run.
                    AutoConfig.getConfigHolder(ModConfig.class).save();
                    // The disconnect message needs field_1724 to be non-null; the clearing happens
                    // regardless.
                    class_310 mc = class_310.method_1551();
                    if (mc.field_1724 != null)
                        mc.field_1724.method_7353(class_2561.method_43470(
                                "§7[Blockgame+] Community token cleared. You are now disconnected."), false);
                })
                .build());

        // Plain text lines that explain when supply drops are shared; they store nothing.
        communityTab.addEntry(e.startTextDescription(class_2561.method_43470(
                "§8Supply drops are shared automatically when both")).build());
        // Second half of the same note.
        communityTab.addEntry(e.startTextDescription(class_2561.method_43470(
                "§8the endpoint URL and your token are set.")).build());

        // See who else is on the server (Blockgame+ players). Off by default
        // (privacy): opting in lets others see when you join/leave and you see theirs.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show who's online"), config.presenceEnabled)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Opt in to see when other Blockgame+ players join or leave"),
                        class_2561.method_43470("the server (and they'll see you). Use §f/bgplus online§7 for the list."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Off by default for privacy. Needs a community token."))
                .setSaveConsumer(v -> config.presenceEnabled = v)
                .build());

        // Rune vault + rune shops: barrels named "altar" feed a searchable rune
        // vault; barrels named `linked altar <code>` show a published rune shop.
        // Off = those barrels open as normal containers.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Rune Vault + Rune Shops"), config.runeVaultEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Name a barrel \"altar\" to build a searchable rune vault, and"),
                        class_2561.method_43470("\"linked altar <code>\" to browse a published rune shop."),
                        class_2561.method_43470("Off = those barrels open as normal containers."))
                .setSaveConsumer(v -> config.runeVaultEnabled = v)
                .build());

        // The community social hub (/bgplus social). Friends / Messages / Forums
        // are all gated behind this one toggle.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Social hub (Friends / Messages / Forums)"), config.socialEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Master switch for the social hub and its background polling."),
                        class_2561.method_43470("Off = /bgplus social won't open and nothing social is fetched."))
                .setSaveConsumer(v -> config.socialEnabled = v)
                .build());
        // Friend notification flag, on by default. It is separate from socialEnabled above.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Friend notifications"), config.socialNotificationsEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Pop a toast when someone sends you a friend request"),
                        class_2561.method_43470("or accepts one of yours. Needs a community token."))
                .setSaveConsumer(v -> config.socialNotificationsEnabled = v)
                .build());

        // Server bulletins shown on join + mod-only chat (red text). The board is
        // for everyone; modchat is hidden unless you're an admin.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show server board on join"), config.bulletinBoardEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Show new server bulletins when you join. §f/bgplus board§7 views them"),
                        class_2561.method_43470("anytime; admins post with §f/bgplus broadcast <message>§7."))
                .setSaveConsumer(v -> config.bulletinBoardEnabled = v)
                .build());
        // Discord <-> in-game chat bridge. On by default.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Discord chat bridge"), config.chatBridgeEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Mirror in-game general chat to/from the community Discord channel."),
                        class_2561.method_43470("Every connected member helps relay it (deduped server-side)."))
                .setSaveConsumer(v -> config.chatBridgeEnabled = v)
                .build());
        // Local-channel bridging flag, on by default. It is independent of chatBridgeEnabled
        // above.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Bridge local chat too"), config.chatBridgeLocal)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Also bridge the [LC] local channel, not just general."))
                .setSaveConsumer(v -> config.chatBridgeLocal = v)
                .build());

        // Chat GIFs - render gif URLs in chat, resolved through the team server.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Chat GIFs"), config.chatGifEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Render gifs in chat (resolved + normalized through the team server)."),
                        class_2561.method_43470("Tenor/Giphy links, Discord gifs and direct .gif URLs."))
                .setSaveConsumer(v -> config.chatGifEnabled = v)
                .build());
        // Inline flag, off by default, so by default gifs show as a hover tag.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show gifs inline in chat"), config.chatGifInline)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("On: the gif plays right in the chat flow."),
                        class_2561.method_43470("Off: a small [gif] tag you hover to preview (recommended)."))
                .setSaveConsumer(v -> config.chatGifInline = v)
                .build());
        // Bridged-gif flag, on by default.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Render bridged gifs"), config.chatGifFromBridge)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Render gif links that appear in normal/Discord-bridged chat."),
                        class_2561.method_43470("Off: only gifs shared via /bgplus gif are shown."))
                .setSaveConsumer(v -> config.chatGifFromBridge = v)
                .build());
        // Gif sharing flag, on by default.
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Allow gif sharing"), config.chatGifShareEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Send + receive gifs over the mod-only relay with §f/bgplus gif <url>§7."),
                        class_2561.method_43470("Non-mod players never see these - they stay out of public chat."))
                .setSaveConsumer(v -> config.chatGifShareEnabled = v)
                .build());

        // Community image emotes (:name: with a shared PNG).
        communityTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Community image emotes"), config.imageEmotesEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Render shared :name: image emotes inline in chat."),
                        class_2561.method_43470("Browse + add with §f/bgplus emotes§7."))
                .setSaveConsumer(v -> config.imageEmotesEnabled = v)
                .build());
        // The comparison ignores case, so "Admin" or "ADMIN" reveals these entries, while an empty
        // role hides them. The role comes from the stored config at build time.
        if ("admin".equalsIgnoreCase(config.communityRole)) {
            // Mod chat flag, default on, shown to admins only.
            communityTab.addEntry(e.startBooleanToggle(
                            class_2561.method_43470("Mod chat"), config.adminChatEnabled)
                    .setDefaultValue(true)
                    .setTooltip(
                            class_2561.method_43470("Red-text chat channel for admins/mods only."),
                            class_2561.method_43470("Send with §f/bgplus modchat <message>§7. Server-side gated."))
                    .setSaveConsumer(v -> config.adminChatEnabled = v)
                    .build());
            // Admin-only: pending-approval HUD badge. Defaults on.
            communityTab.addEntry(e.startBooleanToggle(
                            class_2561.method_43470("Pending-approval badge"), config.pendingWidgetEnabled)
                    .setDefaultValue(true)
                    .setTooltip(
                            class_2561.method_43470("Show a HUD badge with the count of players awaiting community"),
                            class_2561.method_43470("approval, and ping when a new request arrives. §f/bgplus pending§7"),
                            class_2561.method_43470("opens Manage Players. Drag/scale it in the HUD layout editor."))
                    .setSaveConsumer(v -> config.pendingWidgetEnabled = v)
                    .build());
        } // adminChatEnabled stays at its stored value for non-admins (hidden, not toggled)

        // Status line built from the stored flag at build time. It changes only after the upload
        // finishes and the screen is built again.
        String uploadStatus = config.communityHistoryUploaded
                ? "§aHistorical data: already uploaded"
                : "§7Historical data: not yet uploaded";
        // Read-only status line; it stores nothing.
        communityTab.addEntry(e.startTextDescription(class_2561.method_43470(uploadStatus)).build());

        // Action toggle, built with a literal false.
        communityTab.addEntry(e.startBooleanToggle(class_2561.method_43470("Upload Existing Data"), false)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Uploads your locally recorded loot records"),
                        class_2561.method_43470("and supply drops to the community sheet."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Fishing history is skipped (no server-side"),
                        class_2561.method_43470("dedup - only new catches go forward)."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Safe to run again - the sheet deduplicates"),
                        class_2561.method_43470("by coords + timestamp automatically."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Toggle ON and click Save to start."),
                        class_2561.method_43470("Progress appears in chat."))
                .setSaveConsumer(v -> {
                    // Returns at once when saved off.
                    if (!v) return;
                    ModConfig cfg = ModConfig.get();
                    // A blank token stops the upload with a message, before any records are
                    // collected.
                    if (cfg.communityToken.isBlank()) {
                        class_310 mc = class_310.method_1551();
                        if (mc.field_1724 != null)
                            mc.field_1724.method_7353(class_2561.method_43470("§c[Blockgame+] Connect to the community sheet first."), false);
                        return;
                    }

                    // The object from class_310.method_1551() is kept for the progress message and
                    // for the completion callback below.
                    class_310 mc = class_310.method_1551();

                    // Collect all locally recorded records
                    List<LootRecord> allLoot = new ArrayList<>();
                    // Gathers records for every TrackedDimension, passing 0L to query. Together
                    // with the list built just above, this gives one combined list for all
                    // dimensions.
                    for (TrackedDimension dim : TrackedDimension.values()) {
                        allLoot.addAll(LootStatsTracker.get().query(dim.id, 0L));
                    }
                    // All known supply drops, collected before anything is sent.
                    List<SupplyDropTracker.SupplyDrop> allDrops =
                            SupplyDropTracker.get().allDrops();

                    // The counts are taken before sending, for the starting message only. The
                    // completion message uses the counts reported back by the bulk calls.
                    int lootCount = allLoot.size();
                    int dropsCount = allDrops.size();

                    // The starting message needs field_1724 to be non-null; the upload runs
                    // regardless.
                    if (mc.field_1724 != null)
                        mc.field_1724.method_7353(class_2561.method_43470(
                                "§7[Blockgame+] Uploading §f" + lootCount + "§7 loot records and §f"
                                        + dropsCount + "§7 supply drops... (this may take a minute)"), false);

                    // Upload supply drops first, then loot records
                    CommunityClient.bulkSubmitSupplyDrops(
                            cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                            allDrops,
                            (dAdded, dTotal) ->
                                    CommunityClient.bulkSubmitLootRecords(
                                            cfg.communityEndpointUrl, cfg.communityToken, cfg.communityUsername,
                                            allLoot,
                                            (lAdded, lTotal) -> mc.execute(() -> {
                                                // Reached only from the loot callback, which is
                                                // itself started from the supply-drop callback, so
                                                // the flag is set after both calls report back. It
                                                // is set whatever the added counts are, so 0/120
                                                // still marks history as uploaded.
                                                cfg.communityHistoryUploaded = true;
                                                // An explicit save so the uploaded flag persists
                                                // beyond this screen.
                                                AutoConfig.getConfigHolder(ModConfig.class).save();
                                                // The final message shows added/total for loot first
                                                // and supply drops second.
                                                if (mc.field_1724 != null)
                                                    mc.field_1724.method_7353(class_2561.method_43470(
                                                            "§a[Blockgame+] Upload complete - §f"
                                                                    + lAdded + "§a/" + lTotal + " loot records, §f"
                                                                    + dAdded + "§a/" + dTotal + " supply drops added to community sheet."), false);
                                            })));
                })
                .build());

        // ── Tab Supply Drop Tracker ───────────────────────────────────────────

        ConfigCategory supplyTab = builder.getOrCreateCategory(
                class_2561.method_43470("Supply Drop Tracker"));

        // Supply tracker flag, on by default.
        supplyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Enable Supply Drop Tracker"),
                        config.supplyDropTrackerEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Intercept supply-drop landing and"),
                        class_2561.method_43470("collection messages and record them."))
                .setSaveConsumer(v -> config.supplyDropTrackerEnabled = v)
                .build());

        // Absolute timestamp flag, off by default, so ages show as relative times.
        supplyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show Absolute Timestamps"),
                        config.supplyDropAbsoluteTimestamp)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Show exact MM/dd HH:mm (UTC) dates in"),
                        class_2561.method_43470("the Supply tab Age column instead of"),
                        class_2561.method_43470("relative times like '2h ago'."))
                .setSaveConsumer(v -> config.supplyDropAbsoluteTimestamp = v)
                .build());

        // Match radius slider 4..64 blocks, default 16. If the distance is Euclidean over X and Z
        // as the tooltip says, a spot 10 and 12 blocks off on those axes is about 15.6 away and
        // falls inside the default.
        supplyTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Collection Match Radius"),
                        config.supplyDropMatchRadius, 4, 64)
                .setDefaultValue(16)
                .setTooltip(
                        class_2561.method_43470("Euclidean XZ distance (blocks) used"),
                        class_2561.method_43470("to match 'opened at' player position"),
                        class_2561.method_43470("to the nearest known drop landing site."))
                .setSaveConsumer(v -> config.supplyDropMatchRadius = v)
                .build());

        // ── Tab Action Bar Widget ─────────────────────────────────────────────
        ConfigCategory actionBarTab = builder.getOrCreateCategory(class_2561.method_43470("Action Bar"));

        // Movable action bar flag, off by default. The other entries in this category refine it.
        actionBarTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Enable Movable Action Bar"),
                        config.actionBarEnabled)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Relocate the server's action-bar stats to a"),
                        class_2561.method_43470("draggable HUD widget (set position in the"),
                        class_2561.method_43470("HUD Layout editor)."))
                .setSaveConsumer(v -> config.actionBarEnabled = v)
                .build());

        // Mode selector, default WHOLE. Its labels come from the switch below rather than from
        // translation keys.
        actionBarTab.addEntry(e.startEnumSelector(
                        class_2561.method_43470("Layout Mode"),
                        ModConfig.ActionBarMode.class, config.actionBarMode)
                .setDefaultValue(ModConfig.ActionBarMode.WHOLE)
                .setTooltip(
                        class_2561.method_43470("WHOLE = one draggable block (keeps colors)."),
                        class_2561.method_43470("SPLIT = each stat individually draggable."))
                .setEnumNameProvider(v -> class_2561.method_43470(switch ((ModConfig.ActionBarMode) v) {
                    // This switch expression has no default branch, so adding a constant to
                    // ModConfig.ActionBarMode makes this stop compiling until a label is added.
                    case WHOLE -> "Whole line (one widget)";
                    case SPLIT -> "Split (each stat)";
                }))
                .setSaveConsumer(v -> config.actionBarMode = v)
                .build());

        // Hide-vanilla flag, on by default.
        actionBarTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Hide Vanilla Action Bar"),
                        config.actionBarHideVanilla)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Hide the vanilla action bar above the hotbar"),
                        class_2561.method_43470("while the widget is enabled."))
                .setSaveConsumer(v -> config.actionBarHideVanilla = v)
                .build());

        // Hotbar overlay hiding flag, off by default.
        actionBarTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Hide Hotbar Overlays (creative look)"),
                        config.actionBarHideHotbarOverlays)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Also hide health, armor, food, air, mount"),
                        class_2561.method_43470("health, and the XP bar/level above the hotbar"),
                        class_2561.method_43470("for a clean creative-style hotbar."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("The hotbar itself stays visible."))
                .setSaveConsumer(v -> config.actionBarHideHotbarOverlays = v)
                .build());

        // Air widget flag, on by default. Its tooltip ties it to the overlay-hiding option above.
        actionBarTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Air / Drowning Widget"),
                        config.airWidgetEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Restores an air indicator when 'Hide Hotbar Overlays'"),
                        class_2561.method_43470("is on. Auto-shows only while underwater. Position it in"),
                        class_2561.method_43470("the HUD Layout editor."))
                .setSaveConsumer(v -> config.airWidgetEnabled = v)
                .build());

        // Air widget scale 0.5..3.0, default 1.0.
        actionBarTab.addEntry(e.startFloatField(
                        class_2561.method_43470("Air Widget Scale"),
                        config.airWidgetScale)
                .setDefaultValue(1.0f)
                .setMin(0.5f)
                .setMax(3.0f)
                .setTooltip(class_2561.method_43470("Scale of the air/drowning widget (0.5-3.0). Or scroll over it in the layout editor."))
                .setSaveConsumer(v -> config.airWidgetScale = v)
                .build());

        // Action bar widget scale 0.5..3.0, default 1.0.
        actionBarTab.addEntry(e.startFloatField(
                        class_2561.method_43470("Widget Scale"),
                        config.actionBarScale)
                .setDefaultValue(1.0f)
                .setMin(0.5f)
                .setMax(3.0f)
                .setTooltip(class_2561.method_43470("Uniform scale of the action-bar widget (0.5-3.0)."))
                .setSaveConsumer(v -> config.actionBarScale = v)
                .build());

        // Regex stored as typed, with no compile check here. The tooltip treats blank as "show
        // all", and the default matches the same character that the channel widget's match field
        // uses.
        actionBarTab.addEntry(e.startStrField(
                        class_2561.method_43470("Exclude Stats (regex)"),
                        config.actionBarExcludeRegex)
                .setDefaultValue("✉")
                .setTooltip(
                        class_2561.method_43470("Stats whose text matches this regex are hidden from"),
                        class_2561.method_43470("the widget. Default \"✉\" hides the chat-channel"),
                        class_2561.method_43470("segment (it has its own widget). Blank = show all."))
                .setSaveConsumer(v -> config.actionBarExcludeRegex = v)
                .build());

        // Background panel flag, off by default.
        actionBarTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Background Panel"),
                        config.actionBarBackground)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Draw a semi-transparent panel behind the widget"),
                        class_2561.method_43470("(behind each stat in Split mode) for readability."))
                .setSaveConsumer(v -> config.actionBarBackground = v)
                .build());

        // Vertical stack flag, off by default. Its label says it applies in WHOLE mode.
        actionBarTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Vertical Stack (Whole mode)"),
                        config.actionBarVertical)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("In Whole mode, stack each stat on its own line"),
                        class_2561.method_43470("instead of one horizontal line."))
                .setSaveConsumer(v -> config.actionBarVertical = v)
                .build());

        // Flash flag, on by default. The flash targets the segment named by the match field below.
        actionBarTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Flash On Change"),
                        config.actionBarFlashEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Flash a stat's color when its value changes:"),
                        class_2561.method_43470("drops = hurt color, rises = heal color."),
                        class_2561.method_43470("Targets the stat matching the field below."))
                .setSaveConsumer(v -> config.actionBarFlashEnabled = v)
                .build());

        // Substring to match, not a regex, per its tooltip.
        actionBarTab.addEntry(e.startStrField(
                        class_2561.method_43470("Flash Stat Match"),
                        config.actionBarFlashMatch)
                .setDefaultValue("❤")
                .setTooltip(class_2561.method_43470("Which stat to flash (substring). Default ❤ = health."))
                .setSaveConsumer(v -> config.actionBarFlashMatch = v)
                .build());

        // Hex text stored as typed, with no format check here; default "8B0000".
        actionBarTab.addEntry(e.startStrField(
                        class_2561.method_43470("Hurt Color (hex)"),
                        config.actionBarHurtColor)
                .setDefaultValue("8B0000")
                .setTooltip(class_2561.method_43470("Hex color flashed when the value drops. Default 8B0000 (dark red)."))
                .setSaveConsumer(v -> config.actionBarHurtColor = v)
                .build());

        // Heal colour hex, default "55FF55", also stored without a check.
        actionBarTab.addEntry(e.startStrField(
                        class_2561.method_43470("Heal Color (hex)"),
                        config.actionBarHealColor)
                .setDefaultValue("55FF55")
                .setTooltip(class_2561.method_43470("Hex color flashed when the value rises. Default 55FF55 (green)."))
                .setSaveConsumer(v -> config.actionBarHealColor = v)
                .build());

        // Flash duration slider 1..5 seconds, default 1.
        actionBarTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Flash Duration (s)"),
                        config.actionBarFlashSeconds, 1, 5)
                .setDefaultValue(1)
                .setTooltip(class_2561.method_43470("How long a change-flash lasts before reverting."))
                .setSaveConsumer(v -> config.actionBarFlashSeconds = v)
                .build());

        // Colour overrides written as "match=hex" strings. The entry edits a copy, and the
        // consumer stores a fresh ArrayList.
        actionBarTab.addEntry(e.startStrList(
                        class_2561.method_43470("Static Stat Colors"),
                        new ArrayList<>(config.actionBarStatColors))
                .setDefaultValue(new ArrayList<>())
                .setTooltip(
                        class_2561.method_43470("Per-stat color overrides as \"match=hex\""),
                        class_2561.method_43470("e.g. 🧪=55AAFF turns hydration light blue."),
                        class_2561.method_43470("Empty = keep the server's colors."))
                .setSaveConsumer(v -> config.actionBarStatColors = new ArrayList<>(v))
                .build());

        // The default "\\s{2,}" matches runs of two or more whitespace characters, so "A  B   C"
        // splits into A, B and C while "A B" stays whole.
        actionBarTab.addEntry(e.startStrField(
                        class_2561.method_43470("Split Regex"),
                        config.actionBarSplitRegex)
                .setDefaultValue("\\s{2,}")
                .setTooltip(
                        class_2561.method_43470("SPLIT mode only - regex used to break the"),
                        class_2561.method_43470("action-bar line into individual stats."),
                        class_2561.method_43470("Default splits on runs of 2+ spaces."))
                .setSaveConsumer(v -> config.actionBarSplitRegex = v)
                .build());

        // Positioning hint text; it stores nothing.
        actionBarTab.addEntry(e.startTextDescription(
                        class_2561.method_43470("§7Position the widget(s) in the HUD Layout editor (bind a key in Controls, or open it from Settings).")).build());

        // Self low-health alert - separate from the party low-health alert below.
        actionBarTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Self Low-Health Alert"), config.selfLowHealthNotify)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Play a sound when YOUR OWN health (the action-bar ❤)"),
                        class_2561.method_43470("drops below the threshold. Works even when not in a party."))
                .setSaveConsumer(v -> config.selfLowHealthNotify = v)
                .build());
        // Threshold slider 5..95 percent, default 30. This self alert is stored separately from
        // the party low-health threshold, whose default is 40.
        actionBarTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Self Low-Health Threshold %"), config.selfLowHealthThreshold, 5, 95)
                .setDefaultValue(30)
                .setTooltip(class_2561.method_43470("Alert when you are at or below this % health."))
                .setSaveConsumer(v -> config.selfLowHealthThreshold = v)
                .build());
        // Source selector, default VANILLA, with no tooltip.
        actionBarTab.addEntry(e.startEnumSelector(
                        class_2561.method_43470("Self Low-Health Sound Source"), ModConfig.SoundSource.class,
                        config.selfLowHealthSoundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.soundSource." + v.name()))
                .setSaveConsumer(v -> config.selfLowHealthSoundSource = v)
                .build());
        // Suggestion-mode dropdown over VANILLA_SOUNDS, default pling.
        actionBarTab.addEntry(e.startDropdownMenu(
                        class_2561.method_43470("Self Low-Health Vanilla Sound"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.selfLowHealthVanillaSound, s -> s))
                .setSelections(VANILLA_SOUNDS)
                .setDefaultValue("minecraft:block.note_block.pling")
                .setTooltip(class_2561.method_43470("Sound event id (used when source = Vanilla)."))
                .setSaveConsumer(v -> config.selfLowHealthVanillaSound = v)
                .setSuggestionMode(true)
                .build());
        // Custom file name, default "lowhealth.ogg". Its tooltip names the party-sounds folder,
        // which the test below also passes.
        actionBarTab.addEntry(e.startStrField(
                        class_2561.method_43470("Self Low-Health Custom Sound File"), config.selfLowHealthSoundFile)
                .setDefaultValue("lowhealth.ogg")
                .setTooltip(class_2561.method_43470("File in the 'party-sounds' folder (used when source = Custom)."))
                .setSaveConsumer(v -> config.selfLowHealthSoundFile = v)
                .build());
        // Volume slider 0..100, default 90.
        actionBarTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Self Low-Health Alert Volume"), config.selfLowHealthVolume, 0, 100)
                .setDefaultValue(90)
                .setTooltip(class_2561.method_43470("Volume of your own low-health alert (0-100)."))
                .setSaveConsumer(v -> config.selfLowHealthVolume = v)
                .build());
        // Test toggle, built with a literal false. It passes the self low-health fields and
        // "party-sounds".
        actionBarTab.addEntry(e.startBooleanToggle(class_2561.method_43470("▶ Test Self Low-Health Sound"), false)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Toggle ON + Save to play your low-health sound once."))
                .setSaveConsumer(v -> { if (v) AlertSound.test(config.selfLowHealthSoundSource,
                        config.selfLowHealthVanillaSound, "party-sounds", config.selfLowHealthSoundFile,
                        config.selfLowHealthVolume); })
                .build());

        // ── Tab: Chat Channel ─────────────────────────────────────────────────────────
        ConfigCategory channelTab = builder.getOrCreateCategory(class_2561.method_43470("Chat Channel"));

        // Channel widget flag, off by default.
        channelTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Channel Widget"), config.chatChannelEnabled)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Show the current chat channel (the ✉ part of"),
                        class_2561.method_43470("the action bar) as its own movable widget,"),
                        class_2561.method_43470("separate from the rest of the action bar."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Position it in the HUD Layout editor."))
                .setSaveConsumer(v -> config.chatChannelEnabled = v)
                .build());

        // Channel match substring, default the same character as the action bar exclude default.
        channelTab.addEntry(e.startStrField(
                        class_2561.method_43470("Channel Match"), config.chatChannelMatch)
                .setDefaultValue("✉")
                .setTooltip(class_2561.method_43470("Which action-bar segment is the channel (substring). Default ✉."))
                .setSaveConsumer(v -> config.chatChannelMatch = v)
                .build());

        // Channel widget scale 0.5..3.0, default 1.0.
        channelTab.addEntry(e.startFloatField(
                        class_2561.method_43470("Widget Scale"), config.chatChannelScale)
                .setDefaultValue(1.0f)
                .setMin(0.5f)
                .setMax(3.0f)
                .setTooltip(class_2561.method_43470("Scale of the channel widget (0.5-3.0)."))
                .setSaveConsumer(v -> config.chatChannelScale = v)
                .build());

        // Input tint flag, on by default.
        channelTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Color Chat Input By Channel"), config.chatChannelColorInput)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("While typing, tint the chat box text to match"),
                        class_2561.method_43470("the current channel - so it's obvious which"),
                        class_2561.method_43470("channel you're about to send to."))
                .setSaveConsumer(v -> config.chatChannelColorInput = v)
                .build());

        // Entries are "keyword=hex" strings, and four are given as defaults. The entry edits a
        // copy, and the consumer stores a fresh ArrayList.
        channelTab.addEntry(e.startStrList(
                        class_2561.method_43470("Channel Colors"),
                        new ArrayList<>(config.chatChannelColors))
                .setDefaultValue(new ArrayList<>(List.of(
                        "town=55AAFF", "nation=FFFF55", "party=FF55FF", "local=AAAAAA")))
                .setTooltip(
                        class_2561.method_43470("\"keyword=hex\" - keyword is matched against the"),
                        class_2561.method_43470("channel text. e.g. town=55AAFF (light blue)."),
                        class_2561.method_43470("Unmatched channels (general) use the default color."))
                .setSaveConsumer(v -> config.chatChannelColors = new ArrayList<>(v))
                .build());

        // Chat-open-only flag, off by default.
        channelTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Only Show While Chatting"), config.chatChannelOnlyWhenChatOpen)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Hide the channel widget during normal play and"),
                        class_2561.method_43470("only show it while the chat box is open."))
                .setSaveConsumer(v -> config.chatChannelOnlyWhenChatOpen = v)
                .build());

        // Click-to-swap flag, off by default. It cycles through the ordered command list below.
        channelTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Click To Swap Channel"), config.chatChannelClickSwap)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("While chat is open, click the channel widget to"),
                        class_2561.method_43470("cycle to the next channel (runs the next command"),
                        class_2561.method_43470("in the list below). Pairs well with the option above."))
                .setSaveConsumer(v -> config.chatChannelClickSwap = v)
                .build());

        // Five default commands in cycle order. The tooltip says the leading slash is optional.
        // The consumer stores a fresh ArrayList copy.
        channelTab.addEntry(e.startStrList(
                        class_2561.method_43470("Channel Swap Commands"),
                        new ArrayList<>(config.chatChannelCycleCommands))
                .setDefaultValue(new ArrayList<>(List.of(
                        "/townychat:g", "/townychat:lc", "/townychat:tc", "/townychat:nc", "/townychat:pc")))
                .setTooltip(
                        class_2561.method_43470("Ordered commands a click cycles through, one per"),
                        class_2561.method_43470("channel. Leading slash optional. Defaults to"),
                        class_2561.method_43470("Blockgame's TownyChat commands"),
                        class_2561.method_43470("(g=general, lc=local, tc=town, nc=nation, pc=party)."))
                .setSaveConsumer(v -> config.chatChannelCycleCommands = new ArrayList<>(v))
                .build());

        // ── Tab : Party HUD ───────────────────────────────────────────────────
        ConfigCategory partyTab = builder.getOrCreateCategory(class_2561.method_43470("Party HUD"));

        // Party HUD flag, off by default.
        partyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Party HUD"), config.partyHudEnabled)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Show a roster of your current party with each"),
                        class_2561.method_43470("member's skin face and a live health bar."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Roster comes from /p (read silently); health is"),
                        class_2561.method_43470("read from members' entities, so it only fills"),
                        class_2561.method_43470("while they're loaded / in render range."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Position it in the HUD Layout editor."))
                .setSaveConsumer(v -> config.partyHudEnabled = v)
                .build());

        // Custom in-game party management screen (replaces Blockgame's party chest).
        partyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Custom Party Screen"), config.partyScreenEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Replace Blockgame's party chest menu with a guide-style"),
                        class_2561.method_43470("screen: roster with level/town/nation, plus kick, promote,"),
                        class_2561.method_43470("invite, privacy, rename and leave. Off = vanilla menu."))
                .setSaveConsumer(v -> config.partyScreenEnabled = v)
                .build());

        // Face icon flag, on by default.
        partyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show Face Icons"), config.partyShowFace)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Render each member's skin face beside their name."))
                .setSaveConsumer(v -> config.partyShowFace = v)
                .build());

        // Health bar flag, on by default.
        partyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show Health Bars"), config.partyShowHealth)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Show a live health bar per member. Only fills when"),
                        class_2561.method_43470("the member is loaded/in range (server limitation)."))
                .setSaveConsumer(v -> config.partyShowHealth = v)
                .build());

        // Show-self flag, off by default.
        partyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show Yourself"), config.partyShowSelf)
                .setDefaultValue(false)
                .setTooltip(
                        class_2561.method_43470("Include your own row in the party widget, with accurate"),
                        class_2561.method_43470("health - handy for tracking your own HP while watching the team."))
                .setSaveConsumer(v -> config.partyShowSelf = v)
                .build());

        // Header flag, on by default. The member-count toggle below concerns text inside this
        // header.
        partyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show Header"), config.partyShowHeader)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show a header line with the party name + member count."))
                .setSaveConsumer(v -> config.partyShowHeader = v)
                .build());

        // Member count flag, on by default.
        partyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show Member Count"), config.partyShowCount)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Show the member count \"(N)\" next to the party name in the header."))
                .setSaveConsumer(v -> config.partyShowCount = v)
                .build());

        // Buff icon flag, on by default.
        partyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Show Buff Icons"), config.partyShowBuffs)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Show little icons of each member's active buffs"),
                        class_2561.method_43470("beside their name. Shared over the relay (needs"),
                        class_2561.method_43470("Profile Buffs enabled on their client)."))
                .setSaveConsumer(v -> config.partyShowBuffs = v)
                .build());

        // Widget scale 0.5..3.0, default 1.0.
        partyTab.addEntry(e.startFloatField(
                        class_2561.method_43470("Widget Scale"), config.partyWidgetScale)
                .setDefaultValue(1.0f)
                .setMin(0.5f)
                .setMax(3.0f)
                .setTooltip(class_2561.method_43470("Scale of the party widget (0.5-3.0). Or scroll over it in the layout editor."))
                .setSaveConsumer(v -> config.partyWidgetScale = v)
                .build());

        // Glow flag, on by default.
        partyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Glow Party Members"), config.partyGlowEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Give party members a client-side glowing outline"),
                        class_2561.method_43470("(visible through walls). Purely cosmetic - only"),
                        class_2561.method_43470("you see it."))
                .setSaveConsumer(v -> config.partyGlowEnabled = v)
                .build());

        // Glow colour as RRGGBB text, default "55AAFF", stored without a format check.
        partyTab.addEntry(e.startStrField(
                        class_2561.method_43470("Glow Color"), config.partyGlowColor)
                .setDefaultValue("55AAFF")
                .setTooltip(class_2561.method_43470("Outline color as RRGGBB hex. Default 55AAFF (light blue)."))
                .setSaveConsumer(v -> config.partyGlowColor = v)
                .build());

        // Death alert flag, on by default.
        partyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Death Alert"), config.partyDeathNotify)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Play a sound when a party member dies."),
                        class_2561.method_43470("(Their entity must be loaded / in range to detect it.)"))
                .setSaveConsumer(v -> config.partyDeathNotify = v)
                .build());

        // Source selector, default VANILLA, with labels from the shared soundSource prefix.
        partyTab.addEntry(e.startEnumSelector(
                class_2561.method_43470("Death Sound Source"), ModConfig.SoundSource.class, config.partyDeathSoundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.soundSource." + v.name()))
                .setSaveConsumer(v -> config.partyDeathSoundSource = v).build());

        // The default id is not in VANILLA_SOUNDS; suggestion mode is what lets the field hold an
        // id from outside the list.
        partyTab.addEntry(e.startDropdownMenu(
                        class_2561.method_43470("Death Vanilla Sound"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.partyDeathVanillaSound, s -> s))
                .setSelections(VANILLA_SOUNDS)
                .setDefaultValue("minecraft:entity.wither.spawn")
                .setTooltip(class_2561.method_43470("Sound event id (used when source = Vanilla)."))
                .setSaveConsumer(v -> config.partyDeathVanillaSound = v)
                .setSuggestionMode(true)
                .build());

        // Custom file name, default "death.ogg".
        partyTab.addEntry(e.startStrField(
                        class_2561.method_43470("Death Custom Sound File"), config.partyDeathSoundFile)
                .setDefaultValue("death.ogg")
                .setTooltip(class_2561.method_43470("File in the 'party-sounds' folder (used when source = Custom)."))
                .setSaveConsumer(v -> config.partyDeathSoundFile = v)
                .build());

        // Volume slider 0..100, default 70.
        partyTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Death Alert Volume"), config.partyDeathVolume, 0, 100)
                .setDefaultValue(70)
                .setTooltip(class_2561.method_43470("Death-alert volume (0-100)."))
                .setSaveConsumer(v -> config.partyDeathVolume = v).build());

        // Test toggle, built with a literal false. It passes the party death fields and
        // "party-sounds".
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("▶ Test Death Sound"), false)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Toggle ON + Save to play the death-alert sound once."))
                .setSaveConsumer(v -> { if (v) AlertSound.test(config.partyDeathSoundSource,
                        config.partyDeathVanillaSound, "party-sounds", config.partyDeathSoundFile,
                        config.partyDeathVolume); })
                .build());

        // Party low-health flag, on by default.
        partyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Low-Health Alert"), config.partyLowHealthNotify)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Play a sound + flash a member red when their health"),
                        class_2561.method_43470("drops below the threshold. Great for healers."))
                .setSaveConsumer(v -> config.partyLowHealthNotify = v)
                .build());

        // Threshold slider 5..95 percent, default 40. By the tooltip's "at or below" rule, a
        // member at exactly 40 percent triggers the alert.
        partyTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Low-Health Threshold %"), config.partyLowHealthThreshold, 5, 95)
                .setDefaultValue(40)
                .setTooltip(class_2561.method_43470("Alert when a member is at or below this % health."))
                .setSaveConsumer(v -> config.partyLowHealthThreshold = v)
                .build());

        // Source selector, default VANILLA, with no tooltip.
        partyTab.addEntry(e.startEnumSelector(
                class_2561.method_43470("Low-Health Sound Source"), ModConfig.SoundSource.class, config.partyLowHealthSoundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.soundSource." + v.name()))
                .setSaveConsumer(v -> config.partyLowHealthSoundSource = v).build());

        // Suggestion-mode dropdown over VANILLA_SOUNDS, default pling.
        partyTab.addEntry(e.startDropdownMenu(
                        class_2561.method_43470("Low-Health Vanilla Sound"),
                        DropdownMenuBuilder.TopCellElementBuilder.of(config.partyLowHealthVanillaSound, s -> s))
                .setSelections(VANILLA_SOUNDS)
                .setDefaultValue("minecraft:block.note_block.pling")
                .setTooltip(class_2561.method_43470("Sound event id (used when source = Vanilla)."))
                .setSaveConsumer(v -> config.partyLowHealthVanillaSound = v)
                .setSuggestionMode(true)
                .build());

        // Custom file name, default "lowhealth.ogg", the same default as the self alert.
        partyTab.addEntry(e.startStrField(
                        class_2561.method_43470("Low-Health Custom Sound File"), config.partyLowHealthSoundFile)
                .setDefaultValue("lowhealth.ogg")
                .setTooltip(class_2561.method_43470("File in the 'party-sounds' folder (used when source = Custom)."))
                .setSaveConsumer(v -> config.partyLowHealthSoundFile = v)
                .build());

        // Volume slider 0..100, default 80.
        partyTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Low-Health Alert Volume"), config.partyLowHealthVolume, 0, 100)
                .setDefaultValue(80)
                .setTooltip(class_2561.method_43470("Volume of the party low-health alert (0-100)."))
                .setSaveConsumer(v -> config.partyLowHealthVolume = v).build());

        // Test toggle, built with a literal false. It passes the party low-health fields and
        // "party-sounds".
        partyTab.addEntry(e.startBooleanToggle(class_2561.method_43470("▶ Test Low-Health Sound"), false)
                .setDefaultValue(false)
                .setTooltip(class_2561.method_43470("Toggle ON + Save to play the low-health sound once."))
                .setSaveConsumer(v -> { if (v) AlertSound.test(config.partyLowHealthSoundSource,
                        config.partyLowHealthVanillaSound, "party-sounds", config.partyLowHealthSoundFile,
                        config.partyLowHealthVolume); })
                .build());

        // Party pings (in-world ping markers, relayed to mod teammates)
        partyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Party Pings"), config.partyPingEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Drop an in-world marker for party members who also"),
                        class_2561.method_43470("run the mod (bind a key in Controls). Relayed via the"),
                        class_2561.method_43470("community backend - invisible to non-mod players."),
                        class_2561.method_43470(""),
                        class_2561.method_43470("Requires being connected (a community token) + a party."))
                .setSaveConsumer(v -> config.partyPingEnabled = v).build());
        // Ping duration slider 5..120 seconds, default 30.
        partyTab.addEntry(e.startIntSlider(
                        class_2561.method_43470("Ping Duration (s)"), config.partyPingDurationSeconds, 5, 120)
                .setDefaultValue(30)
                .setTooltip(class_2561.method_43470("How long a ping stays on-screen after it's last seen."))
                .setSaveConsumer(v -> config.partyPingDurationSeconds = v).build());
        // Ping sound flag, on by default.
        partyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Ping Sound"), config.partyPingSound)
                .setDefaultValue(true)
                .setTooltip(class_2561.method_43470("Play a sound when a teammate drops a new ping (and when you ping)."))
                .setSaveConsumer(v -> config.partyPingSound = v).build());
        // Source selector, default VANILLA. No vanilla-id field follows, only the custom file.
        partyTab.addEntry(e.startEnumSelector(
                        class_2561.method_43470("Ping Sound Source"), ModConfig.SoundSource.class, config.partyPingSoundSource)
                .setDefaultValue(ModConfig.SoundSource.VANILLA)
                .setEnumNameProvider(v -> class_2561.method_43471("text.autoconfig.bgplus.option.soundSource." + v.name()))
                .setTooltip(class_2561.method_43470("Default sound, or a custom file. Only affects your client."))
                .setSaveConsumer(v -> config.partyPingSoundSource = v).build());
        // Custom file name, default "ping.ogg".
        partyTab.addEntry(e.startStrField(
                        class_2561.method_43470("Ping Custom Sound File"), config.partyPingSoundFile)
                .setDefaultValue("ping.ogg")
                .setTooltip(class_2561.method_43470("File in the 'party-sounds' folder (used when source = Custom)."))
                .setSaveConsumer(v -> config.partyPingSoundFile = v).build());

        // Party relay (real-time health via a self-hosted server)
        partyTab.addEntry(e.startBooleanToggle(
                        class_2561.method_43470("Real-Time Relay (live health)"), config.partyRelayEnabled)
                .setDefaultValue(true)
                .setTooltip(
                        class_2561.method_43470("Connect to a self-hosted relay so members self-report"),
                        class_2561.method_43470("accurate health (any range, sub-second) instead of the"),
                        class_2561.method_43470("laggy/limited entity read. Falls back automatically when"),
                        class_2561.method_43470("the relay is offline. Requires a community token + party."))
                .setSaveConsumer(v -> config.partyRelayEnabled = v)
                .build());

        // Relay address stored exactly as typed, with no trimming or scheme check.
        partyTab.addEntry(e.startStrField(
                        class_2561.method_43470("Relay URL"), config.partyRelayUrl)
                .setDefaultValue("wss://relay.teamserver.example/party")
                .setTooltip(class_2561.method_43470("WebSocket URL, e.g. ws://your-host:port/party"))
                .setSaveConsumer(v -> config.partyRelayUrl = v)
                .build());

        // Builds the screen from all the categories and entries added above, with the saving
        // runnable attached.
        return builder.build();
    }

    /**
     * This switch expression has no default branch, so adding a constant to ModConfig.TooltipKey
     * makes this stop compiling until a label is added. Both key selectors use it.
     */
    private static String tooltipKeyLabel(ModConfig.TooltipKey k) {
        return switch (k) {
            case CONTROL -> "Ctrl";
            case SHIFT -> "Shift";
            case ALT -> "Alt";
            case NONE -> "None (always on)";
        };
    }

    /**
     * Exhaustive switch over ModConfig.CosmeticTime. A new constant needs a label here before the
     * code compiles.
     */
    private static String cosmeticTimeLabel(ModConfig.CosmeticTime t) {
        return switch (t) {
            case OFF -> "Off (real time)";
            case DAWN -> "Dawn";
            case GOLDEN_HOUR -> "Golden Hour";
            case NOON -> "Noon";
            case DUSK -> "Dusk";
            case BLUE_HOUR -> "Blue Hour";
            case MIDNIGHT -> "Midnight";
        };
    }

    /**
     * Exhaustive switch over ModConfig.CosmeticWeather, with the same rule for new constants.
     */
    private static String cosmeticWeatherLabel(ModConfig.CosmeticWeather w) {
        return switch (w) {
            case OFF -> "Off (real weather)";
            case CLEAR -> "Clear";
            case RAIN -> "Rain / Snow";
            case THUNDER -> "Thunderstorm";
        };
    }

    // Word-wraps a translated tooltip into lines of at most TOOLTIP_WRAP_CHARS characters.
    private static class_2561[] tooltip(String key) {
        // The translated text is resolved once when each entry is built. Every tooltip(...) entry
        // on this screen gets its lines through this method.
        String text = class_2561.method_43471(key).getString();
        List<class_2561> lines = new ArrayList<>();
        // Splits on single spaces, so two spaces in a row give an empty word. An empty word is
        // appended as an extra space, which keeps the gap.
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            // Starts a new line only if the current line is non-empty and adding a space plus the
            // word would go past 45. A word longer than 45 on its own is never split.
            if (!line.isEmpty() && line.length() + 1 + word.length() > TOOLTIP_WRAP_CHARS) {
                lines.add(class_2561.method_43470(line.toString()));
                // The word that did not fit starts the next line.
                line = new StringBuilder(word);
            } else {
                // The separating space is added only between words, so no line begins with a
                // space.
                if (!line.isEmpty()) line.append(' ');
                line.append(word);
            }
        }
        // Flushes the last partial line. For empty text the loop only appends an empty word, the
        // line stays empty, and the method returns an empty array.
        if (!line.isEmpty()) lines.add(class_2561.method_43470(line.toString()));
        return lines.toArray(new class_2561[0]);
    }
}
