package cody.bgplus.client.help;

import cody.bgplus.client.NetGuard;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Images for guide pages, served by the map server at {@code /help/media/<name>?v=<version>}.
 * The manifest's version goes into the URL, so a changed image is fetched afresh. Loaded
 * lazily the first time a page asks for one; PNG only.
 */
@Environment(EnvType.CLIENT)
public final class HelpMedia {
    private HelpMedia() {}

    /** A loaded image: its texture id and pixel size. */
    @Environment(EnvType.CLIENT)
    public record Image(class_2960 id, int w, int h) {}

    private record Server(String base, Map<String, Integer> versions) {}

    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "bgplus-help-media"); t.setDaemon(true); return t; });
    private static volatile Server server = null;
    /** Keyed by "name?v=version"; a version change is a new key. */
    private static final Map<String, Image> LOADED = new ConcurrentHashMap<>();
    private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();

    /** on: the server's media names and versions; off: server images dropped. */
    public static void setServer(boolean on, String base, Map<String, Integer> media) {
        server = on && base != null ? new Server(base, Map.copyOf(media)) : null;
        if (!on) { LOADED.clear(); REQUESTED.clear(); }
    }

    /** The image for {@code name} once loaded, else null (and its load is started). */
    public static Image image(String name) {
        Server s = server;
        if (name == null || s == null || !s.versions().containsKey(name)) return null;
        String key = name + "?v=" + s.versions().get(name);
        Image img = LOADED.get(key);
        // One attempt per name and version; a failed load stays imageless.
        if (img == null && NetGuard.online() && REQUESTED.add(key)) {
            IO.submit(() -> load(s.base(), name, key));
        }
        return img;
    }

    private static void load(String base, String name, String key) {
        try {
            String url = base + "/help/media/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20")
                    + key.substring(name.length());
            HttpURLConnection c = (HttpURLConnection) URI.create(url).toURL().openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            if (c.getResponseCode() != 200) { c.disconnect(); return; }
            byte[] png;
            try (InputStream in = c.getInputStream()) { png = in.readAllBytes(); } finally { c.disconnect(); }
            class_310.method_1551().execute(() -> {
                try {
                    class_1011 img = class_1011.method_49277(png);
                    class_2960 id = class_2960.method_60655("bgplus", "help/"
                            + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_"));
                    class_310.method_1551().method_1531().method_4616(id, new class_1043(img));
                    LOADED.put(key, new Image(id, img.method_4307(), img.method_4323()));
                } catch (Exception ignored) {}
            });
        } catch (Exception ignored) {}
    }
}
