package cody.bgplus.client.gui;

import cody.bgplus.client.features.ProfileMenuFeature;
import cody.bgplus.client.features.QuestMenuFeature;
import cody.bgplus.client.features.RanksFeature;
import cody.bgplus.client.help.HelpScreen;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;

/** Shared character-menu tab strip (Profile / Professions / Reputations /
 *  Proficiencies / Talents / Ranks / Quests). Each scene renders the strip via
 *  {@link #render}, which highlights the active tab, adds a Guide link where the
 *  scene has a help page, and returns the hit boxes; mouse input is routed
 *  through {@link #click}, which navigates via the ProfileMenuFeature /
 *  RanksFeature / QuestMenuFeature openers. */
@Environment(EnvType.CLIENT)
public final class ProfileTabs {

    /** Logical tab identity shared across scenes. */
    @Environment(EnvType.CLIENT)
    public enum Active { PROFILE, PROFESSIONS, REPUTATIONS, PROFICIENCIES, TALENTS, RANKS, QUESTS }

    /**
     * Matches ProfileScreen's MARGIN and TABS_H, so the strip lines up with that screen's body
     * offset.
     */
    public static final int TOP = 16;   // strip top
    public static final int H = 22;

    private static final String[] LABELS = { "Profile", "Professions", "Reputations",
        "Proficiencies", "Talents", "Ranks", "Quests" };
    /**
     * Parallel to LABELS by index; both arrays must be reordered together.
     */
    private static final Active[] KEYS = { Active.PROFILE, Active.PROFESSIONS, Active.REPUTATIONS,
        Active.PROFICIENCIES, Active.TALENTS, Active.RANKS, Active.QUESTS };

    /** Per-scene hit box. {@code key} is a tab's Active, or null = the Guide
     *  link (opens the active scene's help page). */
    @Environment(EnvType.CLIENT)
    public record Hit(int x0, int x1, Active key) {}

    private ProfileTabs() {}

    /** Draw the tab strip across [x, right] at TOP, highlight {@code active},
     *  append the rule + right-aligned Guide link for that scene, and
     *  return the hit boxes captured this frame for click routing. */
    public static List<Hit> render(class_332 g, class_327 font, int x, int right, int mouseX, int mouseY, Active active) {
        List<Hit> hits = new ArrayList<>();
        int bx = x;
        for (int i = 0; i < LABELS.length; i++) {
            boolean sel = KEYS[i] == active;
            // 9px padding each side of the label; tabs are packed with a 2px gap.
            int bw = font.method_1727(LABELS[i]) + 18;
            boolean hov = mouseX >= bx && mouseX < bx + bw && mouseY >= TOP && mouseY < TOP + H;
            g.method_25294(bx, TOP, bx + bw, TOP + H, sel ? 0xFF26262F : (hov ? 0xFF1C1C24 : 0x33000000));
            if (sel) g.method_25294(bx, TOP + H - 2, bx + bw, TOP + H, 0xFFFFD24D);
            g.method_51433(font, LABELS[i], bx + 9, TOP + 7, sel ? 0xFFFFD24D : (hov ? 0xFFE8E8EE : 0xFF8A8A98), true);
            hits.add(new Hit(bx, bx + bw, KEYS[i]));
            bx += bw + 2;
        }
        // Rule under the strip.
        g.method_25294(x, TOP + H, right, TOP + H + 1, 0xFF2A2A34);
        // Guide link for scenes that have one wired.
        String page = pageFor(active);
        if (page != null) {
            String txt = "? Guide";
            int gw = font.method_1727(txt), gx = right - gw - 4;
            // The hover zone reaches 4px left of the text to match the hit box added below.
            boolean gh = mouseX >= gx - 4 && mouseX < right && mouseY >= TOP && mouseY < TOP + H;
            // Colour comes from the inline section-sign code, so the white argument only sets the
            // base.
            g.method_51433(font, (gh ? "\u00a7f" : "\u00a7b") + txt, gx, TOP + 7, 0xFFFFFFFF, true);
            // A null key marks the Guide link; click treats it apart from the tab keys.
            hits.add(new Hit(gx - 4, right, null));
        }
        return hits;
    }

    /** Route a click against the captured hit boxes: a tab switches (no-op when
     *  already active); a null-key hit opens the scene's Guide page. Returns true
     *  if the click landed on a hit box in the strip. */
    public static boolean click(double mx, double my, int button, List<Hit> hits, Active active) {
        // Only left clicks inside the strip's vertical band are handled; anything else falls
        // through to the screen.
        if (button != 0 || my < TOP || my >= TOP + H) return false;
        for (Hit h : hits) {
            if (mx >= h.x0() && mx < h.x1()) {
                if (h.key() == null) {
                    String page = pageFor(active);
                    // The current screen is passed to the help screen, presumably so it can return
                    // there.
                    if (page != null) class_310.method_1551().method_1507(
                        new HelpScreen(class_310.method_1551().field_1755, page));
                    return true;
                }
                // Clicking the active tab still consumes the click but does not reopen the scene.
                if (h.key() != active) open(h.key());
                return true;
            }
        }
        return false;
    }

    private static String pageFor(Active a) {
        return switch (a) {
            case PROFILE, PROFESSIONS, REPUTATIONS, PROFICIENCIES -> "character-profile";
            case TALENTS -> "talents";
            // Scenes with no page return null, so render draws no Guide link and click ignores
            // null-key hits.
            case RANKS, QUESTS -> null;
        };
    }

    private static void open(Active a) {
        switch (a) {
            case PROFILE -> ProfileMenuFeature.openTab(ProfileMenuFeature.Tab.PROFILE);
            case PROFESSIONS -> ProfileMenuFeature.openTab(ProfileMenuFeature.Tab.PROFESSIONS);
            case REPUTATIONS -> ProfileMenuFeature.openTab(ProfileMenuFeature.Tab.REPUTATIONS);
            case PROFICIENCIES -> ProfileMenuFeature.openTab(ProfileMenuFeature.Tab.PROFICIENCIES);
            case TALENTS -> ProfileMenuFeature.openTalents();
            case RANKS -> RanksFeature.open();
            case QUESTS -> QuestMenuFeature.open();
        }
    }

    /** Map the shared profile Tab enum to the strip's Active key. */
    public static Active of(ProfileMenuFeature.Tab t) {
        // Only the four profile tabs map here; talents, ranks and quests are reached through open
        // instead.
        return switch (t) {
            case PROFILE -> Active.PROFILE;
            case PROFESSIONS -> Active.PROFESSIONS;
            case REPUTATIONS -> Active.REPUTATIONS;
            case PROFICIENCIES -> Active.PROFICIENCIES;
        };
    }
}
