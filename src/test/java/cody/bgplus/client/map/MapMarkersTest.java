package cody.bgplus.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.DeathWaypointFeature;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7924;

import org.junit.jupiter.api.Test;

/** Map markers: the death point among them, category colours, structure distance rule, biome names, icons. */
class MapMarkersTest {

    @Test
    void collectHoldsDeathPointUntilCleared() {
        class_310 mc = TestGame.client();
        new DeathWaypointFeature().register();
        mc.field_1724.method_5814(30, 64, -12);
        TestGame.tick(mc, 1);
        DeathWaypointFeature.onDeath();
        assertTrue(MapWaypoints.collect("overworld").stream()
                .anyMatch(m -> m.category().equals("Death") && m.x() == 30 && m.z() == -12));
        DeathWaypointFeature.clear();
        assertFalse(MapWaypoints.collect("overworld").stream().anyMatch(m -> m.category().equals("Death")));
        mc.field_1724.method_5814(0, 64, 0);
    }

    @Test
    void legendRightClickCyclesAndSavesColour() {
        ModConfig cfg = TestGame.config();
        cfg.mapMarkerColors.clear();
        int before = MapWaypoints.colorFor("Booty");
        MapWaypoints.cycleColor("Booty");
        assertNotEquals(before, MapWaypoints.colorFor("Booty"));
        assertEquals(MapWaypoints.colorFor("Booty") & 0xFFFFFF, cfg.mapMarkerColors.get("Booty"));
        cfg.mapMarkerColors.clear();
    }

    @Test
    void structuresHideNearAndFar() {
        ModConfig cfg = TestGame.config();
        cfg.structureMapHideNear = 10;
        cfg.structureMapHideFar = 100;
        assertTrue(MapWaypoints.structureHiddenByDistance(5, 0, 0, 0, cfg));
        assertFalse(MapWaypoints.structureHiddenByDistance(50, 0, 0, 0, cfg));
        assertTrue(MapWaypoints.structureHiddenByDistance(150, 0, 0, 0, cfg));
        cfg.structureMapHideNear = 0;
        cfg.structureMapHideFar = 0;
        assertFalse(MapWaypoints.structureHiddenByDistance(1, 0, 0, 0, cfg));
        assertTrue(MapWaypoints.isStructureCategory("Tower"));
        assertFalse(MapWaypoints.isStructureCategory("Booty"));
    }

    @Test
    void biomeIsTitleCased() {
        class_310 mc = TestGame.client();
        var old = mc.field_1687.biome;
        mc.field_1687.biome = mc.field_1687.method_30349().method_46759(class_7924.field_41236).orElseThrow()
                .method_10223(class_2960.method_60656("dark_forest")).orElseThrow();
        try {
            assertEquals("Dark Forest", MapWaypoints.biomeName(mc, 0, 64, 0));
        } finally {
            mc.field_1687.biome = old;
        }
    }

    @Test
    void reloadIconsLoadsOnePerCategoryFile() throws Exception {
        class_310 mc = TestGame.client();
        Path dir = FabricLoader.getInstance().getGameDir().resolve("bgplus/marker-icons");
        Files.createDirectories(dir);
        try (class_1011 img = new class_1011(8, 6, false)) {
            img.method_4314(dir.resolve("Supply Drops.png"));
        }
        Files.writeString(dir.resolve("Broken.png"), "not a png");
        try {
            assertEquals(1, MarkerIcons.reload());
            MarkerIcons.Icon icon = MarkerIcons.forCategory("Supply Drops");
            assertEquals(8, icon.w());
            assertNotNull(mc.method_1531().registered(icon.id()));
        } finally {
            Files.delete(dir.resolve("Supply Drops.png"));
            Files.delete(dir.resolve("Broken.png"));
            MarkerIcons.reload();
        }
    }
}
