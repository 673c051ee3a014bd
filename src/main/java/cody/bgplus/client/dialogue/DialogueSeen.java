package cody.bgplus.client.dialogue;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Record of which dialogue conversations the player has seen.
 *
 * <p>Ids accumulate in a JSON set under
 * {@code <game>/bgplus/dialogue/seen.json}. Nothing here interprets an id
 * beyond equality.
 */
@Environment(EnvType.CLIENT)
public final class DialogueSeen {

    private DialogueSeen() {
    }

    private static final Gson GSON = new Gson();
    /**
     * Loaded lazily by ensure(); null means not yet read from disk.
     */
    private static Set<String> seen;

    private static Path file() {
        return FabricLoader.getInstance().getGameDir()
                .resolve("bgplus").resolve("dialogue").resolve("seen.json");
    }

    private static synchronized void ensure() {
        // Even a failed load leaves an empty set, so the file is never read again this session.
        if (seen != null) return;
        seen = new HashSet<>();
        try {
            Path f = file();
            if (Files.isRegularFile(f)) {
                Set<String> s = GSON.fromJson(Files.readString(f),
                        new TypeToken<HashSet<String>>() {}.getType());
                // Gson returns null for an empty file; the empty set is kept in that case.
                if (s != null) seen = s;
            }
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] dialogue seen load failed: {}", t.toString());
        }
    }

    /** {@code true} if this conversation was already marked as seen. */
    public static boolean has(String convoId) {
        ensure();
        // Not synchronized, but ensure() is, so the first access still loads the set once.
        return convoId != null && seen.contains(convoId);
    }

    /** Record a play; a new id rewrites the file, and failures are only logged. */
    public static synchronized void mark(String convoId) {
        if (convoId == null || convoId.isBlank()) return;
        ensure();
        // Only a new id causes a write, so marking the same line again costs no disk I/O.
        if (!seen.add(convoId)) return; // already recorded
        try {
            Files.createDirectories(file().getParent());
            // The whole set is written out each time; there is no append.
            Files.writeString(file(), GSON.toJson(seen));
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] dialogue seen save failed: {}", t.toString());
        }
    }
}
