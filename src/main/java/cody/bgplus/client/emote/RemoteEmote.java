package cody.bgplus.client.emote;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * An emote received from the server, tagged with the lane it belongs to:
 * {@code "community"} (the default) or {@code "official"}.
 */
@Environment(EnvType.CLIENT)
public final class RemoteEmote {

    /** Server-side id of this emote. */
    public final int serverId;
    /** Lane of the emote: {@code "community"} or {@code "official"}. */
    public final String lane;
    /** The decoded emote clip. */
    public final Emote emote;

    public RemoteEmote(int serverId, String lane, Emote emote) {
        this.serverId = serverId;
        // A missing lane falls back to community, so lane is never null afterwards.
        this.lane = lane == null ? "community" : lane;
        this.emote = emote;
    }

    /** Whether this emote is in the official lane. */
    public boolean isOfficial() {
        // Comparison is case-sensitive; any value other than exactly "official" counts as not
        // official.
        return "official".equals(lane);
    }
}
