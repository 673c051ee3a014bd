package cody.bgplus.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * The coin balance as the server last stated it.
 */
@Environment(EnvType.CLIENT)
public final class CoinTracker {
    /**
     * Static holder only. The balance stays text here and is never parsed into a number.
     */
    private CoinTracker() {}

    /**
     * Text of the last balance reply, kept as sent (commas and decimals allowed, e.g. "1,234.5");
     * "---" until a reply arrives.
     */
    public static volatile String balance = "---";
}
