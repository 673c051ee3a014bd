package cody.bgplus.client;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Adds the mod's own screens to Blur+'s {@code forceDisabledScreens} list in {@code blur.json},
 * so they are not background-blurred when Blur+ is installed.
 */
@Environment(EnvType.CLIENT)
public final class BlurCompat {

    private BlurCompat() {}

    /**
     * Pretty printing keeps the rewritten blur.json readable when users edit it by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** Every screen the mod opens that should be excluded from Blur+'s background blur. */
    private static final String[] SCREENS = {
            "cody.bgplus.client.gui.HudLayoutScreen",
            "cody.bgplus.client.gui.StatsScreen",
            "cody.bgplus.client.gui.TeleportMenuScreen",
            "cody.bgplus.client.gui.TeleportEditScreen",
            "cody.bgplus.client.gui.AdminPlayersScreen",
            "cody.bgplus.client.gui.PartyScreen",
            "cody.bgplus.client.gui.PartyBrowserScreen",
            "cody.bgplus.client.gui.PartyCreationScreen",
            "cody.bgplus.client.gui.RanksScreen",
            "cody.bgplus.client.gui.ColorPickerScreen",
            "cody.bgplus.client.gui.ProfileScreen",
            "cody.bgplus.client.gui.QuestScreen",
            "cody.bgplus.client.gui.QuestDetailScreen",
            "cody.bgplus.client.gui.AuctionScreen",
            "cody.bgplus.client.gui.AuctionConfirmScreen",
            "cody.bgplus.client.gui.DialogueScreen",
            "cody.bgplus.client.gui.DialogueDebugScreen",
            "cody.bgplus.client.gui.DialogueEditScreen",
            "cody.bgplus.client.gui.SkinEditScreen",
            "cody.bgplus.client.gui.ShopScreen",
            "cody.bgplus.client.gui.EmoteWheelScreen",
            "cody.bgplus.client.gui.EmoteBrowserScreen",
            "cody.bgplus.client.gui.EmoteModerationScreen",
            "cody.bgplus.client.map.MapScreen",
            "cody.bgplus.client.map.WaypointManagerScreen",
            "cody.bgplus.client.help.HelpScreen",
            "cody.bgplus.client.help.TourOverlay",
            "cody.bgplus.client.notify.NewsScreen",
            "cody.bgplus.client.gui.SocialScreen",
            "cody.bgplus.client.gui.EmoteScreen",
            "cody.bgplus.client.gui.VoiceRosterScreen",
            "cody.bgplus.client.gui.VoiceChannelBrowserScreen",
            "cody.bgplus.client.gui.VoiceChannelCreateScreen",
            "cody.bgplus.client.gui.VoiceChannelManageScreen",
            "cody.bgplus.client.gui.RuneLibraryScreen",
            "cody.bgplus.client.gui.ShopOrdersScreen",
    };

    /** Our own screen classes, derived from {@link #SCREENS} so the two can never drift out of sync.
     * Matched by exact class name. */
    private static final java.util.Set<String> OUR_SCREENS = new java.util.HashSet<>(
            java.util.Arrays.asList(SCREENS));

    /** True when {@code screen} is one of our own GUIs. */
    public static boolean isOurScreen(net.minecraft.class_437 screen) {
        // Matching is by exact runtime class name, so subclasses or anonymous subclasses of these
        // screens are not recognised.
        return screen != null && OUR_SCREENS.contains(screen.getClass().getName());
    }

    /** Mod ids under which Blur+ may be installed. */
    private static final String[] BLUR_MOD_IDS = { "blur", "blur-plus", "blurplus", "blurmod" };

    /** Silently applies the exclusions. */
    public static void ensureExcluded() { apply(); }

    /** Blur+ installed: checks the loader's mod registry by each known id, then falls back to
     * probing its main-config class. */
    private static boolean blurInstalled() {
        // Each id is tried in turn; the first one the loader reports as loaded is enough.
        for (String id : BLUR_MOD_IDS) {
            if (net.fabricmc.loader.api.FabricLoader.getInstance().isModLoaded(id)) return true;
        }
        // Any failure to load the class, including linkage errors, is taken to mean Blur+ is
        // absent rather than being allowed to propagate.
        try { Class.forName("eu.midnightdust.blur.config.BlurConfig"); return true; }
        catch (Throwable ignored) { return false; }
    }

