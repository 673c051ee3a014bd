/*
 * Bakes a painted copy of an NPC skin and registers it for the skin registry. The public entry
 * checks its inputs and derives the download URL and output file name on the caller's thread. A
 * daemon worker then downloads the PNG, runs the three FreshMovesEyes steps on the same image,
 * writes it to disk and merges a hash entry into skins.json. Only after that does it post the
 * registry reload and a summary message to the client executor. Any failure on the worker is
 * logged and reported in chat instead.
 */
package cody.bgplus.client.dialogue;

import cody.bgplus.BlockgamePlus;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Bakes the eye/brow paint for a captured NPC into the bgplus/npc-skins/ folder and registers it in
 *  skins.json so NpcSkinRegistry picks it up. Download, paint and disk write run on a worker thread; the
 *  registry reload is marshalled back to the client thread. */
@Environment(EnvType.CLIENT)
public final class NpcSkinBaker {
    private NpcSkinBaker() {}

    /**
     * Pretty-printed so the skins.json written by registerMapping stays readable and
     * hand-editable.
     */
    private static final Gson PRETTY = new GsonBuilder().setPrettyPrinting().create();

    /** Bake + register. {@code skinUrl} may be blank (then it's rebuilt from the texture {@code hash}). */
    public static void bake(String hash, String skinUrl, String id, boolean slim,
                             FreshMovesEyes.Preset preset, int irisArgb, boolean drawBrow) {
        // The hash is both the skins.json key and the fallback URL segment, so nothing is started
        // without it.
        if (hash == null || hash.isBlank()) {
            chat("§c[Eyes] No trigger skin hash on this NPC - capture it first (/bgplus npc edit).");
            return;
        }
        // A blank URL is rebuilt from the hash as the last path segment, e.g. hash "abc" gives
        // ".../texture/abc".
        String url = (skinUrl == null || skinUrl.isBlank())
                ? "http://textures.minecraft.net/texture/" + hash : skinUrl;
        // For example, id "guard" gives "guard_freshmoves.png", and a blank id gives
        // "npc_freshmoves.png"; baking the same id again overwrites that file.
        String file = (id == null || id.isBlank() ? "npc" : id) + "_freshmoves.png";
        Thread th = new Thread(() -> {
            try {
                byte[] bytes = download(url);
                class_1011 img = class_1011.method_4309(new ByteArrayInputStream(bytes));
                // These three calls change the same image in place, so the brow value is read
                // after clearing and before painting.
                FreshMovesEyes.clearFreeSpace(img);
                int brow = FreshMovesEyes.defaultBrow(img);
                FreshMovesEyes.apply(img, preset, irisArgb, brow, drawBrow);
                Path dir = dir();
                Files.createDirectories(dir);
                Path out = dir.resolve(file);
                img.method_4314(out);
                img.close();
                // The mapping is written only after the PNG is on disk, so a registry reload never
                // meets an entry from this bake whose file was not yet saved.
                registerMapping(hash, file, slim);
                // Reload the mapping on the client thread.
                class_310.method_1551().execute(() -> {
                    int n = NpcSkinRegistry.reload();
                    chat("§a[Eyes] Baked §f" + preset.label + "§a → §fnpc-skins/" + file
                            + " §7(" + n + " mapping" + (n == 1 ? "" : "s") + " live). Rejoin if the NPC doesn't update.");
                });
            } catch (Throwable t) {
                // Catching Throwable means a failed download, decode or write ends the worker with
                // a log line and a chat message instead of an uncaught error.
                BlockgamePlus.LOGGER.warn("[Blockgame+] eye bake failed: {}", t.toString());
                chat("§c[Eyes] Bake failed: " + t.getMessage());
            }
        }, "bgplus-eye-bake");
        // As a daemon thread, a bake still in progress does not keep the JVM alive on exit.
        th.setDaemon(true);
        th.start();
    }

    private static byte[] download(String url) throws Exception {
        HttpClient client = HttpClient.newHttpClient();
        HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", "BlockgamePlus").GET().build();
        HttpResponse<byte[]> resp = client.send(req, HttpResponse.BodyHandlers.ofByteArray());
        // Any status other than 200 fails the bake, including redirects, which a default
        // HttpClient does not follow.
        if (resp.statusCode() != 200) throw new IllegalStateException("skin download HTTP " + resp.statusCode());
        return resp.body();
    }

    /** Add (or overwrite) {@code hash -> file} in bgplus/npc-skins/skins.json, preserving other entries. */
    private static synchronized void registerMapping(String hash, String file, boolean slim) throws Exception {
        // The method is synchronized, so two bakes finishing together cannot interleave this
        // read-modify-write of skins.json.
        Path json = dir().resolve("skins.json");
        JsonObject root = new JsonObject();
        if (Files.isRegularFile(json)) {
            try (InputStream in = Files.newInputStream(json)) {
                JsonElement parsed = JsonParser.parseString(new String(in.readAllBytes()));
                // Content that is not a JSON object, or that fails to parse, leaves root empty,
                // and the write below then replaces the old entries.
                if (parsed.isJsonObject()) root = parsed.getAsJsonObject();
            } catch (Throwable ignored) { /* start fresh on a corrupt file */ }
        }
        JsonObject entry = new JsonObject();
        entry.addProperty("file", file);
        entry.addProperty("slim", slim);
        // An existing entry for the same hash is replaced; all other keys are kept as read.
        root.add(hash, entry);
        Files.createDirectories(json.getParent());
        Files.writeString(json, PRETTY.toJson(root));
    }

    private static Path dir() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus").resolve("npc-skins");
    }

    private static void chat(String msg) {
        class_310 mc = class_310.method_1551();
        mc.execute(() -> {
            // When no player is present, the message is dropped.
            if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(msg), false);
        });
    }
}
