package cody.bgplus.client.endflash;

import cody.bgplus.BlockgamePlus;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Talks to the Iris shader mod by reflection, so there is no compile-time dependency. Without
 * Iris every call answers false.
 */
@Environment(EnvType.CLIENT)
public final class IrisCompat {
    private IrisCompat() {}

    /**
     * checkedMs starts at 0, so the first call always queries Iris.
     */
    private static volatile boolean cached = false;
    private static volatile long checkedMs = 0L;

    /**
     * Whether a shader pack is in use. Asked every frame, so the answer is kept for a second.
     */
    public static boolean shadersActive() {
        long now = System.currentTimeMillis();
        // Within a second of the last check, the cached answer is returned without any reflection.
        if (now - checkedMs < 1000L) return cached;
        boolean active = false;
        if (FabricLoader.getInstance().isModLoaded("iris")) {
            try {
                Object api = Class.forName("net.irisshaders.iris.api.v0.IrisApi").getMethod("getInstance").invoke(null);
                // Any failure here, including a missing class or method or a null result, leaves
                // active false and still caches it for a second.
                active = (Boolean) api.getClass().getMethod("isShaderPackInUse").invoke(api);
            } catch (Throwable ignored) { }
        }
        cached = active;
        checkedMs = now;
        return active;
    }

    /**
     * Selects {@code pack}, turns shaders on, saves Iris's config and reloads. False when Iris is
     * missing or any step fails, so the caller can fall back.
     */
    public static boolean reloadWithPack(String pack) {
        if (!FabricLoader.getInstance().isModLoaded("iris")) return false;
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            Object cfg = iris.getMethod("getIrisConfig").invoke(null);
            cfg.getClass().getMethod("setShaderPackName", String.class).invoke(cfg, pack);
            cfg.getClass().getMethod("setShadersEnabled", boolean.class).invoke(cfg, true);
            cfg.getClass().getMethod("save").invoke(cfg);
            iris.getMethod("reload").invoke(null);
            // Forces the next shadersActive call to query Iris again rather than return the answer
            // cached before the reload.
            checkedMs = 0L;
            return true;
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Iris reload failed: {}", t.toString());
            return false;
        }
    }
}
