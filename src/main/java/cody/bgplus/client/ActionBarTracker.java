package cody.bgplus.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The last action-bar line the HUD was given, set by the overlay-message mixin.
 */
@Environment(EnvType.CLIENT)
public final class ActionBarTracker {
    /**
     * Static holder only. The field is volatile so the HUD sees the mixin's latest write.
     */
    private ActionBarTracker() {}

    /** Plain text of the last action-bar line; "" until one arrives. */
    public static volatile String lastText = "";
}
