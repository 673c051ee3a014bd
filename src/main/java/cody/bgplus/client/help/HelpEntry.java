package cody.bgplus.client.help;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One guide page, as bundled in {@code assets/bgplus/help/pages.json} and as sent in the help
 * manifest's {@code entries}. {@code body} holds paragraphs split on {@code \n}; {@code media} is
 * an optional image name served by the map server.
 */
@Environment(EnvType.CLIENT)
public final class HelpEntry {
    public String id, title, body, media;
}
