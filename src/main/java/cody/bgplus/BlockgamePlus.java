/*
 * Holds the shared "bgplus" logger; the private constructor blocks instances.
 */
package cody.bgplus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BlockgamePlus {
    public static final Logger LOGGER = LoggerFactory.getLogger("bgplus");

    private BlockgamePlus() {}
}
