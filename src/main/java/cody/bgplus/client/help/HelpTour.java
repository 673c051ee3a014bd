package cody.bgplus.client.help;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A guided tour: steps shown one at a time by {@link TourOverlay}; a step may name a guide page. */
@Environment(EnvType.CLIENT)
public final class HelpTour {
    public String id, title;
    public List<Step> steps = List.of();

    @Environment(EnvType.CLIENT)
    public static final class Step {
        public String title, text, page;
    }
}
