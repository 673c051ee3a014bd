package cody.bgplus.client.endflash;

import cody.bgplus.client.config.ModConfig;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Per-level End flash timing. World time is cut into windows of endFlashIntervalTicks; each window
 * holds one flash whose start offset, length and sky angles come from a Random seeded with the
 * window number, so the same world time always gives the same flash.
 */
@Environment(EnvType.CLIENT)
public final class EndFlashState {

    private float intensity = 0f;
    private float prevIntensity = 0f;
    private float xAngle = 0f;
    private float yAngle = 0f;

    /** Advances to {@code worldTime}; called once per level tick. */
    public void tick(long worldTime) {
        // At least 4 keeps duration at 2 or more and the nextInt bound below (interval - duration
        // - 1) at 1 or more; nextInt throws on a bound of 0 or less.
        int interval = Math.max(4, ModConfig.get().endFlashIntervalTicks);
        // floorDiv/floorMod keep pos within 0..interval-1 even for negative world time.
        long window = Math.floorDiv(worldTime, interval);
        long pos = Math.floorMod(worldTime, interval);

        // The seed depends only on the window, so re-rolling every tick yields the same duration,
        // offset and angles throughout a window.
        Random r = new Random(window * 0x9E3779B97F4A7C15L);
        // 20-40 ticks, but never the whole window: a dark tick before and after keeps flashes of
        // neighbouring windows apart.
        int duration = Math.min(20 + r.nextInt(21), interval - 2);
        // Offset runs 1..interval-duration-1. With interval 100 and duration 30, the start falls
        // in 1..69 and the flash ends by tick 98, so ticks 0 and 99 stay dark.
        int offset = 1 + r.nextInt(interval - duration - 1);
        xAngle = -60f + r.nextFloat() * 70f;
        yAngle = -180f + r.nextFloat() * 360f;

        // Kept before recomputing so getIntensity can blend between the two ticks and
        // flashStartedThisTick can see the rise.
        prevIntensity = intensity;
        // The +0.5 below makes even the first and last flash ticks non-zero (duration 20 gives
        // about 0.08 on the first tick). Intensity therefore stays above zero through the whole
        // flash, and the start fires once.
        long t = pos - offset;
        // A sine bump: rises from dark to full at mid-flash and back.
        intensity = t >= 0 && t < duration ? (float) Math.sin(Math.PI * (t + 0.5) / duration) : 0f;
    }

    /** True on the tick a flash rose from dark. */
    public boolean flashStartedThisTick() {
        return prevIntensity <= 0f && intensity > 0f;
    }

    /** Vertical sky angle of the current window's flash, in degrees (-60..10). */
    public float getXAngle() { return xAngle; }

    /** Horizontal sky angle of the current window's flash, in degrees (-180..180). */
    public float getYAngle() { return yAngle; }

    /** Flash strength 0..1 between the last two ticks. */
    public float getIntensity(float partialTick) {
        // partialTick 0 gives the previous tick's value and 1 gives the current one.
        return prevIntensity + (intensity - prevIntensity) * partialTick;
    }
}
