// Stand-in for Minecraft's net.minecraft.world.World (class_1937): dimension key, time, weather gradients, blocks, block entities and biome as plain state.
package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class class_1937 implements class_1922, class_4543.class_4544 {
    /** The vanilla biomes a server sends in its biome registry. */
    private static final String[] VANILLA_BIOMES = {
        "badlands", "bamboo_jungle", "basalt_deltas", "beach", "birch_forest", "cherry_grove", "cold_ocean",
        "crimson_forest", "dark_forest", "deep_cold_ocean", "deep_dark", "deep_frozen_ocean", "deep_lukewarm_ocean",
        "deep_ocean", "desert", "dripstone_caves", "end_barrens", "end_highlands", "end_midlands", "eroded_badlands",
        "flower_forest", "forest", "frozen_ocean", "frozen_peaks", "frozen_river", "grove", "ice_spikes",
        "jagged_peaks", "jungle", "lukewarm_ocean", "lush_caves", "mangrove_swamp", "meadow", "mushroom_fields",
        "nether_wastes", "ocean", "old_growth_birch_forest", "old_growth_pine_taiga", "old_growth_spruce_taiga",
        "pale_garden", "plains", "river", "savanna", "savanna_plateau", "small_end_islands", "snowy_beach",
        "snowy_plains", "snowy_slopes", "snowy_taiga", "soul_sand_valley", "sparse_jungle", "stony_peaks",
        "stony_shore", "sunflower_plains", "swamp", "taiga", "the_end", "the_void", "warm_ocean", "warped_forest",
        "windswept_forest", "windswept_gravelly_hills", "windswept_hills", "windswept_savanna", "wooded_badlands"};

    public final boolean field_9236;
    public final class_5819 field_9229 = class_5819.method_43047();
    private final class_5321<class_1937> field_25176;
    /** The registries of the joined server (biomes); the host may put the connection's here. */
    public class_5455 field_42475;
    private final class_4543 field_20639 = new class_4543(this, 0L);
    /** The biome answered everywhere in this world. */
    public class_6880<class_1959> biome;
    protected long time;
    protected long timeOfDay;
    protected float field_9253;
    protected float field_9235;
    protected float field_9251;
    protected float field_9234;
    private final Map<class_2338, class_2680> blockStates = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();

    protected class_1937(class_5321<class_1937> registryKey) {
        this(registryKey, false);
    }

    protected class_1937(class_5321<class_1937> registryKey, boolean isClient) {
        this.field_25176 = registryKey;
        this.field_9236 = isClient;
        class_2370<class_1959> biomes = new class_2370<>(class_7924.field_41236);
        for (String id : VANILLA_BIOMES) class_2378.method_10230(biomes, class_2960.method_60656(id), new class_1959());
        this.field_42475 = new class_5455.class_6891(List.of(biomes));
        String dim = registryKey.method_29177().method_12832();
        String home = dim.equals("the_nether") ? "nether_wastes" : dim.equals("the_end") ? "the_end" : "plains";
        this.biome = biomes.method_10223(class_2960.method_60656(home)).orElse(null);
    }

    public class_5321<class_1937> method_27983() {
        return field_25176;
    }

    public boolean method_8608() {
        return field_9236;
    }

    public class_5819 method_8409() {
        return field_9229;
    }

    public class_5455 method_30349() {
        return field_42475;
    }

    public class_4543 method_22385() {
        return field_20639;
    }

    /**
     * The same biome answers at every position here, where the game looks it up by position.
     */
    @Override
    public class_6880<class_1959> method_16359(int biomeX, int biomeY, int biomeZ) {
        return biome;
    }

    public long method_8510() {
        return time;
    }

    public long method_8532() {
        return timeOfDay;
    }

    public float method_8430(float tickDelta) {
        return field_9253 + (field_9235 - field_9253) * tickDelta;
    }

    public float method_8478(float tickDelta) {
        return (field_9251 + (field_9234 - field_9251) * tickDelta) * method_8430(tickDelta);
    }

    public boolean method_8419() {
        return method_8430(1.0f) > 0.2f;
    }

    public boolean method_8546() {
        // Only the gradients decide here; the game also needs a dimension with skylight and no
        // ceiling.
        return method_8478(1.0f) > 0.9f;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        class_2680 state = blockStates.get(pos);
        return state != null ? state : class_2246.field_10124.method_9564();
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        return blockEntities.get(pos);
    }

    /** The block entity goes with its block: a new block brings its own (or none), the same block keeps it. */
    public boolean method_8501(class_2338 pos, class_2680 state) {
        class_2586 old = blockEntities.remove(pos);
        if (state.method_26215()) blockStates.remove(pos);
        else blockStates.put(pos.method_10062(), state);
        class_2586 be = old != null && old.field_11866.method_26204() == state.method_26204() ? old
                : state.method_26204().blockEntity(pos.method_10062(), state);
        if (be != null) {
            be.field_11866 = state;
            blockEntities.put(pos.method_10062(), be);
        }
        loadedChunks.add(chunkKey(pos.method_10263() >> 4, pos.method_10260() >> 4));
        // Always true here; the game gives false when the state is unchanged or the position is
        // outside the world.
        return true;
    }

    /** A chunk counts as loaded once anything has been placed in it. */
    public class_2791 method_8402(int chunkX, int chunkZ, class_2806 status, boolean create) {
        // Status and create are ignored, so an empty chunk gives null even with create set, where
        // the game would load it.
        return loadedChunks.contains(chunkKey(chunkX, chunkZ)) ? new class_2791() : null;
    }

    private static long chunkKey(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    public int method_31607() {
        // Fixed by dimension name here; the game reads the bottom from the dimension type.
        return field_25176.method_29177().method_12832().equals("overworld") ? -64 : 0;
    }

    /** One above the highest non-air block of the column, or the bottom when it is empty. */
    public int method_8624(class_2902.class_2903 heightmap, int x, int z) {
        // The heightmap type is ignored and every stored block counts.
        int top = method_31607();
        for (class_2338 pos : blockStates.keySet()) {
            if (pos.method_10263() == x && pos.method_10260() == z) top = Math.max(top, pos.method_10264() + 1);
        }
        return top;
    }

    public void method_8406(class_2394 particle, double x, double y, double z, double vx, double vy, double vz) {
    }
}
