package cody.bgplus.client.features;

import cody.bgplus.client.ContainerGuard;
import cody.bgplus.client.PartyTracker;
import cody.bgplus.client.ProfileTracker;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.PartyRelayClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_7532;
import net.minecraft.class_8685;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

/**
 * Party HUD: the roster comes from a silent {@code /p} read (hidden by
 * PartyContainerMixin), health from the party relay's self-reports or else the
 * member's loaded entity. Also the member glow, and the death and low-health
 * alerts. Gated by ServerGuard.
 */
@Environment(EnvType.CLIENT)
public class PartyFeature {

    // Member heads are named "[Rank] Name".
    private static final Pattern MEMBER_NAME = Pattern.compile("^\\[([^\\]]+)\\]\\s+(.+?)\\s*$");
    /** A silent read not answered by a menu within this long is given up. */
    private static final long READ_TIMEOUT_MS = 5_000L;
    private static final int ROW_H = 12;

    /** The party's creator (lore "Created this party") from the last read; "" if none was marked. */
    private static volatile String leader = "";
    /** Lower-cased members already alerted as low or dead; an alert fires on entering the state. */
    private static final Set<String> low = new HashSet<>();
    private static final Set<String> dead = new HashSet<>();

    public void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            if (ServerGuard.isAllowed() && ModConfig.get().partyHudEnabled) requestRefresh();
        });
        ClientTickEvents.END_CLIENT_TICK.register(PartyFeature::tick);
        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            ModConfig cfg = ModConfig.get();
            if (mc.field_1724 == null || mc.field_1755 != null) return;
            if (!cfg.partyHudEnabled || !ServerGuard.isAllowed()) return;
            renderWidget(g, mc, cfg, false);
        });
    }

    private static void tick(class_310 mc) {
        ModConfig cfg = ModConfig.get();
        // Runs on every tick so the relay also drops when the party or the server goes.
        PartyRelayClient.update(cfg.communityToken, cfg.communityUsername, partyChannelKey());
        if (mc.field_1724 == null || !ServerGuard.isAllowed()) return;
        long now = System.currentTimeMillis();
        // The read is marked pending before /p goes out, so PartyContainerMixin hides the menu.
        if (PartyTracker.refreshDueMs != 0L && now >= PartyTracker.refreshDueMs
                && ContainerGuard.canSendBackgroundCommand()) {
            PartyTracker.refreshDueMs = 0L;
            PartyTracker.pendingPartyRead = true;
            PartyTracker.readTimeoutMs = now + READ_TIMEOUT_MS;
            mc.field_1724.field_3944.method_45730("p");
        }
        if (PartyTracker.pendingPartyRead && now > PartyTracker.readTimeoutMs) PartyTracker.pendingPartyRead = false;
        if (PartyRelayClient.isConnected())
            PartyRelayClient.sendStatus(mc.field_1724.method_6032(), mc.field_1724.method_6063(), ownBuffs());
        alerts(mc, cfg);
    }

    /** Asks for a silent roster read about a second from now (the server updates the menu late). */
    public static void requestRefresh() {
        PartyTracker.refreshDueMs = System.currentTimeMillis() + 1_000L;
    }

    public static boolean looksLikePartyContainer(List<class_1799> items) {
        for (class_1799 st : items) {
            if (st == null || st.method_7960()) continue;
            String name = st.method_7964().getString();
            if (name.contains("Leave Party") || name.contains("Invite a player")) return true;
        }
        return false;
    }

    /** Reads the roster from the party grid. May run off-thread: the list is built, then published. */
    public static void parseContainer(List<class_1799> items, String title) {
        List<PartyTracker.Member> out = new ArrayList<>();
        String lead = "";
        for (class_1799 st : items) {
            if (st == null || st.method_7960() || !st.method_31574(class_1802.field_8575)) continue;
            Matcher m = MEMBER_NAME.matcher(st.method_7964().getString());
            if (!m.matches()) continue;
            String name = m.group(2).trim();
            out.add(new PartyTracker.Member(name, m.group(1).trim(), st.method_7972()));
            class_9290 lore = st.method_57824(class_9334.field_49632);
            if (lore != null && lore.comp_2400().stream().anyMatch(l -> l.getString().contains("Created this party"))) lead = name;
        }
        leader = lead;
        PartyTracker.members = out;
        PartyTracker.partyName = title == null ? "" : title;
        PartyTracker.inParty = looksLikePartyContainer(items);
        PartyTracker.lastReadMs = System.currentTimeMillis();
    }

    /**
     * Relay channel of the current party, the same for every member: "party:" + the leader's name
     * in lower case (the alphabetically first member when no leader was marked). Null when not in
     * a party.
     */
    public static String partyChannelKey() {
        if (!PartyTracker.inParty) return null;
        String lead = leader;
        if (lead.isEmpty()) {
            lead = PartyTracker.members.stream().map(m -> m.name).min(String.CASE_INSENSITIVE_ORDER).orElse("");
        }
        return lead.isEmpty() ? null : "party:" + lead.toLowerCase(Locale.ROOT);
    }

    /** Other party members glow while partyGlowEnabled is on. */
    public static boolean isGlowTarget(String name) {
        if (!ModConfig.get().partyGlowEnabled || !PartyTracker.inParty || name == null) return false;
        if (!ServerGuard.isAllowed() || name.equalsIgnoreCase(self(class_310.method_1551()))) return false;
        for (PartyTracker.Member m : PartyTracker.members) {
            if (m.name.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /** The member's own glow colour if set, else partyGlowColor, as 0xRRGGBB. */
    public static int glowColorRgb(String name) {
        ModConfig cfg = ModConfig.get();
        String hex = cfg.partyGlowColors.getOrDefault(name, cfg.partyGlowColor);
        try {
            return Integer.parseInt(hex.trim().replace("#", ""), 16) & 0xFFFFFF;
        } catch (Exception e) {
            return 0x55AAFF;
        }
    }

    public static void setGlowColor(String name, int rgb) {
        ModConfig.get().partyGlowColors.put(name, String.format("%06X", rgb & 0xFFFFFF));
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    public static void clearGlowColor(String name) {
        ModConfig.get().partyGlowColors.remove(name);
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    /** A 1 px dark outline just outside a size x size face or icon at (x, y). */
    public static void faceFrame(class_332 g, int x, int y, int size) {
        int c = 0xFF202028;
        g.method_25294(x - 1, y - 1, x + size + 1, y, c);
        g.method_25294(x - 1, y + size, x + size + 1, y + size + 1, c);
        g.method_25294(x - 1, y, x, y + size, c);
        g.method_25294(x + size, y, x + size + 1, y + size, c);
    }

    // ---- health and alerts ------------------------------------------------------

    private static String self(class_310 mc) {
        return mc.field_1724 == null ? "" : mc.field_1724.method_7334().getName();
    }

    private static List<String> ownBuffs() {
        return ProfileTracker.parsedBuffs.stream().map(b -> b.name).toList();
    }

    /** {hp, max} of a member: yours, else the relay's self-report, else the loaded entity; null if none. */
    private static float[] health(class_310 mc, String name) {
        if (name.equalsIgnoreCase(self(mc))) return new float[]{mc.field_1724.method_6032(), mc.field_1724.method_6063()};
        PartyRelayClient.Status st = PartyRelayClient.status().get(name.toLowerCase(Locale.ROOT));
        if (st != null) return new float[]{st.hp(), st.max()};
        if (mc.field_1687 != null) {
            for (class_742 p : mc.field_1687.method_18456()) {
                if (p.method_7334().getName().equalsIgnoreCase(name)) return new float[]{p.method_6032(), p.method_6063()};
            }
        }
        return null;
    }

    private static boolean isLow(ModConfig cfg, float[] hp) {
        return hp[1] > 0f && hp[0] > 0f && hp[0] * 100f / hp[1] <= cfg.partyLowHealthThreshold;
    }

    private static void alerts(class_310 mc, ModConfig cfg) {
        if (!PartyTracker.inParty) {
            low.clear();
            dead.clear();
            return;
        }
        String self = self(mc);
        for (PartyTracker.Member m : PartyTracker.members) {
            if (m.name.equalsIgnoreCase(self)) continue;
            float[] hp = health(mc, m.name);
            // Unknown health (not loaded, no relay) keeps the last state.
            if (hp == null) continue;
            String key = m.name.toLowerCase(Locale.ROOT);
            if (hp[0] <= 0f) {
                if (dead.add(key) && cfg.partyDeathNotify) {
                    AlertSound.test(cfg.partyDeathSoundSource, cfg.partyDeathVanillaSound, "party-sounds", cfg.partyDeathSoundFile, cfg.partyDeathVolume);
                }
                continue;
            }
            dead.remove(key);
            if (!isLow(cfg, hp)) {
                low.remove(key);
            } else if (low.add(key) && cfg.partyLowHealthNotify) {
                AlertSound.test(cfg.partyLowHealthSoundSource, cfg.partyLowHealthVanillaSound, "party-sounds", cfg.partyLowHealthSoundFile, cfg.partyLowHealthVolume);
            }
        }
    }

    // ---- HUD widget -------------------------------------------------------------

    public static void renderWidget(class_332 g, class_310 mc, ModConfig cfg, boolean preview) {
        if (!PartyTracker.inParty && !preview) return;
        int[] size = layout(null, mc, cfg, preview);
        class_4587 pose = g.method_51448();
        pose.method_22903();
        pose.method_46416((int) (cfg.partyWidgetX * mc.method_22683().method_4486()),
                (int) (cfg.partyWidgetY * mc.method_22683().method_4502()), 200);
        pose.method_22905(cfg.partyWidgetScale, cfg.partyWidgetScale, 1f);
        g.method_25294(-2, -2, size[0] + 2, size[1], 0x60000000);
        layout(g, mc, cfg, preview);
        pose.method_22909();
    }

    /** {x, y, width, height} in screen pixels, scale applied; the preview layout, so never empty. */
    public static int[] getWidgetBounds(class_310 mc, ModConfig cfg) {
        int[] size = layout(null, mc, cfg, true);
        return new int[]{(int) (cfg.partyWidgetX * mc.method_22683().method_4486()),
                (int) (cfg.partyWidgetY * mc.method_22683().method_4502()),
                (int) (size[0] * cfg.partyWidgetScale), (int) (size[1] * cfg.partyWidgetScale)};
    }

    /**
     * Header, then one row per member: face, name, health bar + "hp/max", buff initials. Draws when
     * {@code g} is set; returns the unscaled {width, height} either way.
     */
    private static int[] layout(class_332 g, class_310 mc, ModConfig cfg, boolean preview) {
        var font = mc.field_1772;
        String self = self(mc);
        List<String> rows = new ArrayList<>();
        if (PartyTracker.inParty) {
            for (PartyTracker.Member m : PartyTracker.members) {
                if (cfg.partyShowSelf || !m.name.equalsIgnoreCase(self)) rows.add(m.name);
            }
        }
        // The layout editor shows a sample row when there is no party to place.
        if (rows.isEmpty() && preview) rows.add("Member");
        int count = PartyTracker.inParty ? PartyTracker.members.size() : rows.size();

        int y = 0, w = 0;
        if (cfg.partyShowHeader) {
            String name = PartyTracker.partyName.isBlank() ? "Party" : PartyTracker.partyName;
            String header = "§e" + name + (cfg.partyShowCount ? " §7(" + count + ")" : "");
            if (g != null) g.method_51433(font, header, 0, 0, 0xFFFFFFFF, true);
            w = font.method_1727(header);
            y = 11;
        }
        int nameX = cfg.partyShowFace ? 11 : 0;
        int nameW = 0;
        for (String r : rows) nameW = Math.max(nameW, font.method_1727(r));
        boolean flashOn = (System.currentTimeMillis() / 250L) % 2L == 0L;
        for (String r : rows) {
            // Health only matters when drawing; the measuring pass (g null) skips the lookup.
            float[] hp = g == null || mc.field_1724 == null ? null : health(mc, r);
            int x = nameX + nameW + 4;
            if (g != null && hp != null && cfg.partyLowHealthNotify && isLow(cfg, hp) && flashOn) {
                g.method_25294(-2, y, x + 70, y + ROW_H, 0x80AA2020);
            }
            if (cfg.partyShowFace) {
                if (g != null) drawFace(g, mc, r, 0, y + 1);
            }
            if (g != null) g.method_51433(font, r, nameX, y + 2, hp != null && hp[0] <= 0f ? 0xFF888888 : 0xFFFFFFFF, true);
            if (cfg.partyShowHealth) {
                if (g != null) {
                    float pct = hp == null || hp[1] <= 0f ? 0f : Math.min(1f, hp[0] / hp[1]);
                    int col = pct > 0.5f ? 0xFF55DD55 : pct > 0.25f ? 0xFFDDDD55 : 0xFFDD5555;
                    g.method_25294(x, y + 4, x + 30, y + 7, 0xFF303030);
                    g.method_25294(x, y + 4, x + (int) (30 * pct), y + 7, col);
                    g.method_51433(font, hp == null ? "?" : Math.round(hp[0]) + "/" + Math.round(hp[1]),
                            x + 33, y + 2, 0xFFCCCCCC, true);
                }
                x += 33 + font.method_1727("20/20") + 3;
            }
            if (cfg.partyShowBuffs) {
                for (String b : buffs(mc, r)) {
                    if (b.isEmpty()) continue;
                    if (g != null) {
                        g.method_25294(x, y + 1, x + 9, y + 10, 0xFF303040);
                        g.method_51433(font, b.substring(0, 1).toUpperCase(Locale.ROOT), x + 2, y + 2, 0xFFFFD24D, false);
                    }
                    x += 10;
                }
            }
            w = Math.max(w, x);
            y += ROW_H;
        }
        return new int[]{w, y};
    }

    private static List<String> buffs(class_310 mc, String name) {
        if (name.equalsIgnoreCase(self(mc))) return ownBuffs();
        PartyRelayClient.Status st = PartyRelayClient.status().get(name.toLowerCase(Locale.ROOT));
        return st == null ? List.of() : st.buffs();
    }

    /** The member's skin face from the tab list (yours from your player); a dark square if unknown. */
    private static void drawFace(class_332 g, class_310 mc, String name, int x, int y) {
        class_8685 skin = null;
        if (name.equalsIgnoreCase(self(mc))) {
            skin = mc.field_1724.method_52814();
        } else if (mc.method_1562() != null) {
            for (class_640 info : mc.method_1562().method_2880()) {
                if (info.method_2966().getName().equalsIgnoreCase(name)) skin = info.method_52810();
            }
        }
        if (skin != null) class_7532.method_52722(g, skin, x, y, 8);
        else g.method_25294(x, y, x + 8, y + 8, 0xFF2A2A32);
        faceFrame(g, x, y, 8);
    }
}
