package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.PartyTracker;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Party HUD: silent /p read, roster from the party grid, member health and alerts; member glow colours. */
class PartyFeatureTest {
    private static boolean registered;

    private static class_1799 item(net.minecraft.class_1792 kind, String name, String... lore) {
        class_1799 s = new class_1799(kind);
        s.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        s.method_57379(class_9334.field_49632, new class_9290(
                java.util.Arrays.stream(lore).map(l -> (class_2561) class_2561.method_43470(l)).toList()));
        return s;
    }

    @AfterEach
    void reset() {
        PartyTracker.clear();
        PartyTracker.pendingPartyRead = false;
        PartyTracker.refreshDueMs = 0L;
    }

    @Test
    void silentReadFillsRosterAndHudShowsLoadedMemberHealth() {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        cfg.partyHudEnabled = true;
        if (!registered) { new PartyFeature().register(); registered = true; }
        ContainerGuard.reset();

        // "Steve joined your party!" asks for a read about a second later.
        PartyFeature.requestRefresh();
        TestGame.tick(mc, 1);
        assertFalse(mc.method_1562().sentCommands().contains("p"), "not due yet");
        PartyTracker.refreshDueMs -= 1_000L;
        TestGame.tick(mc, 1);
        assertEquals("p", mc.method_1562().sentCommands().get(mc.method_1562().sentCommands().size() - 1));
        assertTrue(PartyTracker.pendingPartyRead, "the menu it opens is hidden");

        // The grid PartyContainerMixin hands over: leader (you), Steve, and the Leave item.
        List<class_1799> grid = List.of(item(class_1802.field_8575, "[Chief] Tester", "Created this party"),
                item(class_1802.field_8575, "[Member] Steve"), item(class_1802.field_8106, "Leave Party"));
        assertTrue(PartyFeature.looksLikePartyContainer(grid));
        PartyFeature.parseContainer(grid, "Party");
        assertEquals(List.of("Tester", "Steve"), PartyTracker.members.stream().map(m -> m.name).toList());
        assertEquals("party:tester", PartyFeature.partyChannelKey());
        assertTrue(PartyFeature.isGlowTarget("steve") && !PartyFeature.isGlowTarget("Tester"), "members glow, not you");

        // Steve is loaded nearby at 6/20: HUD row, and a low-health alert at 40 %.
        class_742 steve = new class_742((class_638) mc.field_1687, new GameProfile(UUID.randomUUID(), "Steve")) {};
        mc.field_1687.method_53875(steve);
        steve.method_6033(6f);
        int sounds = mc.method_1483().played().size();
        TestGame.tick(mc, 2);
        assertEquals(sounds + 1, mc.method_1483().played().size(), "one alert, not one per tick");
        class_332 g = new class_332(mc);
        PartyFeature.renderWidget(g, mc, cfg, false);
        List<String> drawn = g.drawnTexts().stream().map(class_332.DrawnText::text).toList();
        assertTrue(drawn.contains("Steve") && drawn.contains("6/20") && drawn.get(0).endsWith("(2)"), drawn.toString());
        steve.method_31472();
    }

    @Test
    void glowColourOverrideSetThenCleared() throws Exception {
        ModConfig cfg = TestGame.config();
        cfg.partyGlowColor = "55AAFF";
        var file = FabricLoader.getInstance().getConfigDir().resolve("bgplus.json");
        assertEquals(0x55AAFF, PartyFeature.glowColorRgb("Steve"));
        PartyFeature.setGlowColor("Steve", 0xFF8800);
        assertEquals(0xFF8800, PartyFeature.glowColorRgb("Steve"));
        assertTrue(Files.readString(file).contains("FF8800"), "saved");
        PartyFeature.clearGlowColor("Steve");
        assertEquals(0x55AAFF, PartyFeature.glowColorRgb("Steve"));
        assertFalse(Files.readString(file).contains("FF8800"), "saved");
    }
}
