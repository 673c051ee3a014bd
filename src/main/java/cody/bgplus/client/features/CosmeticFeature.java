package cody.bgplus.client.features;

import cody.bgplus.client.config.ModConfig;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1959;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_5294;
import net.minecraft.class_6880;
import net.minecraft.class_7924;

/**
 * Client-only cosmetic visuals: time of day, weather, per-dimension sky and
 * forced biome. All state lives in ModConfig; these helpers just interpret it.
 *
 * effectsFor() hands out ONE cached sky-effects instance per sky kind rather
 * than creating a new one on every lookup.
 */
@Environment(EnvType.CLIENT)
public final class CosmeticFeature {
    private CosmeticFeature() {}

    /**
     * -1 means no frozen value is held; any negative counts as unset.
     */
    private static long frozenDayTime = -1;

    private static long presetTicks(ModConfig.CosmeticTime t) {
        return switch (t) {
            // Ticks within a 24000-tick day.
            case DAWN        -> 23_000L;   // just before sunrise
            case GOLDEN_HOUR -> 1_000L;
            case NOON        -> 6_000L;    // top of the sky
            case DUSK        -> 12_000L;   // sunset
            case BLUE_HOUR   -> 13_000L;
            case MIDNIGHT    -> 18_000L;
            default          -> -1L;       // OFF — time passes for real
        };
    }

    /** True while any time cosmetic is active. */
    public static boolean timeActive() {
        ModConfig c = ModConfig.get();
        return c.cosmeticTime != ModConfig.CosmeticTime.OFF || c.cosmeticFreezeTime;
    }

    /** The day-time the renderer should actually use, given the real day-time:
     *  either a fixed preset (re-anchored to the current day) or a frozen
     *  value held from the moment freezing was enabled. When no time
     *  cosmetic is active the real value is returned untouched. */
    public static long effectiveDayTime(long real) {
        ModConfig c = ModConfig.get();
        if (c.cosmeticTime != ModConfig.CosmeticTime.OFF) {
            // Clearing the frozen value here means that switching from a preset back to freeze
            // captures a fresh time instead of an old one.
            frozenDayTime = -1;
            // Keeps the current day count and replaces only the time of day: real 50500 with NOON
            // gives 48000 + 6000 = 54000. floorMod keeps this correct for negative values.
            return (real - Math.floorMod(real, 24_000L)) + presetTicks(c.cosmeticTime);
        }
        if (c.cosmeticFreezeTime) {
            // Captured on the first call after freezing starts and held until freeze is turned
            // off.
            if (frozenDayTime < 0) frozenDayTime = real;
            return frozenDayTime;
        }
        frozenDayTime = -1;
        return real;
    }

    // ---- weather ------------------------------------------------------------

    public static boolean weatherActive() {
        return ModConfig.get().cosmeticWeather != ModConfig.CosmeticWeather.OFF;
    }

    /** The forced rain level, or -1 to leave the server's rain alone. */
    public static float forcedRain() {
        return switch (ModConfig.get().cosmeticWeather) {
            case CLEAR -> 0f;
            case RAIN, THUNDER -> 1f;
            default -> -1f;
        };
    }

    /** The forced thunder level, or -1 to leave the server's thunder alone. */
    public static float forcedThunder() {
        return switch (ModConfig.get().cosmeticWeather) {
            case THUNDER -> 1f;
            case CLEAR, RAIN -> 0f;
            default -> -1f;
        };
    }

    // ---- per-dimension sky swap (end / nether / overworld) ------------------

    /** Which vanilla sky an override applies and renders with. */
    @Environment(EnvType.CLIENT)
    public enum SkyChoice { END, NETHER, OVERWORLD }

    /**
     * Built on first use instead of at class load.
     */
    private static class_5294 netherEffects;
    private static class_5294 endEffects;
    private static class_5294 overworldEffects;

