package cody.bgplus.client.help;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The guide's pages: the bundled ones, with the server's entries spliced over them by id.
 * The page map is swapped whole, so the help screen never sees a half-built one.
 */
@Environment(EnvType.CLIENT)
public final class HelpContent {
    private HelpContent() {}

    private static final Logger LOG = LoggerFactory.getLogger("Blockgame+/Help");
    /**
     * Loaded once and never changed. Each server apply starts from it, so entries from an earlier
     * apply don't linger.
     */
    private static final Map<String, HelpEntry> BUNDLED = loadBundled();
    /**
     * Volatile, so a map swapped in by the worker is seen by readers on other threads.
     */
    private static volatile Map<String, HelpEntry> pages = BUNDLED;

    /** Pages in list order: bundled first, then pages only the server has. */
    public static List<HelpEntry> pages() {
        // A copy, so callers keep a stable list even if the map is swapped later.
        return List.copyOf(pages.values());
    }

    /** The page with this id, or null. */
    public static HelpEntry get(String id) {
        return id == null ? null : pages.get(id);
    }

    /** Worker thread: server entries replace bundled pages of the same id and add the rest. */
    public static void applyServerEntries(List<HelpEntry> entries) {
        if (entries == null) return;
        // A bundled id keeps its place when replaced, and new ids follow in server order. Entries
        // lacking id or title are dropped. For duplicate ids the last one wins.
        Map<String, HelpEntry> next = new LinkedHashMap<>(BUNDLED);
        for (HelpEntry e : entries) {
            if (e != null && e.id != null && e.title != null) next.put(e.id, e);
        }
        pages = next;
    }

    private static Map<String, HelpEntry> loadBundled() {
        Map<String, HelpEntry> out = new LinkedHashMap<>();
        // A missing or unreadable resource is logged and leaves only the pages read before the
        // failure, possibly none.
        try (InputStream in = HelpContent.class.getResourceAsStream("/assets/bgplus/help/pages.json")) {
            List<HelpEntry> list = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<List<HelpEntry>>() {}.getType());
            for (HelpEntry e : list) out.put(e.id, e);
        } catch (Exception e) {
            LOG.warn("bundled help pages unreadable: {}", e.toString());
        }
        return out;
    }
}
