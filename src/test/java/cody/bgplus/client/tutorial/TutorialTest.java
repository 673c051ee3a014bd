/*
 * Tests the tutorial as run from a three-step script written to the game folder and loaded with
 * the reload command. Server chat lines that match a step's advanceOn pattern move the engine from
 * one step to the next. The tests also cover the tutorial commands, the HUD text for a step with a
 * waypoint, and the recorder that writes JSON lines. fresh() rewrites the script and stops the
 * engine before each test, so every test starts with no step running; cleanUp deletes the script
 * once all tests have run.
 */
package cody.bgplus.client.tutorial;

import static cody.bgplus.client.TestGame.flipSetting;
import static cody.bgplus.client.TestGame.run;
import static cody.bgplus.client.TestGame.serverLine;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import host.ClientHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The tutorial from a script on disk, its commands, its overlay and the play recorder, as the mod starts them. */
class TutorialTest {
    static final Path SCRIPT = FabricLoader.getInstance().getGameDir().resolve("bgplus/tutorial/script.json");
    static ClientHost host;
    static class_310 mc;

    static void script(String firstText) throws Exception {
        Files.createDirectories(SCRIPT.getParent());
        // Three steps, s0 to s2; their advanceOn values are regular expressions anchored with "^",
        // and s1's also has "$". Only s1 carries a waypoint, at (0, 64, 20).
        Files.writeString(SCRIPT, "{\"steps\":["
                + "{\"id\":\"s0\",\"text\":\"" + firstText + "\",\"advanceOn\":\"^Quest begins\"},"
                + "{\"id\":\"s1\",\"text\":\"Go north.\",\"advanceOn\":\"^Reached north$\","
                + "\"waypoint\":{\"dim\":\"overworld\",\"x\":0,\"y\":64,\"z\":20,\"label\":\"North gate\"}},"
                + "{\"id\":\"s2\",\"text\":\"Finish up.\",\"advanceOn\":\"^Quest done\"}]}");
        // The engine reads the script only on reload, so each rewrite needs this command to take
        // effect.
        host.run("/bgplus tutorial reload");
    }

    @BeforeAll
    static void start() {
        host = TestGame.started(null);
        mc = class_310.method_1551();
    }

    @BeforeEach
    void fresh() throws Exception {
        script("Welcome.");
        TutorialEngine.stop(false);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        Files.deleteIfExists(SCRIPT);
    }

    static String step() {
        // Null when no tutorial is running.
        return TutorialEngine.current() == null ? null : TutorialEngine.current().id;
    }

    @Test
    void startsOnQuestLineAdvancesAndSavesCompletion() throws Exception {
        ModConfig cfg = TestGame.config();
        cfg.tutorialEnabled = true;
        cfg.tutorialCompleted = false;
        serverLine("Reached north");
        // "Reached north" matches s1 only, and a line that matches a later step does not start the
        // tutorial.
        assertNull(step(), "only step 0's line starts it");
        flipSetting("Tutorial Guidance");
        serverLine("Quest begins: meet the guide");
        // With Tutorial Guidance off, even the starting line leaves the tutorial idle.
        assertNull(step(), "guidance off");
        flipSetting("Tutorial Guidance");
        serverLine("Quest begins: meet the guide");
        assertEquals("s1", step());
        serverLine("Reached north");
        assertEquals("s2", step());
        serverLine("Quest done!");
        assertNull(step());
        // Finishing the last step saves tutorialCompleted to bgplus.json in the config folder.
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("bgplus.json"))
                .contains("\"tutorialCompleted\": true"));
        serverLine("Quest begins again");
        assertNull(step(), "never again once completed");
    }

    @Test
    void commandsStartStopReloadAndStep() throws Exception {
        TestGame.config().tutorialCompleted = true;
        host.run("/bgplus tutorial start");
        assertEquals("s0", step(), "start runs even when completed");
        // Step numbers count from 0, so step 2 is s2.
        host.run("/bgplus tutorial step 2");
        assertEquals("s2", step());
        // 7 is past the last index of a three-step script, so an error is printed and the current
        // step stays s2.
        assertTrue(run("/bgplus tutorial step 7").contains("[chat] [Blockgame+] No tutorial step 7 (the script has 3)."));
        assertEquals("s2", step());
        TestGame.config().tutorialCompleted = false;
        // Completion is cleared first, so the assertion after stop shows that stopping sets it.
        host.run("/bgplus tutorial stop");
        assertNull(step());
        assertTrue(TestGame.config().tutorialCompleted, "stop marks it skipped");
        script("Hello again.");
        host.run("/bgplus tutorial start");
        assertEquals("Hello again.", TutorialEngine.current().text, "reload re-reads the script");
    }

    @Test
    void overlayShowsGuideBoxAndWaypointMarker() {
        mc.method_1507(null);
        mc.field_1724.method_5814(0, 64, 0);
        String hud = run("/bgplus tutorial step 1");
        // The player stands at (0, 64, 0) and the waypoint at z 20, so the marker reads 20m.
        assertTrue(hud.contains("Guide | Go north.") && hud.contains("North gate • 20m"), hud);
    }

    @Test
    void recorderWritesChangesChatAndMarksAndStopsOnDisconnect() throws Exception {
        mc.method_1507(null);
        mc.field_1724.method_5814(0, 64, 0);
        TestGame.config().devToolsEnabled = true;
        String started = run("/bgplus record start t18");
        String name = TutorialRecorder.fileName();
        // The file name is the given prefix, an 8-digit date, a 6-digit time and ".jsonl".
        assertTrue(name.matches("t18-\\d{8}-\\d{6}\\.jsonl") && started.contains("Recording → " + name), started);
        host.run("tick 1");
        mc.field_1724.method_5814(5, 64, 0);
        // One tick before and one after moving to x 5 gives two state lines: the starting position
        // and the move.
        host.run("tick 1");
        serverLine("Hello there");
        host.run("/bgplus record mark at the well");
        // Fires the disconnect event directly; that alone must end the recording.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(mc.method_1562(), mc);
        assertFalse(TutorialRecorder.active());
        List<String> lines = Files.readAllLines(FabricLoader.getInstance().getGameDir().resolve("bgplus/recordings/" + name));
        // Four lines: starting state, move, chat line and mark.
        assertEquals(4, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("\"dim\":\"overworld\",\"x\":0,\"y\":64,\"z\":0,\"screen\":\"\",\"held\":\"\""), lines.get(0));
        assertTrue(lines.get(1).contains("\"x\":5"), lines.get(1));
        assertTrue(lines.get(2).contains("\"chat\":\"Hello there\""), lines.get(2));
        assertTrue(lines.get(3).matches("\\{\"ms\":\\d+,\"mark\":\"at the well\"}"), lines.get(3));

        host.run("/bgplus record auto");
        // Auto only arms the recorder; recording starts on the next join, with a file named from
        // "join-".
        assertFalse(TutorialRecorder.active(), "armed, not recording");
        host.join("127.0.0.1:25565");
        assertTrue(TutorialRecorder.fileName().startsWith("join-") && TutorialRecorder.active());
        assertTrue(run("/bgplus record stop").contains("Recording saved: bgplus/recordings/" + TutorialRecorder.fileName()));
        assertFalse(TutorialRecorder.active());
    }
}
