package cody.bgplus.client.features;

import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.hud.BgplusHud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;

/**
 * Draws the server's action-bar stats as movable HUD widgets: WHOLE keeps the styled line as one
 * widget, SPLIT cuts it into one widget per stat. Also flashes the stat named by
 * actionBarFlashMatch when its value changes, and plays the self low-health alert.
 */
@Environment(EnvType.CLIENT)
public class ActionBarFeature {
    /** The styled action-bar line, kept by the setOverlayMessage hook; null until one arrives. */
    public static volatile class_2561 lastMessage = null;

    /** Shown by the layout editor before any action-bar line came in. */
    private static final String SAMPLE = "❤ 20/20";
    private static final int LINE_H = 11;
    /** Gap between segments laid out side by side when they have no stored position. */
    private static final int GAP = 8;
    /**
     * At most 9 digits, so Integer.parseInt cannot overflow (999,999,999 is below 2^31-1).
     */
    private static final Pattern NUMBER = Pattern.compile("\\d{1,9}");
    /**
     * A § code is § plus the one character after it.
     */
    private static final Pattern FORMATTING = Pattern.compile("\u00a7.");
    /**
     * Optional lets a broken regex be cached as well; a null from computeIfAbsent would store
     * nothing and recompile every frame.
     */
    private static final Map<String, Optional<Pattern>> PATTERNS = new ConcurrentHashMap<>();
    /** The player's own health: ❤ followed by "cur/max". */
    private static final Pattern HEALTH = Pattern.compile("❤\\D*?(\\d{1,9})\\s*/\\s*(\\d{1,9})");

