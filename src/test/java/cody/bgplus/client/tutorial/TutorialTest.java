package cody.bgplus.client.tutorial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4184;

import org.joml.Matrix4f;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The tutorial from a script on disk, its commands, its overlay and the play recorder. */
class TutorialTest {
    static final Path SCRIPT = FabricLoader.getInstance().getGameDir().resolve("bgplus/tutorial/script.json");

    static void script(String firstText) throws Exception {
        Files.createDirectories(SCRIPT.getParent());
        Files.writeString(SCRIPT, "{\"steps\":["
                + "{\"id\":\"s0\",\"text\":\"" + firstText + "\",\"advanceOn\":\"^Quest begins\"},"
                + "{\"id\":\"s1\",\"text\":\"Go north.\",\"advanceOn\":\"^Reached north$\","
                + "\"waypoint\":{\"dim\":\"overworld\",\"x\":0,\"y\":64,\"z\":20,\"label\":\"North gate\"}},"
                + "{\"id\":\"s2\",\"text\":\"Finish up.\",\"advanceOn\":\"^Quest done\"}]}");
        TutorialEngine.reload();
    }

    @BeforeAll
    static void registerOnce() {
        TestGame.client();
        new TutorialOverlay().register();
    }

    @BeforeEach
    void fresh() throws Exception {
        script("Welcome.");
        TutorialEngine.stop(false);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        Files.deleteIfExists(SCRIPT);
        TutorialEngine.reload();
        TutorialEngine.stop(false);
    }

    static String step() {
        return TutorialEngine.current() == null ? null : TutorialEngine.current().id;
    }

    @Test
    void startsOnQuestLineAdvancesAndSavesCompletion() throws Exception {
        ModConfig cfg = TestGame.config();
        cfg.tutorialEnabled = true;
        cfg.tutorialCompleted = false;
        TutorialEngine.onSystemChat("Reached north");
        assertNull(step(), "only step 0's line starts it");
        TutorialEngine.onSystemChat("Quest begins: meet the guide");
        assertEquals("s1", step());
        TutorialEngine.onSystemChat("Reached north");
        assertEquals("s2", step());
        TutorialEngine.onSystemChat("Quest done!");
        assertNull(step());
        assertTrue(cfg.tutorialCompleted);
        assertTrue(Files.readString(FabricLoader.getInstance().getConfigDir().resolve("bgplus.json"))
                .contains("\"tutorialCompleted\": true"));
        TutorialEngine.onSystemChat("Quest begins again");
        assertNull(step(), "never again once completed");
    }

    @Test
    void commandsStartStopReloadAndStep() throws Exception {
        class_310 mc = TestGame.client();
        TestGame.config().tutorialCompleted = true;
        TutorialEngine.start();
        assertEquals("s0", step(), "start runs even when completed");
        TutorialEngine.previewStep(2);
        assertEquals("s2", step());
        TutorialEngine.previewStep(7);
        assertEquals("s2", step());
        assertTrue(TestGame.chat(mc).get(TestGame.chat(mc).size() - 1).contains("No tutorial step 7"));
        TestGame.config().tutorialCompleted = false;
        TutorialEngine.stop(true);
        assertNull(step());
        assertTrue(TestGame.config().tutorialCompleted, "stop marks it skipped");
        script("Hello again.");
        TutorialEngine.start();
        assertEquals("Hello again.", TutorialEngine.current().text, "reload re-reads the script");
    }

    @Test
    void overlayShowsGuideBoxAndWaypointMarker() {
        class_310 mc = TestGame.client();
        mc.method_1507(null);
        mc.field_1724.method_5814(0, 64, 0);
        TutorialEngine.previewStep(1);
        TestGame.tick(mc, 1);
        WorldRenderEvents.END.invoker().onEnd(new WorldRenderContext() {
            public class_4184 camera() { return mc.field_1773.method_19418(); }
            public Matrix4f projectionMatrix() { return new Matrix4f().perspective((float) Math.toRadians(70), 16f / 9f, 0.05f, 1000f); }
        });
        class_332 g = new class_332(mc);
        mc.field_1705.method_1753(g, mc.method_61966());
        List<String> texts = g.drawnTexts().stream().map(class_332.DrawnText::text).toList();
        assertTrue(texts.contains("Guide") && texts.contains("Go north."), texts.toString());
        assertTrue(texts.contains("North gate • 20m"), texts.toString());
    }

    @Test
    void recorderWritesChangesChatAndMarks() throws Exception {
        class_310 mc = TestGame.client();
        mc.method_1507(null);
        mc.field_1724.method_5814(0, 64, 0);
        TutorialRecorder.start("t18");
        String name = TutorialRecorder.fileName();
        assertTrue(name.matches("t18-\\d{8}-\\d{6}\\.jsonl"), name);
        TutorialRecorder.tick(mc);
        TutorialRecorder.tick(mc);
        mc.field_1724.method_5814(5, 64, 0);
        TutorialRecorder.tick(mc);
        TutorialEngine.onSystemChat("Hello there");
        TutorialRecorder.mark("at the well");
        TutorialRecorder.stop();
        TutorialRecorder.stop();
        assertFalse(TutorialRecorder.active());
        List<String> lines = Files.readAllLines(FabricLoader.getInstance().getGameDir().resolve("bgplus/recordings/" + name));
        assertEquals(4, lines.size(), lines.toString());
        assertTrue(lines.get(0).contains("\"dim\":\"overworld\",\"x\":0,\"y\":64,\"z\":0,\"screen\":\"\",\"held\":\"\""), lines.get(0));
        assertTrue(lines.get(1).contains("\"x\":5"), lines.get(1));
        assertTrue(lines.get(2).contains("\"chat\":\"Hello there\""), lines.get(2));
        assertTrue(lines.get(3).matches("\\{\"ms\":\\d+,\"mark\":\"at the well\"}"), lines.get(3));
    }
}
