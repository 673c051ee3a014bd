/*
 * Keeps a HUD list of active buffs current by sending /profile silently on a timer and counting
 * down the effect times read from the menu's buff row. onTick only issues the command, calling
 * ProfileTracker.expectAutoRead first. parseSlots turns ProfileTracker.buffSlots into buffs with
 * timed effects. lines then reads ProfileTracker.parsedBuffs and lastReadTime to work out the time
 * left. renderWidget and getWidgetBounds both build the same lines, so the box used by the layout
 * editor matches the text that is drawn.
 */
package cody.bgplus.client.features;

import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.hud.BgplusHud;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Active buffs from the /profile menu's buff row: re-read silently every profileRefreshSeconds,
 * parsed into effects with durations and listed by a HUD widget with the time left.
 */
@Environment(EnvType.CLIENT)
public class ProfileFeature {
    private static final int LINE_H = 10;
    /**
     * Capped at nine digits, so Integer.parseInt in parseSlots can't overflow: the largest match
     * is 999,999,999.
     */
    private static final Pattern DURATION = Pattern.compile("for (\\d{1,9})s");
    /**
     * Used only by lines in preview mode when nothing is parsed, so the layout editor always has a
     * widget to size and drag.
     */
    private static final ProfileTracker.ActiveBuff SAMPLE = new ProfileTracker.ActiveBuff("Buff",
            List.of(new ProfileTracker.BuffEffect("Speed", 300)));