    /** Created lazily and cached, so every lookup returns the same instance. */
    public static class_5294 effectsFor(SkyChoice s) {
        switch (s) {
            case END:
                if (endEffects == null) endEffects = new class_5294.class_5295();
                return endEffects;
            case OVERWORLD:
                if (overworldEffects == null) overworldEffects = new class_5294.class_5297();
                return overworldEffects;
            // Any choice that is neither END nor OVERWORLD falls through to the nether effects.
            default:
                if (netherEffects == null) netherEffects = new class_5294.class_5296();
                return netherEffects;
        }
    }

    public static boolean skySwapVanillaActive() {
        ModConfig c = ModConfig.get();
        return c.cosmeticSkyEnabled && c.cosmeticSkyVanilla && !c.cosmeticSkyMap.isEmpty();
    }

    /** The sky choice configured for a dimension, or null to leave it alone. */
    public static SkyChoice skyForDim(String dimId) {
        ModConfig c = ModConfig.get();
        if (!c.cosmeticSkyEnabled) return null;
        // Entries take the form "dimension-id CHOICE"; splitting on the last space lets the id
        // itself contain spaces. The first matching entry with a recognised choice wins, and an
        // unrecognised choice is skipped.
        for (String e : c.cosmeticSkyMap) {
            int sp = e.lastIndexOf(' ');
            if (sp > 0 && e.substring(0, sp).equals(dimId)) {
                String t = e.substring(sp + 1).trim();
                if (t.equalsIgnoreCase("END")) return SkyChoice.END;
                if (t.equalsIgnoreCase("NETHER")) return SkyChoice.NETHER;
                if (t.equalsIgnoreCase("OVERWORLD")) return SkyChoice.OVERWORLD;
            }
        }
        return null;
    }

    // ---- forced biome / season ----------------------------------------------

    public static boolean isBiomeForced() {
        return !ModConfig.get().cosmeticForceBiome.isEmpty();
    }

    private static String cachedBiomeId;
    private static class_6880<class_1959> cachedBiome;

    /** Drops the cached biome holder so it is looked up again on next use. */
    public static void invalidateBiome() { cachedBiomeId = null; cachedBiome = null; }

    /** The chosen fake biome holder, or null when not forced or the id doesn't
     *  resolve in the registry the client has loaded for THIS server. */
    public static class_6880<class_1959> forcedBiome() {
        String id = ModConfig.get().cosmeticForceBiome;
        if (id.isEmpty()) return null;
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null) return null;
        // The cache is keyed by the config id, so editing the id triggers a new lookup; a failed
        // lookup (null) is also retried on every call.
        if (!id.equals(cachedBiomeId) || cachedBiome == null) {
            // Ids that do not parse give null instead of throwing, so the biome stays unforced.
            class_2960 rl = class_2960.method_12829(id);
            cachedBiome = rl == null ? null
                : mc.field_1687.method_30349()
                    .method_46759(class_7924.field_41236)
                    .flatMap(r -> r.method_10223(rl))
                    .map(h -> (class_6880<class_1959>) h)
                    .orElse(null);
            // Only the id is remembered; a world or server change needs invalidateBiome, since a
            // holder from the old registry would otherwise be kept.
            cachedBiomeId = id;
        }
        return cachedBiome;
    }

    // ---- sky map editing ----------------------------------------------------

    public static void setSky(String dimId, SkyChoice choice) {
        ModConfig c = ModConfig.get();
        // Removes every existing entry for the dimension before adding, so each dimension has at
        // most one entry; a null choice only clears it.
        c.cosmeticSkyMap.removeIf(e -> {
            int sp = e.lastIndexOf(' ');
            return sp > 0 && e.substring(0, sp).equals(dimId);
        });
        // Setting a sky also switches the feature on, but clearing one never switches it off.
        if (choice != null) { c.cosmeticSkyMap.add(dimId + " " + choice.name()); c.cosmeticSkyEnabled = true; }
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }
}
