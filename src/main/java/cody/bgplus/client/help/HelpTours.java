package cody.bgplus.client.help;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** The bundled tours, from {@code assets/bgplus/help/tours.json}. */
@Environment(EnvType.CLIENT)
public final class HelpTours {
    private HelpTours() {}

    private static final List<HelpTour> TOURS = load();

    /** The tour with this id, or null. */
    public static HelpTour get(String id) {
        for (HelpTour t : TOURS) if (t.id.equals(id)) return t;
        return null;
    }

    private static List<HelpTour> load() {
        try (InputStream in = HelpTours.class.getResourceAsStream("/assets/bgplus/help/tours.json")) {
            return new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<List<HelpTour>>() {}.getType());
        } catch (Exception e) {
            return List.of();
        }
    }
}
