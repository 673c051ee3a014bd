/*
 * Drives the action bar feature on the shared test client: an overlay line is set, the client
 * ticks, and the HUD is drawn into a recording context whose texts and colours are checked. In
 * SPLIT mode the line is cut on runs of whitespace into separate widgets, and segments matching
 * the exclude pattern are dropped, while HudOverlaysMixin handlers decide whether the vanilla line
 * and the status bars are hidden. The tests also cover the hurt-colour flash, the low-health sound
 * and the air widget, and the shared config and air are reset after each test.
 */
package cody.bgplus.client.features;

import static cody.bgplus.client.TestGame.handler;
import static cody.bgplus.client.TestGame.overlay;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.mixin.HudOverlaysMixin;

import java.util.List;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The action bar as movable widgets: SPLIT segments, the health flash, the self alert; the air widget. */
class ActionBarFeatureTest {

    /**
     * Sound id used for the low-health alert and counted among the played sounds.
     */
    private static final String BELL = "minecraft:block.note_block.bell";

    @BeforeAll
    static void start() {
        TestGame.started(null);
    }

    @AfterEach
    void reset() {
        ModConfig cfg = TestGame.config();
        cfg.actionBarEnabled = false;
        // The split regex goes back to a fresh ModConfig's default, because split() replaces it.
        cfg.actionBarSplitRegex = new ModConfig().actionBarSplitRegex;
        cfg.selfLowHealthNotify = false;
        // Air goes back to 300 after the air test lowers it, and at that level no air widget is
        // drawn.
        TestGame.client().field_1724.method_5855(300);
    }

    private static List<class_332.DrawnText> hud(class_310 mc) {
        class_332 ctx = new class_332(mc);
        // The frame-timing argument is a lambda that always returns 1, so the drawn frame does not
        // depend on real time.
        mc.field_1705.method_1753(ctx, (class_9779) frozen -> 1f);
        return ctx.drawnTexts();
    }

    /** Colour of the widget's text: the last drawn, after the stand-in's unhidden vanilla line. */
    private static int colorOf(List<class_332.DrawnText> drawn, String text) {
        // orElseThrow fails the test when no drawn text matches exactly.
        return drawn.stream().filter(d -> d.text().equals(text)).reduce((a, b) -> b).orElseThrow().color();
    }

    private static ModConfig split() {
        ModConfig cfg = TestGame.config();
        cfg.actionBarEnabled = true;
        cfg.actionBarMode = ModConfig.ActionBarMode.SPLIT;
        // Two or more whitespace characters split segments, so "❤ 20/20  🧪 3/20  ✉ Town" gives
        // three segments, and the ✉ one is excluded, which leaves the two counted below.
        cfg.actionBarSplitRegex = "\\s{2,}";
        cfg.actionBarExcludeRegex = "✉";
        // With no per-stat colours, the health segment returns to 0xFFFFFFFF once the flash ends.
        cfg.actionBarStatColors.clear();
        return cfg;
    }

    @Test
    void splitDrawsStatsApartAndHidesVanilla() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig cfg = split();
        cfg.actionBarHideVanilla = true;
        cfg.actionBarHideHotbarOverlays = true;
        overlay("❤ 20/20  🧪 3/20  ✉ Town");

        assertEquals(2, ActionBarFeature.segmentCount(cfg));
        List<String> texts = hud(mc).stream().map(class_332.DrawnText::text).toList();
        assertTrue(texts.contains("❤ 20/20") && texts.contains("🧪 3/20"), texts.toString());
        assertFalse(texts.contains("✉ Town"), "the chat-channel segment is excluded");

        // The two nulls fill the handler's arguments, and a true result means the vanilla line is
        // hidden.
        assertTrue(handler(HudOverlaysMixin.class, "bgplus$hideOverlayMessage", null, null), "vanilla action bar hidden");
        assertTrue(handler(HudOverlaysMixin.class, "bgplus$hideHotbarOverlays"), "status bars hidden");
        cfg.actionBarHideHotbarOverlays = false;
        // The handler reads the config on each call, so flipping the flag changes its answer at
        // once.
        assertFalse(handler(HudOverlaysMixin.class, "bgplus$hideHotbarOverlays"));
    }

    @Test
    void healthDropFlashesHurtColor() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig cfg = split();
        cfg.actionBarFlashEnabled = true;
        cfg.actionBarFlashSeconds = 1;
        overlay("❤ 20/20");
        // A tick between the two readings records 20 first, so 15 is seen as a drop.
        TestGame.tick(mc, 1);
        overlay("❤ 15/20");
        TestGame.tick(mc, 1);
        assertEquals(0xFF8B0000, colorOf(hud(mc), "❤ 15/20"));

        // Sleeping 1.1 s outlasts actionBarFlashSeconds = 1, because the flash is timed in real
        // time rather than in ticks.
        Thread.sleep(1100);
        assertEquals(0xFFFFFFFF, colorOf(hud(mc), "❤ 15/20"), "back after actionBarFlashSeconds");
    }

    @Test
    void lowHealthAlertPlaysOncePerDip() throws Exception {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        cfg.selfLowHealthNotify = true;
        cfg.selfLowHealthThreshold = 30;
        cfg.selfLowHealthSoundSource = ModConfig.SoundSource.VANILLA;
        cfg.selfLowHealthVanillaSound = BELL;
        cfg.selfLowHealthVolume = 90;
        // The counts are cumulative since base: 20/20 plays nothing, 5/20 plays one, 6/20 and
        // 15/20 add none, and a return to 5/20 after 15/20 plays a second.
        int[] expected = {0, 1, 1, 1, 2};
        String[] health = {"20/20", "5/20", "6/20", "15/20", "5/20"};
        long base = bells(mc);
        for (int i = 0; i < health.length; i++) {
            overlay("❤ " + health[i] + "  🧪 3/20");
            TestGame.tick(mc, 2);
            assertEquals(expected[i], bells(mc) - base, "after ❤ " + health[i]);
        }
    }

    private static long bells(class_310 mc) {
        // Every bell played so far is counted, including ones from earlier tests, so callers
        // subtract a baseline.
        return mc.method_1483().played().stream().filter(p -> p.id().toString().equals(BELL)).count();
    }

    @Test
    void airWidgetShownUnderwaterWithOverlaysHidden() {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        cfg.actionBarEnabled = true;
        cfg.actionBarHideHotbarOverlays = true;
        cfg.airWidgetEnabled = true;
        assertFalse(hud(mc).stream().anyMatch(d -> d.text().startsWith("Air ")), "full air: no widget");
        // With air at 100 out of the 300 set in reset, 100/300 gives the 33% shown.
        mc.field_1724.method_5855(100);
        assertTrue(hud(mc).stream().anyMatch(d -> d.text().equals("Air 33%")));
    }
}
