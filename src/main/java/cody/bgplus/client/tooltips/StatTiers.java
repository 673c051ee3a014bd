/*
 * Ranks item stat keys into tiers 1 to 3, after deciding whether an item counts as a profession
 * item or a combat item. classify takes a profession from the item id, or else from the first
 * profession whose experience or skill stat is present. It keeps that profession only if the stats
 * carry it, and the resulting Theme tells tier which pair of sets to search. The five sets are
 * static and reassignable, and load may replace any of them from a JSON file in the game
 * directory.
 */
package cody.bgplus.client.tooltips;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public final class StatTiers {
    private StatTiers() {
    }

    /**
     * Iteration order matters because professionFromId and dominantProfessionStat return the first
     * match in this order; every set is therefore built as a LinkedHashSet.
     */
    private static Set<String> PROFESSIONS = ordered(
            "HERBALISM", "MINING", "LOGGING", "FISHING", "ARCHAEOLOGY", "RUNECARVING",
            "COOKING", "ALCHEMY", "HUNTING");

    private static Set<String> PROFESSION_PRIMARY_EXTRA = ordered("GATHERING_SPEED");

    private static Set<String> PROFESSION_SECONDARY = ordered(
            "DEFENSE", "MAX_HEALTH", "DURABILITY_RESILIENCE");

    /**
     * DEFENSE and MAX_HEALTH are also in PROFESSION_SECONDARY, so they rank 1 on combat items but
     * 2 on profession items.
     */
    private static Set<String> COMBAT_PRIMARY = ordered(
            "WEAPON_DAMAGE", "MAGIC_DAMAGE", "PROJECTILE_DAMAGE", "ATTACK_DAMAGE",
            "PVE_DAMAGE", "PVP_DAMAGE", "HEALING_POWER", "DEFENSE", "MAX_HEALTH",
            "BLOCK_RATING", "BLOCK_POWER", "DAMAGE_REDUCTION", "PVE_DAMAGE_REDUCTION",
            "PVP_DAMAGE_REDUCTION");

    private static Set<String> COMBAT_SECONDARY = ordered(
            "CRITICAL_STRIKE_CHANCE", "CRITICAL_STRIKE_POWER", "ATTACK_SPEED",
            "COOLDOWN_REDUCTION", "HEALTH_REGENERATION", "HEALING_RECEIVED",
            "KNOCKBACK_RESISTANCE", "FALL_DAMAGE_REDUCTION", "MOVEMENT_SPEED",
            "BLOCK_COOLDOWN_REDUCTION", "PROJECTILE_DAMAGE_REDUCTION",
            "REDUCED_HUNGER", "DURABILITY_RESILIENCE", "SKILL_DAMAGE");

    @Environment(EnvType.CLIENT)
    public record Theme(@Nullable String profession) {
        public boolean isProfession() {
            return profession != null;
        }

        @Nullable
        public String profession() {
            return profession;
        }
    }

    private static final Set<String> EXP_PREFIX = ordered("ADDITIONAL_EXPERIENCE_");

    private static final Set<String> SKILL_PREFIX = ordered("SKILL_");

    /**
     * Example: id "mining_pick" with stats {SKILL_MINING} gives Theme("MINING"). The same id with
     * only DEFENSE gives Theme(null), because an id match alone is not enough without a stat that
     * carries the profession.
     */
    public static Theme classify(String itemId, Set<String> statKeys) {
        String prof = professionFromId(itemId);
        if (prof == null) {
            prof = dominantProfessionStat(statKeys);
        }
        if (prof != null && carriesProfession(statKeys, prof)) {
            return new Theme(prof);
        }
        return new Theme(null);
    }

    /**
     * A null key ranks lowest. With Theme("MINING"), SKILL_MINING gives 1, DEFENSE gives 2 and
     * ATTACK_SPEED gives 3. With Theme(null), DEFENSE gives 1 and ATTACK_SPEED gives 2. Skill or
     * experience stats of another profession fall to 3 on a profession item.
     */
    public static int tier(Theme theme, String statKey) {
        if (statKey == null) {
            return 3;
        }
        if (theme.isProfession()) {
            String p = theme.profession();
            if (statKey.equals("ADDITIONAL_EXPERIENCE_" + p)
                    || statKey.equals("SKILL_" + p)
                    || PROFESSION_PRIMARY_EXTRA.contains(statKey)) {
                return 1;
            }
            if (PROFESSION_SECONDARY.contains(statKey)) {
                return 2;
            }
            return 3;
        }
        if (COMBAT_PRIMARY.contains(statKey)) {
            return 1;
        }
        if (COMBAT_SECONDARY.contains(statKey)) {
            return 2;
        }
        return 3;
    }

    @Nullable
    private static String professionFromId(String itemId) {
        if (itemId == null) {
            return null;
        }
        // The profession must appear as a whole underscore-separated token. "MINING_HERBALISM_AXE"
        // yields HERBALISM because HERBALISM is checked first, while "REMINING" matches nothing.
        String up = itemId.toUpperCase(Locale.ROOT);
        for (String p : PROFESSIONS) {
            if (up.equals(p) || up.startsWith(p + "_") || up.contains("_" + p + "_")
                    || up.endsWith("_" + p)) {
                return p;
            }
        }
        return null;
    }

    @Nullable
    private static String dominantProfessionStat(Set<String> statKeys) {
        for (String p : PROFESSIONS) {
            if (statKeys.contains("ADDITIONAL_EXPERIENCE_" + p) || statKeys.contains("SKILL_" + p)) {
                return p;
            }
        }
        return null;
    }

    /**
     * GATHERING_SPEED counts as carrying any profession, so an item with it keeps whichever
     * profession its id or stats suggested.
     */
    private static boolean carriesProfession(Set<String> statKeys, String p) {
        return statKeys.contains("ADDITIONAL_EXPERIENCE_" + p)
                || statKeys.contains("SKILL_" + p)
                || statKeys.contains("GATHERING_SPEED");
    }

    /**
     * Gson target for stat-tiers.json. Any list left out of the file stays null, and the matching
     * set keeps its current contents.
     */
    @Environment(EnvType.CLIENT)
    private static final class Override {
        List<String> professions;
        List<String> professionPrimaryExtra;
        List<String> professionSecondary;
        List<String> combatPrimary;
        List<String> combatSecondary;
    }

    /**
     * Reading and parsing finish before any set is reassigned, so a malformed file only logs a
     * warning and leaves every set as it was. A missing file or a literal null document changes
     * nothing.
     */
    public static void load() {
        Path path = FabricLoader.getInstance().getGameDir()
                .resolve("bgplus/stat-tiers.json");
        if (!Files.exists(path)) {
            return;
        }
        try {
            Override o = new Gson().fromJson(Files.readString(path), Override.class);
            if (o == null) {
                return;
            }
            if (o.professions != null) PROFESSIONS = ordered(o.professions);
            if (o.professionPrimaryExtra != null) PROFESSION_PRIMARY_EXTRA = ordered(o.professionPrimaryExtra);
            if (o.professionSecondary != null) PROFESSION_SECONDARY = ordered(o.professionSecondary);
            if (o.combatPrimary != null) COMBAT_PRIMARY = ordered(o.combatPrimary);
            if (o.combatSecondary != null) COMBAT_SECONDARY = ordered(o.combatSecondary);
            BlockgamePlus.LOGGER.info("[Blockgame+] Applied stat-tiers.json override");
        } catch (Exception e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Bad stat-tiers.json: {}", e.getMessage());
        }
    }

    private static Set<String> ordered(String... v) {
        return new LinkedHashSet<>(Arrays.asList(v));
    }

    private static Set<String> ordered(List<String> v) {
        return new LinkedHashSet<>(v);
    }
}
