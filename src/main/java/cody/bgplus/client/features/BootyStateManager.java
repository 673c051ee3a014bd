package cody.bgplus.client.features;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Booty chest state. For now only the shape of a community-shared chest waypoint, as
 * CommunityClient.fetchBootyWaypoints fills it from the backend's {@code bootyWaypoints} list.
 */
@Environment(EnvType.CLIENT)
public final class BootyStateManager {
    private BootyStateManager() {}

    /** One community-submitted booty chest: its block position, structure and submitter. */
    @Environment(EnvType.CLIENT)
    public static class CommunityWaypoint {
        public int x, y, z;
        public String structureName;
        public String submittedBy;
    }
}
