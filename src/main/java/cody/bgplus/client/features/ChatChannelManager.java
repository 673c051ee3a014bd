package cody.bgplus.client.features;

import cody.bgplus.client.ActionBarTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.gui.HudLayoutScreen;
import cody.bgplus.client.hud.BgplusHud;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_408;
import net.minecraft.class_4587;

/**
 * Chat channels: switching runs the channel's command from chatChannelCycleCommands (there is no
 * hook on typed chat, so the server does the rerouting), and the channel part of the action bar
 * (the segment containing chatChannelMatch) is drawn as its own widget.
 */
@Environment(EnvType.CLIENT)
public final class ChatChannelManager {
    /**
     * Static only, never instantiated.
     */
    private ChatChannelManager() {}

    @Environment(EnvType.CLIENT)
    public static final class Channel {
        public final String label;

        Channel(String label) {
            this.label = label;
        }
    }

    /** Null = normal chat (the first command's channel). */
    private static Channel active;
    private static String activeId;

    public static void init() {
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1755 instanceof HudLayoutScreen) return; // the editor draws the preview
            if (mc.field_1724 == null) return;
            ModConfig cfg = ModConfig.get();
            if (!cfg.chatChannelEnabled || !ServerGuard.isAllowed()) return;
            // With chatChannelOnlyWhenChatOpen on, the widget is hidden unless the chat screen is
            // open.
            if (cfg.chatChannelOnlyWhenChatOpen && !(mc.field_1755 instanceof class_408)) return;
            renderWidget(g, mc, cfg, false);
        });

        ScreenEvents.AFTER_INIT.register((client, screen, w, h) -> {
            if (!(screen instanceof class_408)) return;
            ModConfig cfg = ModConfig.get();
            if (!cfg.chatChannelEnabled || !ServerGuard.isAllowed()) return;
            String seg = segment(cfg);
            // The input color is picked once, when chat opens. A later channel change shows only
            // after chat is reopened.
            if (cfg.chatChannelColorInput && seg != null) {
                int rgb = color(cfg, seg);
                for (class_364 child : screen.method_25396()) {
                    if (child instanceof class_342 box) box.method_1868(rgb);
                }
            }
            // A left click on the widget runs the next channel's command instead of reaching the chat.
            ScreenMouseEvents.allowMouseClick(screen).register((s, x, y, button) -> {
                ModConfig c = ModConfig.get();
                // Only the left button counts. With no segment the widget is not drawn, so clicks
                // pass through.
                if (!c.chatChannelClickSwap || button != 0 || segment(c) == null) return true;
                int[] b = getWidgetBounds(client, c);
                // The bounds are half-open, so the right and bottom edges are outside.
                if (x < b[0] || y < b[1] || x >= b[0] + b[2] || y >= b[1] + b[3]) return true;
                List<String> ids = ids();
                if (ids.isEmpty()) return true;
                // With no active channel the cycle starts at index 0, so the next one is the
                // second entry. An activeId no longer listed gives -1, so the next one is the
                // first. Example: with g, tc and nc and nc active, (2+1)%3 = 0 gives g.
                int i = active == null ? 0 : ids.indexOf(activeId);
                setActive(ids.get((i + 1) % ids.size()));
                return false;
            });
        });
    }

    public static Channel active() {
        return active;
    }

    /** Channel names: the commands without "/" and the "plugin:" part ("/townychat:tc" -> "tc"). */
    public static List<String> ids() {
        List<String> out = new ArrayList<>();
        for (String c : ModConfig.get().chatChannelCycleCommands) out.add(id(c));
        return out;
    }

    /** Runs the channel's command; "off" runs the first one (normal chat). Returns the line to show. */
    public static String setActive(String name) {
        List<String> cmds = ModConfig.get().chatChannelCycleCommands;
        // "off" matches in any case. An empty list sends nothing but still resets the state.
        if (name.equalsIgnoreCase("off")) {
            if (!cmds.isEmpty()) send(cmds.get(0));
            active = null;
            activeId = null;
            return "§7[Blockgame+] Back to normal chat.";
        }
        for (String c : cmds) {
            // The first command whose id matches wins, so later duplicates are never reached.
            if (id(c).equalsIgnoreCase(name)) {
                send(c);
                activeId = id(c);
                active = new Channel("§f" + activeId);
                return "§a[Blockgame+] Switched to §f" + activeId + "§a.";
            }
        }
        // For an unknown name nothing is sent and the active channel stays as it was.
        return "§c[Blockgame+] Unknown channel §f" + name + "§c. Channels: §f" + String.join("§7, §f", ids());
    }

    private static String command(String c) {
        // The leading slash is optional in the list.
        return c.startsWith("/") ? c.substring(1) : c;
    }

    private static String id(String c) {
        String cmd = command(c);
        // With no ':' indexOf gives -1, so the whole command is kept. Example: "/g" becomes "g".
        return cmd.substring(cmd.indexOf(':') + 1);
    }

    private static void send(String c) {
        class_310.method_1551().method_1562().method_45730(command(c));
    }

    /** The action-bar segment holding chatChannelMatch, or null. */
    private static String segment(ModConfig cfg) {
        // actionBarSplitRegex is used as a regex, and String.split throws if it is not valid. The
        // first matching segment wins.
        for (String s : ActionBarTracker.lastText.split(cfg.actionBarSplitRegex)) {
            if (s.contains(cfg.chatChannelMatch)) return s.trim();
        }
        return null;
    }

    /** RRGGBB of the first "keyword=RRGGBB" rule whose keyword is in the segment; white if none. */
    private static int color(ModConfig cfg, String seg) {
        String lower = seg.toLowerCase(Locale.ROOT);
        for (String rule : cfg.chatChannelColors) {
            int eq = rule.indexOf('=');
            // Rules with no '=' or an empty keyword are skipped. A bad hex value falls through to
            // the next rule. Example: "town=55FF55" on "✉ Town" gives 0x55FF55.
            if (eq <= 0 || !lower.contains(rule.substring(0, eq).trim().toLowerCase(Locale.ROOT))) continue;
            try {
                return Integer.parseInt(rule.substring(eq + 1).trim(), 16);
            } catch (NumberFormatException ignored) {
            }
        }
        return 0xFFFFFF;
    }

    /** The live segment, or a sample while there is none (layout editor). */
    private static String text(ModConfig cfg) {
        String seg = segment(cfg);
        // This must match renderWidget's sample text so the editor bounds fit the preview.
        return seg != null ? seg : "✉ Town";
    }

    public static void renderWidget(class_332 g, class_310 mc, ModConfig config, boolean editorPreview) {
        String seg = segment(config);
        if (!editorPreview && seg == null) return;
        String text = seg != null ? seg : "✉ Town";
        class_4587 pose = g.method_51448();
        pose.method_22903();
        // The position is a fraction of the scaled window size, applied before scaling. Example: X
        // 0.5 on a width of 480 puts the widget at x 240. Z 200 draws it above other HUD parts.
        pose.method_46416((int) (config.chatChannelX * mc.method_22683().method_4486()),
                (int) (config.chatChannelY * mc.method_22683().method_4502()), 200.0f);
        pose.method_22905(config.chatChannelScale, config.chatChannelScale, 1.0f);
        // There is 3 px of padding on each side and 2 px above and below, on a translucent black
        // background.
        g.method_25294(0, 0, mc.field_1772.method_1727(text) + 6, mc.field_1772.field_2000 + 4, 0x90000000);
        // The rule color is forced opaque.
        g.method_51433(mc.field_1772, text, 3, 2, 0xFF000000 | color(config, text), true);
        pose.method_22909();
    }

    /** Screen-space bounds {@code {x, y, w, h}} of the widget, background included. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig config) {
        String text = text(config);
        float s = config.chatChannelScale;
        // This mirrors renderWidget: the origin is unscaled and the size is scaled. Example: text
        // 40 wide at scale 1.5 gives w = 46 × 1.5 = 69.
        return new int[]{
                (int) (config.chatChannelX * mc.method_22683().method_4486()),
                (int) (config.chatChannelY * mc.method_22683().method_4502()),
                (int) ((mc.field_1772.method_1727(text) + 6) * s),
                (int) ((mc.field_1772.field_2000 + 4) * s)
        };
    }
}