    /**
     * Manual re-apply of the exclusions. Returns a chat message describing the outcome.
     */
    public static String reapply() {
        // Resolved again here so the "not detected" message can be returned before apply() repeats
        // the same check.
        Path blurJson = FabricLoader.getInstance().getConfigDir().resolve("blur.json");
        boolean existed = Files.exists(blurJson);
        // A config file already on disk counts as Blur+ being present even when no known mod id or
        // class is found, so a leftover blur.json is still updated.
        if (!existed && !blurInstalled()) {
            return "\u00a7e[Blockgame+] Blur+ not detected - nothing to fix.";
        }

        Result r = apply();

        // The switch covers every Result constant, so adding a new constant fails to compile until
        // it is given a message here.
        return switch (r) {
            case WROTE -> "\u00a7a[Blockgame+] Blur+ updated - Blockgame+ screens will no longer be blurred. "
                    + "\u00a77(Restart or relaunch if any are still blurred.)";
            case UNCHANGED -> "\u00a7a[Blockgame+] Blur+ already configured - Blockgame+ screens are excluded.";
            case NO_BLUR -> "\u00a7e[Blockgame+] Blur+ not detected - nothing to fix.";
            case ERROR -> "\u00a7c[Blockgame+] Couldn't update Blur+ config (see log).";
        };
    }

    private enum Result { WROTE, UNCHANGED, NO_BLUR, ERROR }

    /**
     * Merge every one of our screen classes into Blur+'s {@code forceDisabledScreens} list
     * (creating the file if Blur+ hasn't run yet), writing only if anything was missing. The
     * runtime guard short-circuits when neither the file nor any known blur mod-id is around, so
     * a user without Blur+ never gets a stray config written.
     */
    private static Result apply() {
        // Checked again rather than trusting the caller, so ensureExcluded() also never creates
        // the file for users without Blur+.
        Path blurJson = FabricLoader.getInstance().getConfigDir().resolve("blur.json");
        boolean existed = Files.exists(blurJson);
        if (!existed && !blurInstalled()) return Result.NO_BLUR;

        try {
            JsonObject root;
            if (existed) {
                JsonElement parsed = JsonParser.parseString(Files.readString(blurJson));
                // A file whose top level is not an object is replaced by a fresh object, which
                // discards its old contents on the next write.
                root = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            } else {
                root = new JsonObject();
            }

            // A missing key, or one that is not an array, starts an empty list that is attached to
            // the root before writing.
            JsonArray arr = root.has("forceDisabledScreens") && root.get("forceDisabledScreens").isJsonArray()
                    ? root.getAsJsonArray("forceDisabledScreens") : new JsonArray();

            java.util.Set<String> existing = new java.util.HashSet<>();
            for (JsonElement el : arr) {
                // Only primitive entries are counted as already present; objects or nested arrays
                // stay in the list but never match a screen name.
                if (el.isJsonPrimitive()) existing.add(el.getAsString());
            }
            boolean changed = false;
            for (String screen : SCREENS) {
                // Set.add returns false for names already present, so no duplicates are appended
                // and the order of existing entries is kept.
                if (existing.add(screen)) { arr.add(screen); changed = true; }
            }
            // When nothing was added the file is left untouched, so its timestamp and formatting
            // stay as they were.
            if (!changed) return Result.UNCHANGED;

            root.add("forceDisabledScreens", arr);
            Files.writeString(blurJson, GSON.toJson(root));
            BlockgamePlus.LOGGER.info("[Blockgame+] Registered HUD Layout editor with Blur+ exclusions ({}).",
                    existed ? "merged" : "created");
            return Result.WROTE;
        } catch (Exception e) {
            // Parse and IO failures are only logged, and the caller gets ERROR instead of an
            // exception.
            BlockgamePlus.LOGGER.warn("[Blockgame+] Could not update Blur+ config: {}", e.getMessage());
            return Result.ERROR;
        }
    }

}
