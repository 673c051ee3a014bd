/*
 * Gives each client level its own EndFlashState and advances it once per level tick, playing a
 * directional sound when a flash begins. The state is created at the end of construction and
 * exposed through EndFlashAccessor, and the tick hook updates it after the level's own tick.
 * Ticking stops when the feature is off in ModConfig or ServerGuard refuses the server. The sound
 * also needs end-type sky effects, no hiding under shaders, and a volume above zero.
 */
package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.endflash.DirectionalSoundInstance;
import cody.bgplus.client.endflash.EndFlash;
import cody.bgplus.client.endflash.EndFlashAccessor;
import cody.bgplus.client.endflash.EndFlashState;
import cody.bgplus.client.endflash.IrisCompat;

import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_3419;
import net.minecraft.class_5294;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_638.class)
public abstract class ClientLevelEndFlashMixin implements EndFlashAccessor {

    /**
     * Stays null until the constructor hook runs, so callers of the accessor must handle null.
     */
    @Unique
    private EndFlashState bgplus$endFlashState;

    @Override
    public EndFlashState bgplus$getEndFlashState() {
        return bgplus$endFlashState;
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void bgplus$initEndFlash(CallbackInfo ci) {
        bgplus$endFlashState = new EndFlashState();
    }

    @Inject(method = "method_8441", at = @At("TAIL"))
    private void bgplus$tickEndFlash(BooleanSupplier shouldKeepTicking, CallbackInfo ci) {
        // Skips any tick that arrives before the constructor hook has assigned the state.
        if (bgplus$endFlashState == null) return;

        ModConfig cfg = ModConfig.get();
        if (!cfg.endFlashEnabled || !ServerGuard.isAllowed()) return;

        class_638 self = (class_638) (Object) this;
        bgplus$endFlashState.tick(self.method_8510());

        boolean endSky = self.method_28103().method_29992()
                == class_5294.class_5401.field_25641;

        // This check comes after tick, so the flash state keeps advancing while shaders hide it
        // and only the sound is skipped.
        if (cfg.endFlashHideUnderShaders && IrisCompat.shadersActive()) return;

        // flashStartedThisTick limits the sound to the first tick of each flash, and a configured
        // volume of 0 turns it off.
        if (bgplus$endFlashState.flashStartedThisTick() && endSky && cfg.endFlashVolume > 0) {
            class_310 mc = class_310.method_1551();
            mc.method_1483().method_4872(
                    new DirectionalSoundInstance(
                            EndFlash.WEATHER_END_FLASH,
                            class_3419.field_15250,
                            self.method_8409(),
                            mc.field_1773.method_19418(),
                            bgplus$endFlashState.getXAngle(),
                            bgplus$endFlashState.getYAngle(),
                            (float) cfg.endFlashVolume
                    ),
                    30
            );
        }
    }
}
