package cody.bgplus.client.stats;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The worlds whose chest loot is recorded. {@link #id} is the path of the world key, as stored in
 * {@link LootRecord#dimensionId} and shown by the map's dimension chip.
 */
@Environment(EnvType.CLIENT)
public enum TrackedDimension {
    /**
     * These ids are compared by exact string with LootRecord.dimensionId. Renaming one stops it
     * matching records already saved.
     */
    RESOURCE("resource"),
    MIDGARD("midgard"),
    OVERWORLD("overworld");

    public final String id;

    TrackedDimension(String id) {
        this.id = id;
    }
}
