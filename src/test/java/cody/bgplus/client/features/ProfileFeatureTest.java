/*
 * Drives the profile buff reader. A refresh command sends the profile command, and a served
 * 54-slot menu is parsed into active buffs and, with the XP tracker on, into the class level
 * entry. The menu is then closed on the server on the next tick without ever showing. Afterwards
 * the test backdates the read time to check the HUD countdown, and clears the read and request
 * times so the timer sends a read by itself.
 */
package cody.bgplus.client.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.ProfessionTracker;
import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.TestGame;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.mixin.ProfileContainerMixin;

import host.ClientHost;

import java.util.Collections;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2815;
import net.minecraft.class_310;

import org.junit.jupiter.api.Test;

/** Buffs read silently from /profile (command, key or timer), listed by the widget with the time left. */
class ProfileFeatureTest {

    @Test
    void refreshReadsBuffsSilentlyAndCountsDown() throws Exception {
        ClientHost host = TestGame.started(null);
        class_310 mc = class_310.method_1551();
        ModConfig cfg = ModConfig.get();
        // Buffs on, with per-effect details so the widget prints each effect with its own time.
        cfg.profileBuffEnabled = true;
        cfg.profileShowEffectDetails = true;
        assertTrue(ProfessionFeatureTest.sentDuring(host, "/bgplus profile refresh").contains("profile"));
        List<class_1799> menu = new java.util.ArrayList<>(Collections.nCopies(54, class_1799.field_8037));
        // The potion sits in slot 45, with one lore line naming the effect and its length in
        // seconds.
        menu.set(45, TestGame.item(class_1802.field_8477, "Speed Potion", "\u00a77Speed for 120s"));
        menu.set(46, new class_1799(class_1802.field_8871));
        // Slot 13 holds the profile item, from which the class, level, prestige and max XP are
        // read.
        menu.set(13, TestGame.item(class_1802.field_8477, "Profile", "Class: Warrior", "Level: 20", "Prestige: 1", "Progression: 50 / 200"));
        cfg.xpTrackerEnabled = true; // the XP tracker takes the class level from the same read
        ProfessionFeatureTest.serve(ProfileContainerMixin.class, "bgplus$onHandleOpenScreen", "bgplus$onHandleContainerContent", 9, cfg.profileScreenTitle, menu.toArray(class_1799[]::new));
        // With the tracker on, a tick sends its own menu reads, as ProfessionFeatureTest shows;
        // switching it off keeps the ticks below to the profile reads.
        cfg.xpTrackerEnabled = false;
        // The class level entry is expected first in the professions list.
        ProfessionTracker.Entry clazz = ProfessionTracker.professions.get(0);
        assertTrue(clazz.isClassLevel && clazz.name.equals("Warrior") && clazz.level == 20 && clazz.prestige == 1
                && clazz.maxXP == 200L);
        host.run("tick 1");
        assertNull(mc.field_1755, "the menu never shows");
        assertTrue(mc.method_1562().sentPackets().contains(new class_2815(9)), "closed on the server");

        List<ProfileTracker.ActiveBuff> buffs = ProfileTracker.parsedBuffs;
        assertEquals(1, buffs.size(), "the filler pane is skipped");
        assertEquals("Speed", buffs.get(0).effects.get(0).label);
        assertEquals(120, buffs.get(0).effects.get(0).durationSecs);
        // Moving the read a minute back leaves 60 of the 120 seconds, printed as 1m 0s for both
        // the buff and its effect.
        ProfileTracker.lastReadTime -= 60_000L;
        host.run("tick 1");
        assertTrue(TestGame.printed().contains("Speed Potion 1m 0s |  Speed 1m 0s"), TestGame.printed());

        assertTrue(ProfessionFeatureTest.sentDuring(host, "key key.bgplus.profile_refresh").contains("profile"));
        // Past profileRefreshSeconds since the last read and request, the timer sends it too.
        ProfileTracker.lastReadTime = ProfileTracker.lastAutoProfileTime = 0L;
        assertTrue(ProfessionFeatureTest.sentDuring(host, "tick 1").contains("profile"));
        // Two requests made since the answered read, one from the key and one from the timer, are
        // still waiting for their menus.
        assertEquals(2, ProfileTracker.pendingAutoReads);
    }
}