    /** Last sampled value of the flash stat; -1 until one was read. */
    private static int lastFlashValue = -1;
    private static int flashColor = 0;
    private static long flashUntilMs = 0L;
    /** The low-health alert plays once, then waits for health to rise above the threshold. */
    private static boolean lowHealthArmed = true;

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ActionBarFeature::onTick);
        BgplusHud.register((g, tickDelta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1755 instanceof HudLayoutScreen) return; // the editor draws the preview
            ModConfig config = ModConfig.get();
            if (mc.field_1724 == null || !config.actionBarEnabled || lastMessage == null) return;
            if (!ServerGuard.isAllowed()) return;
            if (config.actionBarMode == ModConfig.ActionBarMode.WHOLE) {
                renderWidget(g, mc, config, false);
            } else {
                // SPLIT draws one widget per segment, each with its own position and scale.
                for (int i = 0, n = segmentCount(config); i < n; i++) renderWidget(g, mc, config, i, false);
            }
        });
    }

    private static void onTick(class_310 mc) {
        if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
        ModConfig config = ModConfig.get();
        // Matching runs on the line with its § codes stripped.
        String line = strip(ActionBarTracker.lastText);
        if (config.actionBarEnabled && config.actionBarFlashEnabled) sampleFlash(config, line);
        if (config.selfLowHealthNotify) checkLowHealth(config, line);
    }

    /** The first number of the segment holding actionBarFlashMatch, compared with the last sample. */
    private static void sampleFlash(ModConfig config, String line) {
        if (config.actionBarFlashMatch.isEmpty()) return;
        for (String seg : split(config, line)) {
            if (!seg.contains(config.actionBarFlashMatch)) continue;
            Matcher m = NUMBER.matcher(seg);
            // Only the first segment containing the match counts. With no number in it, the last
            // sample stays as it was.
            if (!m.find()) return;
            int v = Integer.parseInt(m.group());
            // The first sample only sets the baseline, so no flash fires on the first reading. A
            // drop uses the hurt colour and a rise uses the heal colour.
            if (lastFlashValue >= 0 && v != lastFlashValue) {
                flashColor = hex(v < lastFlashValue ? config.actionBarHurtColor : config.actionBarHealColor);
                flashUntilMs = System.currentTimeMillis() + config.actionBarFlashSeconds * 1000L;
            }
            lastFlashValue = v;
            return;
        }
    }

    private static void checkLowHealth(ModConfig config, String line) {
        Matcher m = HEALTH.matcher(line);
        if (!m.find()) return;
        // Both groups hold at most 9 digits, so cur * 100 and threshold * max fit in a long.
        long cur = Long.parseLong(m.group(1));
        long max = Long.parseLong(m.group(2));
        if (max <= 0) return;
        // At or below the threshold counts as low, e.g. 6/20 = 30 % with the default 30.
        boolean low = cur * 100 <= (long) config.selfLowHealthThreshold * max;
        if (low && lowHealthArmed) {
            lowHealthArmed = false;
            AlertSound.test(config.selfLowHealthSoundSource, config.selfLowHealthVanillaSound,
                    "party-sounds", config.selfLowHealthSoundFile, config.selfLowHealthVolume);
        } else if (!low) {
            lowHealthArmed = true;
        }
    }

    /** Number of SPLIT segments the HUD draws now (the editor's sample counts when none came in). */
    public static int segmentCount(ModConfig config) {
        return segments(config, true).size();
    }

    /** WHOLE mode: the styled line, or one stat per line when actionBarVertical. */
    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean preview) {
        class_2561 msg = lastMessage != null ? lastMessage : preview ? class_2561.method_43470(SAMPLE) : null;
        if (msg == null) return;
        int[] b = getWidgetBounds(mc, config);
        float s = config.actionBarScale;
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 0.0f);
        pose.method_22905(s, s, 1.0f);
        // Drawn inside the scaled pose, so the scaled bounds are divided by s back to text units.
        if (config.actionBarBackground) g.method_25294(-2, -2, (int) (b[2] / s) + 2, (int) (b[3] / s), 0x80000000);
        if (config.actionBarVertical) {
            List<String> segs = segments(config, preview);
            for (int i = 0; i < segs.size(); i++) drawSegment(g, mc, config, segs.get(i), i * LINE_H);
        } else {
            g.method_51439(mc.field_1772, msg, 0, 0, 0xFFFFFFFF, true);
        }
        pose.method_22909();
    }

    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        float s = config.actionBarScale;
        int w;
        int h = LINE_H;
        if (config.actionBarVertical) {
            // Measured with the editor sample, so the layout box has a size before any line
            // arrives.
            List<String> segs = segments(config, true);
            w = 0;
            for (String seg : segs) w = Math.max(w, mc.field_1772.method_1727(seg));
            h = segs.size() * LINE_H;
        } else {
            w = mc.field_1772.method_1727(lastMessage != null ? lastMessage.getString() : SAMPLE);
        }
        int x = (int) (config.actionBarWidgetX * mc.method_22683().method_4486());
        int y = (int) (config.actionBarWidgetY * mc.method_22683().method_4502());
        return new int[]{x, y, (int) (w * s), (int) (h * s)};
    }

    /** SPLIT mode: segment {@code index} (0-based, in line order) as its own widget. */
    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, int index, boolean preview) {
        List<String> segs = segments(config, preview);
        if (index >= segs.size()) return;
        int[] b = getWidgetBounds(mc, config, index);
        float s = at(config.actionBarStatScale, index, config.actionBarScale);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416(b[0], b[1], 0.0f);
        pose.method_22905(s, s, 1.0f);
        // The background height is LINE_H in scaled text units, so it matches the LINE_H * s
        // height of the bounds.
        if (config.actionBarBackground) g.method_25294(-2, -2, (int) (b[2] / s) + 2, LINE_H, 0x80000000);
        drawSegment(g, mc, config, segs.get(index), 0);
        pose.method_22909();
    }

    /**
     * Bounds of segment {@code index}. Without a stored position (the lists may be shorter than
     * the segment count) segments sit side by side from the WHOLE widget's spot.
     */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config, int index) {
        List<String> segs = segments(config, true);
        int sw = mc.method_22683().method_4486();
        int sh = mc.method_22683().method_4502();
        int x = (int) (config.actionBarWidgetX * sw);
        if (index < config.actionBarStatX.size()) x = (int) (config.actionBarStatX.get(index) * sw);
        else for (int i = 0; i < index && i < segs.size(); i++) {
            // Widths use the WHOLE scale, not the per-stat scales. At scale 1, with segments 40
            // and 30 px wide, index 2 starts 40+8+30+8 = 86 px right of actionBarWidgetX.
            x += (int) ((mc.field_1772.method_1727(segs.get(i)) + GAP) * config.actionBarScale);
        }
        int y = (int) (at(config.actionBarStatY, index, config.actionBarWidgetY) * sh);
        float s = at(config.actionBarStatScale, index, config.actionBarScale);
        // Past the end of the segment list, the box is sized from the sample text.
        String seg = index < segs.size() ? segs.get(index) : SAMPLE;
        return new int[]{x, y, (int) (mc.field_1772.method_1727(seg) * s), (int) (LINE_H * s)};
    }

    /** A set colour (flash, then actionBarStatColors) draws the bare text; else the server's codes stay. */
    private static void drawSegment(class_332 g, class_310 mc, ModConfig config, String seg, int y) {
        String plain = strip(seg);
        int color = 0;
        if (System.currentTimeMillis() < flashUntilMs && !config.actionBarFlashMatch.isEmpty()
                && plain.contains(config.actionBarFlashMatch)) {
            // hex results carry alpha 0xFF, so 0 means only "no colour" (or an unparsable one);
            // the segment then keeps the server's codes.
            color = flashColor;
        } else {
            for (String rule : config.actionBarStatColors) {
                // Splitting at the last '=' lets the match text itself contain '='. eq > 0 rejects
                // a rule with an empty match.
                int eq = rule.lastIndexOf('=');
                if (eq > 0 && plain.contains(rule.substring(0, eq))) { color = hex(rule.substring(eq + 1)); break; }
            }
        }
        if (color == 0) g.method_51433(mc.field_1772, seg, 0, y, 0xFFFFFFFF, true);
        else g.method_51433(mc.field_1772, plain, 0, y, color, true);
    }

    /** The line's segments, less those matching actionBarExcludeRegex (§ codes kept). */
    private static List<String> segments(ModConfig config, boolean preview) {
        String line = ActionBarTracker.lastText;
        if (line.isEmpty() && preview) line = SAMPLE;
        Pattern exclude = compile(config.actionBarExcludeRegex);
        List<String> out = new ArrayList<>();
        for (String seg : split(config, line)) {
            // The exclude regex is tested on the stripped text, but the kept segment keeps its §
            // codes.
            if (exclude == null || !exclude.matcher(strip(seg)).find()) out.add(seg);
        }
        return out;
    }

    /** Cuts by actionBarSplitRegex; a blank or broken regex leaves the line whole. */
    private static List<String> split(ModConfig config, String line) {
        Pattern p = compile(config.actionBarSplitRegex);
        List<String> out = new ArrayList<>();
        for (String seg : p == null ? new String[]{line} : p.split(line)) {
            // Blank pieces are dropped, so leading or doubled separators yield no empty widgets.
            if (!seg.isBlank()) out.add(seg.trim());
        }
        return out;
    }

    /** The compiled regex, kept by its text (the HUD asks every frame); null when blank or broken. */
    private static Pattern compile(String regex) {
        if (regex == null || regex.isBlank()) return null;
        return PATTERNS.computeIfAbsent(regex, r -> {
            try {
                return Optional.of(Pattern.compile(r));
            } catch (PatternSyntaxException e) {
                return Optional.empty();
            }
        }).orElse(null);
    }

    private static float at(List<Float> list, int i, float fallback) {
        // A null entry in the list also falls back.
        return i < list.size() && list.get(i) != null ? list.get(i) : fallback;
    }

    /** "RRGGBB" to an opaque colour; 0 when it doesn't parse. */
    private static int hex(String s) {
        try {
            // A leading "#" is allowed. More than 8 hex digits, or 8 with a high first digit,
            // fails to parse and gives 0.
            return 0xFF000000 | Integer.parseInt(s.trim().replace("#", ""), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String strip(String s) {
        return FORMATTING.matcher(s).replaceAll("");
    }
}
