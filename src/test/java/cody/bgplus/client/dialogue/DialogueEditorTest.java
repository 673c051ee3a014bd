/*
 * Checks two parts of the dialogue tooling on a running test client: stepping the editor onto a
 * loaded node that has no lines gives that node a blank line to edit, and a stored animations file
 * that fails to load is left unchanged when another animation is saved.
 */
package cody.bgplus.client.dialogue;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.gui.DialogueEditScreen;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.junit.jupiter.api.Test;

/** The NPC dialogue editor on a loaded conversation, and the stored dialogue animations. */
class DialogueEditorTest {

    @Test
    void editorStepsToALoadedNodeWithNoLines() {
        class_310 mc = TestGame.client();
        Conversation convo = new Conversation();
        // The second node is not the start and has no lines, so the editor reaches it only through
        // the step button clicked below.
        DialogueNode first = new DialogueNode(), empty = new DialogueNode();
        first.id = "start";
        first.lines.add(new DialogueLine("Hello.", Emotion.NEUTRAL));
        empty.id = "later";
        convo.nodes.add(first);
        convo.nodes.add(empty);
        convo.start = "start";
        DialogueEditScreen screen = new DialogueEditScreen(convo);
        mc.method_1507(screen);
        TestGame.click(screen, "\u25B6");
        // One frame is drawn after the click, before the node is checked for a line.
        screen.method_25394(new class_332(mc), 0, 0, 0f);
        assertFalse(empty.lines.isEmpty(), "the node gets a blank line to edit");
        // Clearing the screen keeps the editor from staying open on the shared client for later
        // tests.
        mc.method_1507(null);
    }

    @Test
    void animationsFileThatFailsToLoadIsNotOverwritten() throws Exception {
        TestGame.client();
        Path file = FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("dialogue").resolve("animations.json");
        Files.createDirectories(file.getParent());
        // The duration is a string where a number is expected, which makes this file one that
        // fails to load.
        String stored = "{\"wave\": {\"duration\": \"long\"}}";
        Files.writeString(file, stored);
        DialogueAnimations.reload();
        DialogueAnimations.save("nod", new DialogueAnimation());
        // The whole text is compared, so any rewrite of the file by the save fails the test.
        assertEquals(stored, Files.readString(file));
        Files.delete(file);
    }
}
