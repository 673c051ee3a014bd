package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.gui.QuestDetailScreen;

import host.ClientHost;

import java.util.Collections;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_2649;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3917;
import net.minecraft.class_3944;

import org.junit.jupiter.api.Test;

/** The quest details container, shown as the detail screen under the character-menu tab strip. */
class QuestMenuTest {

    @Test
    void detailScreenTabStripOpensAnotherMenu() {
        ClientHost host = TestGame.started(null);
        // What the quest container mixin runs when the server opens the menu and fills it.
        assertTrue(QuestMenuFeature.onOpenScreen(new class_3944(7, class_3917.field_17326, class_2561.method_43470("Quest Details"))));
        assertTrue(QuestMenuFeature.onContent(new class_2649(7, 1, Collections.nCopies(54 + 36, class_1799.field_8037), class_1799.field_8037)));
        assertInstanceOf(QuestDetailScreen.class, class_310.method_1551().field_1755);
        class_332.DrawnText ranks = TestGame.drawn().stream().filter(t -> t.text().equals("Ranks")).findFirst().orElseThrow();
        assertEquals(List.of("ranks"), ProfessionFeatureTest.sentDuring(host, "click " + ranks.x() + " " + ranks.y()));
    }
}
