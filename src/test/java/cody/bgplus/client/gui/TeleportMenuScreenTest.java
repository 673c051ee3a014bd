/*
 * Tests TeleportMenuScreen with spots placed straight into ModConfig.teleportSpots. One test
 * clicks a spot and reads the last command the connection recorded; the other adds, edits and
 * deletes a spot through the edit form, checking the in-memory list and bgplus.json after each
 * save. The type helper fills text boxes by their order among the screen's children, and saved()
 * reads the file the screen writes.
 */
package cody.bgplus.client.gui;

import static cody.bgplus.client.TestGame.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;
import net.minecraft.class_310;
import net.minecraft.class_342;
import net.minecraft.class_437;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The teleport menu sends a spot's command; its edit form adds, edits and deletes spots in the saved config. */
class TeleportMenuScreenTest {

    /**
     * box counts only class_342 children, so 0 is the first such box; orElseThrow fails the test
     * when there are fewer boxes.
     */
    static void type(class_437 screen, int box, String text) {
        screen.method_25396().stream().filter(c -> c instanceof class_342).map(c -> (class_342) c)
                .skip(box).findFirst().orElseThrow().method_1852(text);
    }

    private static String saved() throws Exception {
        return Files.readString(Path.of(System.getProperty("bgplus.gameDir"), "config", "bgplus.json"));
    }

    @Test
    void clickSendsTheCommandAndCloses() {
        class_310 mc = TestGame.client();
        ModConfig.get().teleportSpots = new ArrayList<>(List.of(new ModConfig.TeleportEntry("Spawn", "/warp spawn")));
        mc.method_1507(new TeleportMenuScreen(null));
        click(mc.field_1755, "Spawn");
        // The spot's command is stored as /warp spawn but sent as warp spawn, without the leading
        // slash.
        assertEquals("warp spawn", mc.method_1562().sentCommands().get(mc.method_1562().sentCommands().size() - 1));
        assertNull(mc.field_1755);
    }

    @Test
    void addEditDeletePersist() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig.get().teleportSpots = new ArrayList<>();
        mc.method_1507(new TeleportMenuScreen(null));
        click(mc.field_1755, "+ Add");
        type(mc.field_1755, 0, "Town");
        type(mc.field_1755, 1, "/t spawn");
        click(mc.field_1755, "Save");
        // Save goes back to the menu rather than closing it.
        assertInstanceOf(TeleportMenuScreen.class, mc.field_1755);
        assertTrue(saved().contains("\"/t spawn\""));

        click(mc.field_1755, "Edit");
        type(mc.field_1755, 1, "/town spawn");
        click(mc.field_1755, "Save");
        assertEquals("/town spawn", ModConfig.get().teleportSpots.get(0).command);
        assertTrue(saved().contains("\"/town spawn\""));

        click(mc.field_1755, "Edit");
        click(mc.field_1755, "Delete");
        assertTrue(ModConfig.get().teleportSpots.isEmpty());
        // Parsing the file with Gson shows the deletion was saved, not just made in memory.
        assertEquals(0, new Gson().fromJson(saved(), ModConfig.class).teleportSpots.size());
    }
}
