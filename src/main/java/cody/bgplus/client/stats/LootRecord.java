package cody.bgplus.client.stats;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One opened chest: where and when it was opened and what it held. Stored by
 * {@link LootStatsTracker} and uploaded as a {@code loot_record}.
 */
@Environment(EnvType.CLIENT)
public class LootRecord {
    /** Epoch ms when the chest was opened. */
    public long timestamp;
    /** Path of the world key, e.g. "resource"; equal to a {@link TrackedDimension#id}. */
    public String dimensionId;
    public String structureType;
    /**
     * Block coordinates of the opened chest.
     */
    public int chestX, chestY, chestZ;
    /**
     * Never null once stored or loaded by LootStatsTracker.
     */
    public List<ItemEntry> items = new ArrayList<>();

    public LootRecord() {}

    @Environment(EnvType.CLIENT)
    public static class ItemEntry {
        public String id;
        public String displayName;
        /**
         * How many of this item the chest held.
         */
        public int count;
    }
}
