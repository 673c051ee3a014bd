/*
 * Draws the end-world flash as one textured plane on the sky. renderFlash takes the flash state
 * carried by the client level through EndFlashAccessor and returns early when there is no level or
 * state, the config or ServerGuard disallows it, the shader check applies, or the intensity is
 * near zero. Otherwise it rotates by the state's two angles, lifts and scales the plane from
 * config values, draws it blended by intensity, and restores the render state it changed.
 * register() fills WEATHER_END_FLASH, which is null until then.
 */
package cody.bgplus.client.endflash;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10142;
import net.minecraft.class_2378;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_7833;
import net.minecraft.class_7923;

import org.joml.Matrix4f;

/**
 * The end-world flash: a textured plane rendered at the flash's sky angles,
 * faded by the current flash intensity.
 */
@Environment(EnvType.CLIENT)
public final class EndFlash {

    private EndFlash() {}

    public static final class_2960 SOUND_ID = class_2960.method_60655("bgplus", "weather.end_flash");
    public static final class_2960 TEXTURE = class_2960.method_60655("bgplus", "textures/environment/end_flash.png");

    public static class_3414 WEATHER_END_FLASH;

    /**
     * Registers the sound event under SOUND_ID; it must run before anything reads
     * WEATHER_END_FLASH.
     */
    public static void register() {
        WEATHER_END_FLASH = class_2378.method_10230(
            class_7923.field_41172,
            SOUND_ID,
            class_3414.method_47908(SOUND_ID)
        );
    }

    public static void renderFlash() {
        class_310 mc = class_310.method_1551();

        class_638 level = mc.field_1687;
        if (level == null) return;

        // A level that does not carry a flash state yields null here, so nothing is drawn.
        EndFlashState state = EndFlashAccessor.get(level);
        if (state == null) return;

        ModConfig cfg = ModConfig.get();
        // Skipped when disabled in the config or not allowed by the server guard.
        if (!cfg.endFlashEnabled || !ServerGuard.isAllowed()) return;
        if (cfg.endFlashHideUnderShaders && IrisCompat.shadersActive()) return;

        float partialTick = mc.method_61966().method_60637(true);
        // The state's intensity is multiplied by the config factor; for example 0.5 × 2.0 gives
        // 1.0, and 0.8 × 2.0 gives 1.6, which is clamped to an alpha of 1 further down.
        float intensity = state.getIntensity(partialTick) * (float) cfg.endFlashIntensity;
        if (intensity <= 0.0001f) return;

        if (mc.field_1690.method_41784().method_41753()) return;
        if (mc.field_1705.method_1740().method_1800()) return;

        float xAngle = state.getXAngle();
        float yAngle = state.getYAngle();
        float height = (float) cfg.endFlashHeight;
        float scale = (float) cfg.endFlashScale;

        // A new stack is used, so the rotations below are not combined with any caller's
        // transform.
        class_4587 ps = new class_4587();
        // Horizontal angle
        ps.method_22907(class_7833.field_40716.rotationDegrees(180.0f - yAngle));
        // Vertical angle
        ps.method_22907(class_7833.field_40714.rotationDegrees(-90.0f - xAngle));
        // Move the plane up to the configured height.
        ps.method_46416(0.0f, height, 0.0f);

        // The quad's vertices all have y = 0, so only X and Z are scaled; with a scale of 3 the
        // corners reach ±3 local units.
        ps.method_22905(scale, 1.0f, scale);

        Matrix4f matrix = ps.method_23760().method_23761();

        RenderSystem.enableBlend();
        // Colour is source × alpha added onto the destination, so the flash only brightens the sky
        // and fades as alpha drops; alpha is taken from the source.
        RenderSystem.blendFuncSeparate(
                GlStateManager.class_4535.SRC_ALPHA,
                GlStateManager.class_4534.ONE,
                GlStateManager.class_4535.ONE,
                GlStateManager.class_4534.ZERO
        );
        // With depth writes and depth testing off, the plane ignores and leaves untouched the
        // depth buffer; with culling off, it shows from either side.
        RenderSystem.depthMask(false);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.setShader(class_10142.field_53880);

        RenderSystem.setShaderTexture(0, TEXTURE);

        float a = Math.min(1.0f, intensity);

        class_289 tess = class_289.method_1348();
        class_287 bb = tess.method_60827(
                class_293.class_5596.field_27382,
                class_290.field_1575
        );

        // The corners span -1 to 1 with UVs 0 to 1, so the whole texture covers the scaled plane,
        // each corner with the same alpha.
        bb.method_22918(matrix, -1.0f, 0.0f, -1.0f).method_22913(0.0f, 0.0f).method_22915(1.0f, 1.0f, 1.0f, a);
        bb.method_22918(matrix, -1.0f, 0.0f,  1.0f).method_22913(0.0f, 1.0f).method_22915(1.0f, 1.0f, 1.0f, a);
        bb.method_22918(matrix,  1.0f, 0.0f,  1.0f).method_22913(1.0f, 1.0f).method_22915(1.0f, 1.0f, 1.0f, a);
        bb.method_22918(matrix,  1.0f, 0.0f, -1.0f).method_22913(1.0f, 0.0f).method_22915(1.0f, 1.0f, 1.0f, a);

        class_286.method_43433(bb.method_60800());

        // Restore the render state changed above.
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
    }
}
