/*
 * Tests Xaero waypoint export through commands and settings toggles, working on the xaero/minimap
 * folder under the game directory. Before each test the folder is emptied, the configured folder
 * and hidden categories are reset, and the mod's map waypoints are cleared. The first test seeds a
 * Xaero file holding a user waypoint and an old bgplus line. It then checks that export, the
 * export toggle and clear change only bgplus lines. The second test creates candidate folders and
 * removes them one by one to show the order in which info picks a folder.
 */
package cody.bgplus.client.map;

import static cody.bgplus.client.TestGame.flipSetting;
import static cody.bgplus.client.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.features.BootyStateManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Xaero waypoint export by command and settings: only the bgplus set is written and removed; the folder is picked in order. */
class XaeroExportTest {

    private static final Path ROOT = FabricLoader.getInstance().getGameDir().resolve("xaero/minimap");

    @BeforeAll
    static void start() {
        TestGame.started(null);
    }

    @BeforeEach
    void emptyXaeroFolder() throws Exception {
        TestGame.config().bootyXaeroFolder = "";
        TestGame.config().mapHiddenCategories = new ArrayList<>();
        if (Files.exists(ROOT)) {
            // Sorting in reverse puts each child path before its parent, so files and subfolders
            // are deleted before the folders that hold them; File::delete fails on a non-empty
            // folder.
            try (Stream<Path> s = Files.walk(ROOT)) { s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete); }
        }
        // Clearing the mod's waypoints leaves the single spot marked in the test as the only thing
        // to export.
        run("/bgplus map clearwaypoints");
    }

    @Test
    void exportAndClearTouchOnlyTheBgplusSet() throws Exception {
        ModConfig cfg = TestGame.config();
        Path file = ROOT.resolve("Multiplayer_127.0.0.1/dim%minecraft$resource/cm$new_1.txt");
        Files.createDirectories(file.getParent());
        String home = "waypoint:Home:H:1:2:3:0:false:0:gui.xaero_default:false:0:0:false";
        // The header and column lines follow Xaero's layout, and the expected Booty line below is
        // matched against the same column order.
        Files.write(file, List.of("sets:gui.xaero_default", "#",
                "#waypoint:name:initials:x:y:z:color:disabled:type:set:rotate_on_tp:tp_yaw:visibility_type:destination", "#",
                home, "waypoint:Old:O:9:9:9:0:false:0:bgplus:false:0:0:false"));
        // One looted spot in the resource world at 40,64,40 becomes the single Booty waypoint that
        // export reports.
        BootyStateManager.get().markLooted("resource", 40, 64, 40);

        assertTrue(run("/bgplus xaero export").contains("Exported 1 waypoint(s) to Xaero."), TestGame.printed());
        List<String> lines = Files.readAllLines(file);
        // Export adds the bgplus set to the existing sets line instead of replacing it.
        assertEquals("sets:gui.xaero_default:bgplus", lines.get(0));
        assertTrue(lines.contains(home), lines.toString());
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("waypoint:Old:")), "old bgplus lines are replaced");
        // The colour field is matched with \d+ because its value is not fixed by the test.
        assertTrue(lines.stream().anyMatch(l -> l.matches("waypoint:Booty:B:40:64:40:\\d+:false:0:bgplus:false:0:0:false")), lines.toString());

        cfg.mapHiddenCategories = new ArrayList<>(List.of("Booty"));
        // With the Booty category hidden there is nothing left to write, so the settings toggle
        // reports 0.
        assertTrue(flipSetting("Export Map Waypoints to Xaero").contains("Exported 0 waypoint(s) to Xaero."), "hidden categories are left out");

        assertTrue(run("/bgplus xaero clear").contains("Removed Blockgame+ waypoints from Xaero."));
        lines = Files.readAllLines(file);
        assertTrue(lines.contains(home));
        assertFalse(lines.stream().anyMatch(l -> l.contains(":bgplus:")), lines.toString());
        Files.delete(file);
        // Once the file is deleted, the remove toggle finds no file and says so instead of
        // creating one.
        assertTrue(flipSetting("Remove Blockgame+ Waypoints from Xaero").contains("Nothing to remove - no Xaero waypoint file found."));
    }

    @Test
    void infoShowsTheFolderConfiguredThenHostThenResourceDimThenDefault() throws Exception {
        ModConfig cfg = TestGame.config();
        Files.createDirectories(ROOT.resolve("Multiplayer_other/dim%minecraft$resource"));
        Files.createDirectories(ROOT.resolve("Multiplayer_127.0.0.1"));
        cfg.bootyXaeroFolder = " Mine ";
        // The configured name is trimmed, so " Mine " is reported as Mine.
        assertTrue(run("/bgplus xaero info").contains("→ Using folder: Mine"), TestGame.printed());
        cfg.bootyXaeroFolder = "";
        assertTrue(run("/bgplus xaero info").contains("→ Using folder: Multiplayer_127.0.0.1"));
        Files.delete(ROOT.resolve("Multiplayer_127.0.0.1"));
        // With the host folder gone, the folder that holds a resource dimension folder is chosen
        // next.
        assertTrue(run("/bgplus xaero info").contains("→ Using folder: Multiplayer_other"));
        Files.delete(ROOT.resolve("Multiplayer_other/dim%minecraft$resource"));
        // When no folder has a resource dimension folder, the host-named default is used even
        // though it no longer exists.
        assertTrue(run("/bgplus xaero info").contains("→ Using folder: Multiplayer_127.0.0.1"));
    }
}
