package cody.bgplus.client.tutorial;

import cody.bgplus.client.config.ModConfig;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import me.shedaniel.autoconfig.AutoConfig;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guidance over the server's new-player quest. The script is a list of steps; a step is shown
 * until a system chat line matches its {@code advanceOn}, then the next one is. Step 0's pattern
 * is the quest's opening line: for a player who has not finished the tutorial it starts the
 * tutorial and is consumed at once, so step 0's text shows only on a manual start. Passing the
 * last step saves the tutorial as completed.
 *
 * <p>Script: {@code <game>/bgplus/tutorial/script.json} when present, else the bundled one.
 */
@Environment(EnvType.CLIENT)
public final class TutorialEngine {
    private TutorialEngine() {}

    @Environment(EnvType.CLIENT)
    public static final class Waypoint {
        public String dim, label;
        public int x, y, z;
    }

    @Environment(EnvType.CLIENT)
    public static final class Step {
        public String id, text, advanceOn;
        public Waypoint waypoint;
        /**
         * Gson skips transient fields. This one is compiled from advanceOn when the script loads.
         */
        transient Pattern pattern;
    }

    private static final class Script {
        List<Step> steps = List.of();
    }

    private static final Logger LOG = LoggerFactory.getLogger("Blockgame+/Tutorial");
    private static List<Step> steps = load();
    private static boolean running = false;
    private static int index = 0;

    /** The step shown, or null when the tutorial is not running. */
    public static Step current() {
        // The size check keeps an index past the end from throwing.
        return running && index < steps.size() ? steps.get(index) : null;
    }

    /** From step 0, even when already completed. */
    public static void start() {
        if (steps.isEmpty()) { msg("§c[Blockgame+] The tutorial script has no steps."); return; }
        running = true;
        index = 0;
    }

    /** Ends the tutorial; {@code skipped} also marks it completed, so it does not start again. */
    public static void stop(boolean skipped) {
        running = false;
        if (skipped) complete();
    }

    public static void reload() {
        steps = load();
        // An index still in range is kept, so the tutorial continues at the same position in the
        // reloaded script.
        if (index >= steps.size()) running = false;
    }

    public static void previewStep(int n) {
        if (n >= steps.size()) {
            msg("§c[Blockgame+] No tutorial step " + n + " (the script has " + steps.size() + ").");
            return;
        }
        running = true;
        index = n;
    }

    /** Client thread: every visible system chat line. */
    public static void onSystemChat(String text) {
        // The recorder sees every line, whether or not the tutorial is running.
        if (TutorialRecorder.active()) TutorialRecorder.chat(text);
        ModConfig cfg = ModConfig.get();
        // Auto-start falls through to the advance check below with the same line. Step 0's pattern
        // matches again, so the index moves to 1 at once, and a one-step script completes right
        // away.
        if (!running && cfg.tutorialEnabled && !cfg.tutorialCompleted && !steps.isEmpty()
                && steps.get(0).pattern.matcher(text).find()) {
            running = true;
            index = 0;
        }
        // A chat line advances at most one step.
        if (!running || !steps.get(index).pattern.matcher(text).find()) return;
        if (++index >= steps.size()) {
            running = false;
            complete();
        }
    }

    private static void complete() {
        ModConfig.get().tutorialCompleted = true;
        // Saved at once, so the tutorial does not auto-start again after a restart.
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    private static List<Step> load() {
        Path disk = FabricLoader.getInstance().getGameDir().resolve("bgplus/tutorial/script.json");
        try (InputStream in = Files.isRegularFile(disk) ? Files.newInputStream(disk)
                : TutorialEngine.class.getResourceAsStream("/assets/bgplus/tutorial/script.json");
             Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            List<Step> list = new Gson().fromJson(r, Script.class).steps;
            // The tests use find(), so a pattern matches anywhere in the line unless it is
            // anchored.
            for (Step s : list) s.pattern = Pattern.compile(s.advanceOn);
            return list;
        } catch (Exception e) {
            LOG.warn("tutorial script unreadable: {}", e.toString());
            // On any failure the script is empty: start reports that it has no steps, and
            // auto-start never fires.
            return List.of();
        }
    }

    private static void msg(String s) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(s), false);
    }
}
