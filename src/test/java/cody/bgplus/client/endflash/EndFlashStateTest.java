package cody.bgplus.client.endflash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.TestGame;

import org.junit.jupiter.api.Test;

/**
 * The End flash timing the level tick drives (ClientLevelEndFlashMixin calls tick with the world
 * time and plays the rumble when a flash starts): one flash per endFlashIntervalTicks.
 */
class EndFlashStateTest {

    @Test
    void oneFlashPerInterval() {
        // 600 over 1200 ticks gives two intervals, each expected to start exactly one flash.
        TestGame.config().endFlashIntervalTicks = 600;
        EndFlashState state = new EndFlashState();
        int[] starts = new int[2];
        float max = 0f;
        for (long t = 0; t < 1200; t++) {
            state.tick(t);
            if (state.flashStartedThisTick()) {
                // t / 600 is 0 for ticks 0 to 599 and 1 for 600 to 1199, so the index stays within
                // the array.
                starts[(int) (t / 600)]++;
                assertTrue(state.getXAngle() >= -60f && state.getXAngle() <= 10f, "xAngle " + state.getXAngle());
                assertTrue(state.getYAngle() >= -180f && state.getYAngle() <= 180f, "yAngle " + state.getYAngle());
            }
            // Partial ticks 0, 0.5 and 1 cover interpolation between ticks as well as the ticks
            // themselves.
            for (float pt : new float[]{0f, 0.5f, 1f}) {
                float i = state.getIntensity(pt);
                assertTrue(i >= 0f && i <= 1f, "intensity " + i + " at " + t);
                max = Math.max(max, i);
            }
        }
        assertEquals(1, starts[0]);
        assertEquals(1, starts[1]);
        // The 0.9 bound shows the flash peaks, not just that it stays within range.
        assertTrue(max > 0.9f, "the flash reaches near full strength");
    }
}
