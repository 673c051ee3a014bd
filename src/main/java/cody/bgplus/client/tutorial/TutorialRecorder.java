package cody.bgplus.client.tutorial;

import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records a play session to {@code <game>/bgplus/recordings/<name>-<yyyyMMdd-HHmmss>.jsonl}, one
 * JSON object per line: a snapshot (dimension, block position, open screen, held item) on each
 * tick where one of them changed, every system chat line, and notes from {@code mark}. Tutorial
 * scripts are written from these.
 */
@Environment(EnvType.CLIENT)
public final class TutorialRecorder {
    private TutorialRecorder() {}

    private static final Logger LOG = LoggerFactory.getLogger("Blockgame+/Recorder");
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private static BufferedWriter out = null;
    private static String fileName = "";
    private static long startMs;
    private static String lastSnapshot = null;

    /** Starts a new recording (closing any open one); {@code name} null records as "play". */
    public static void start(String name) {
        // Closing any open recording first means its writer is not left open.
        stop();
        fileName = (name == null ? "play" : name) + "-" + LocalDateTime.now().format(STAMP) + ".jsonl";
        try {
            Path dir = FabricLoader.getInstance().getGameDir().resolve("bgplus/recordings");
            Files.createDirectories(dir);
            out = Files.newBufferedWriter(dir.resolve(fileName), StandardCharsets.UTF_8);
            startMs = System.currentTimeMillis();
            // Reset so the first tick after a start always writes a snapshot.
            lastSnapshot = null;
        } catch (IOException e) {
            LOG.warn("recording not started: {}", e.toString());
        }
    }

    /** The recording's bare file name (under bgplus/recordings/); the last one after stop. */
    public static String fileName() {
        return fileName;
    }

    public static void stop() {
        if (out == null) return;
        try { out.close(); } catch (IOException ignored) {}
        out = null;
    }

    public static boolean active() {
        return out != null;
    }

    /** One snapshot line when anything but the time changed since the last one. */
    public static void tick(class_310 mc) {
        // No snapshots are written while there is no player.
        if (out == null || mc.field_1724 == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("dim", mc.field_1687 == null ? "" : mc.field_1687.method_27983().method_29177().method_12832());
        // Floor rather than a cast, so x = -0.5 records -1, matching block coordinates.
        o.addProperty("x", (int) Math.floor(mc.field_1724.method_23317()));
        o.addProperty("y", (int) Math.floor(mc.field_1724.method_23318()));
        o.addProperty("z", (int) Math.floor(mc.field_1724.method_23321()));
        o.addProperty("screen", mc.field_1755 == null ? "" : mc.field_1755.method_25440().getString());
        o.addProperty("held", mc.field_1724.method_6047().method_7960() ? "" : mc.field_1724.method_6047().method_7964().getString());
        String snap = o.toString();
        // The time is not in o, so only a change in position, dimension, screen or held item
        // writes a line.
        if (Objects.equals(snap, lastSnapshot)) return;
        lastSnapshot = snap;
        write(o);
    }

    static void chat(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("chat", text);
        write(o);
    }

    public static void mark(String note) {
        JsonObject o = new JsonObject();
        o.addProperty("mark", note);
        write(o);
    }

    private static void write(JsonObject o) {
        if (out == null) return;
        JsonObject line = new JsonObject();
        // Milliseconds since start come first on each line, before the event's own fields.
        line.addProperty("ms", System.currentTimeMillis() - startMs);
        o.entrySet().forEach(e -> line.add(e.getKey(), e.getValue()));
        try {
            out.write(line.toString());
            out.newLine();
            // Flushing each line means a crash loses at most the line being written.
            out.flush();
        } catch (IOException e) {
            LOG.warn("recording write failed: {}", e.toString());
        }
    }
}
