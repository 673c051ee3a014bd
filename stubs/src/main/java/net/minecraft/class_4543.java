// Stand-in for Minecraft's net.minecraft.world.biome.source.BiomeAccess (class_4543): asks its storage (the world) for the biome at a place.
package net.minecraft;

public class class_4543 {
    private final class_4544 field_20640;
    private final long field_20641;

    public class_4543(class_4544 storage, long seed) {
        this.field_20640 = storage;
        this.field_20641 = seed;
    }

    public class_6880<class_1959> method_24854(int biomeX, int biomeY, int biomeZ) {
        return field_20640.method_16359(biomeX, biomeY, biomeZ);
    }

    /** Where biomes come from, in biome (quarter-block) coordinates. */
    public interface class_4544 {
        class_6880<class_1959> method_16359(int biomeX, int biomeY, int biomeZ);
    }
}
