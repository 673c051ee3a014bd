package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.junit.jupiter.api.Test;

/** Buffs read from the profile's buff row, listed by the widget with the time left; refreshed by /profile. */
class ProfileFeatureTest {

    @Test
    void buffParsedAndCountsDown() {
        class_310 mc = TestGame.client();
        ModConfig cfg = TestGame.config();
        new ProfileFeature().register();
        class_1799 potion = new class_1799(class_1802.field_8477);
        potion.method_57379(class_9334.field_49631, class_2561.method_43470("Speed Potion"));
        potion.method_57379(class_9334.field_49632,
                new class_9290(List.of(class_2561.method_43470("\u00a77Speed for 120s"))));
        ProfileTracker.buffSlots[0] = potion;
        ProfileTracker.buffSlots[1] = new class_1799(class_1802.field_8871);
        try {
            List<ProfileTracker.ActiveBuff> buffs = ProfileFeature.parseSlots();
            assertEquals(1, buffs.size(), "the filler pane is skipped");
            assertEquals("Speed Potion", buffs.get(0).name);
            assertEquals("Speed", buffs.get(0).effects.get(0).label);
            assertEquals(120, buffs.get(0).effects.get(0).durationSecs);

            ProfileTracker.parsedBuffs = buffs;
            ProfileTracker.lastReadTime = System.currentTimeMillis() - 60_000L;
            cfg.profileBuffEnabled = true;
            cfg.profileWidgetEnabled = true;
            cfg.profileShowEffectDetails = true;
            class_332 ctx = new class_332(mc);
            mc.field_1705.method_1753(ctx, frozen -> 1f);
            List<String> texts = ctx.drawnTexts().stream().map(class_332.DrawnText::text).toList();
            assertTrue(texts.contains("Speed Potion 1m 0s") && texts.contains(" Speed 1m 0s"), texts.toString());

            // The refresh is due once profileRefreshSeconds passed since the last read.
            ContainerGuard.reset();
            ProfileTracker.lastReadTime = ProfileTracker.lastAutoProfileTime = 0L;
            List<String> sent = mc.method_1562().sentCommands();
            int before = sent.size();
            TestGame.tick(mc, 1);
            assertEquals(List.of("profile"), sent.subList(before, sent.size()));
            assertEquals(1, ProfileTracker.pendingAutoReads);
        } finally {
            cfg.profileBuffEnabled = false;
            ProfileTracker.pendingAutoReads = 0;
            ProfileTracker.parsedBuffs = new ArrayList<>();
            Arrays.fill(ProfileTracker.buffSlots, class_1799.field_8037);
        }
    }
}