    public void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ProfileFeature::onTick);
        BgplusHud.register((g, tickDelta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1755 instanceof HudLayoutScreen) return; // the editor draws the preview
            ModConfig config = ModConfig.get();
            // profileWidgetEnabled only hides the drawing; onTick checks profileBuffEnabled alone,
            // so reads continue while the widget is off.
            if (mc.field_1724 == null || !config.profileBuffEnabled || !config.profileWidgetEnabled) return;
            if (!ServerGuard.isAllowed()) return;
            renderWidget(g, mc, config, false);
        });
    }

    /** Sends /profile once profileRefreshSeconds passed since the last read or request. */
    private static void onTick(class_310 mc) {
        ModConfig config = ModConfig.get();
        if (mc.field_1724 == null || !config.profileBuffEnabled || !ServerGuard.isAllowed()) return;
        // The later of the last request and the last read sets the clock, so either one postpones
        // the next send. For example, with a 60 s refresh and a read 50 s ago, the command waits
        // 10 s more.
        long last = Math.max(ProfileTracker.lastAutoProfileTime, ProfileTracker.lastReadTime);
        if (System.currentTimeMillis() - last < config.profileRefreshSeconds * 1000L) return;
        // Returning here changes no timestamp, so the send is tried again on the next tick.
        if (!ContainerGuard.canSendBackgroundCommand()) return;
        // Told first, so the screen is read and closed without showing.
        ProfileTracker.expectAutoRead();
        mc.field_1724.field_3944.method_45730("profile");
    }

    /**
     * One buff per real item of the buff row (not empty, "No Buff", filler panes or menu
     * controls), one effect per lore line holding "for Ns".
     */
    public static List<ProfileTracker.ActiveBuff> parseSlots() {
        List<ProfileTracker.ActiveBuff> out = new ArrayList<>();
        for (class_1799 st : ProfileTracker.buffSlots) {
            if (st == null || st.method_7960()) continue;
            String name = st.method_7964().getString();
            // Items are skipped by the exact display name "No Buff", by the item type checked with
            // method_31574, and by the control names ProfileMenuFeature recognizes.
            if (name.equals("No Buff") || st.method_31574(class_1802.field_8871) || ProfileMenuFeature.isControlName(name)) continue;
            List<ProfileTracker.BuffEffect> effects = new ArrayList<>();
            class_9290 lore = st.method_57824(class_9334.field_49632);
            if (lore != null) {
                for (class_2561 line : lore.comp_2400()) {
                    // Formatting codes are stripped first, so a colour code inside "for 300s"
                    // can't stop the match.
                    String s = line.getString().replaceAll("\u00a7.", "");
                    Matcher m = DURATION.matcher(s);
                    if (!m.find()) continue;
                    // The label is the line with the matched part cut out: "+10% Movement Speed
                    // for 300s" gives "+10% Movement Speed " plus "", trimmed, with 300 seconds.
                    String label = (s.substring(0, m.start()) + s.substring(m.end())).trim();
                    effects.add(new ProfileTracker.BuffEffect(label, Integer.parseInt(m.group(1))));
                }
            }
            // A buff whose lore holds no "for Ns" line is still added with an empty effect list;
            // lines shows it by name only.
            out.add(new ProfileTracker.ActiveBuff(name, effects));
        }
        return out;
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean preview) {
        List<String> lines = lines(config, preview);
        if (lines.isEmpty()) return;
        float s = config.profileWidgetScale;
        int w = 0;
        // The widest line, in unscaled font pixels, is what CENTER and RIGHT align against. CENTER
        // uses integer halving, so odd gaps lean left.
        for (String l : lines) w = Math.max(w, mc.field_1772.method_1727(l));
        class_4587 pose = g.method_51448();
        pose.method_22903();
        // Position is stored as a fraction of the scaled screen size, e.g. X 0.5 on a 480-wide
        // screen gives 240. It is translated before scaling, so the scale doesn't move the anchor.
        pose.method_46416((int) (config.profileWidgetX * mc.method_22683().method_4486()),
                (int) (config.profileWidgetY * mc.method_22683().method_4502()), 0.0f);
        pose.method_22905(s, s, 1.0f);
        for (int i = 0; i < lines.size(); i++) {
            int lw = mc.field_1772.method_1727(lines.get(i));
            int x = switch (config.profileTextAlign) {
                case LEFT -> 0;
                case CENTER -> (w - lw) / 2;
                case RIGHT -> w - lw;
            };
            g.method_51433(mc.field_1772, lines.get(i), x, i * LINE_H, 0xFFFFFFFF, true);
        }
        pose.method_22909();
    }

    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        List<String> lines = lines(config, true);
        int w = 0;
        for (String l : lines) w = Math.max(w, mc.field_1772.method_1727(l));
        int x = (int) (config.profileWidgetX * mc.method_22683().method_4486());
        int y = (int) (config.profileWidgetY * mc.method_22683().method_4502());
        float s = config.profileWidgetScale;
        // Preview lines are always used here, so the box is never empty when nothing is parsed.
        // Width and height are scaled and then truncated.
        return new int[]{x, y, (int) (w * s), (int) (lines.size() * LINE_H * s)};
    }

    /** Each buff with the longest time left, then (with details) its effects; run-out buffs drop. */
    private static List<String> lines(ModConfig config, boolean preview) {
        long now = System.currentTimeMillis();
        long read = ProfileTracker.lastReadTime;
        List<ProfileTracker.ActiveBuff> buffs = ProfileTracker.parsedBuffs;
        // With read set to now the sample shows its full 300 s: "Buff 5m 0s", and with details "
        // Speed 5m 0s".
        if (buffs.isEmpty() && preview) {
            buffs = List.of(SAMPLE);
            read = now;
        }
        List<String> out = new ArrayList<>();
        for (ProfileTracker.ActiveBuff buff : buffs) {
            int longest = 0;
            List<String> rows = new ArrayList<>();
            for (ProfileTracker.BuffEffect e : buff.effects) {
                int left = e.remainingSecs(now, read);
                longest = Math.max(longest, left);
                String label = config.profileAbbreviateEffects ? abbreviate(e.label) : e.label;
                if (left > 0) rows.add(" \u00a77" + label + " \u00a7f" + duration(left));
            }
            // A buff is dropped only when it has effects and all of them have run out. A buff
            // without effects stays and shows no time.
            if (!buff.effects.isEmpty() && longest == 0) continue;
            out.add("\u00a7e" + buff.name + (longest > 0 ? " \u00a7f" + duration(longest) : ""));
            if (config.profileShowEffectDetails) out.addAll(rows);
        }
        return out;
    }

    /** Words become their initials, e.g. "+10% Movement Speed" gives "+10% MS". */
    private static String abbreviate(String label) {
        // Only tokens that start with a letter collapse, and their trailing space goes with them.
        // In "+10% Movement Speed", "+10% " stays, "Movement " becomes "M" and "Speed" becomes
        // "S".
        return label.replaceAll("\\b(\\p{L})[\\p{L}']*\\s*", "$1").trim();
    }

    /** 3725 gives "1h 2m", 125 gives "2m 5s", 45 gives "45s". */
    private static String duration(int secs) {
        if (secs >= 3600) return (secs / 3600) + "h " + ((secs % 3600) / 60) + "m";
        if (secs >= 60) return (secs / 60) + "m " + (secs % 60) + "s";
        return secs + "s";
    }
}
