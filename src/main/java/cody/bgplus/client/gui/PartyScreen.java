package cody.bgplus.client.gui;

import cody.bgplus.client.features.PartyFeature;
import cody.bgplus.client.features.PartyMenuFeature;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_7532;
import net.minecraft.class_8685;

/**
 * Native GUI rendering of the party roster: a player head per member,
 * rank + name (colored; gold star for the leader), a Lvl tag, and a dim
 * town / nation / online-since line, plus the party control bar.
 */
@Environment(EnvType.CLIENT)
public class PartyScreen extends class_437 {

    /**
     * PANEL_W is only a ceiling; init() narrows the panel to leave at least 20px on each side of a
     * small window.
     */
    private static final int PANEL_W = 440;
    private static final int TOP = 40;
    private static final int HEADER_H = 30;
    private static final int ROW_H = 24;
    private static final int PAD = 10;

    private int panelX;
    private int panelY;
    private int panelW;
    private int contentTop;
    private class_342 inviteBox;

    public void onDataChanged() {
        // Live-rebuild the whole panel on every party refresh so a member
        // disconnect / leave / config broadcast drops a row in real time
        // (method_41843 re-runs init()). No-op until the screen has been
        // initialised with a client.
        if (this.field_22787 != null) {
            // Re-running init() drops and rebuilds every widget, so buttons and the invite box
            // always match the latest roster; any text typed into the invite box is lost on
            // refresh.
            this.method_41843();
        }
    }

    // Glow swatches per row, hit-tested manually on click.
    @Environment(EnvType.CLIENT)
    private record GlowHit(int x0, int y0, int x1, int y1, String name) {}
    /**
     * Filled during each render pass and read by mouse clicks, so a click hits the swatches as
     * they were last drawn.
     */
    private final java.util.List<GlowHit> glowHits = new java.util.ArrayList<>();
    private String glowTooltip = null;

    public PartyScreen() {
        super(class_2561.method_43470("Party"));
    }

    @Override
    protected void method_25426() {
        // Panel width is capped by the screen width. Per-member actions
        // (Kick/Promote) sit on the RIGHT of each row; the global
        // Invite/Privacy/Rename/Leave bar sits beneath the member list.
        this.panelW = Math.min(PANEL_W, this.field_22789 - 40);
        this.panelX = (this.field_22789 - this.panelW) / 2;
        this.panelY = TOP;
        this.contentTop = panelY + HEADER_H;

        List<PartyMenuFeature.PartyMember> roster = PartyMenuFeature.members();
        boolean cmd = PartyMenuFeature.selfIsCommander();

        // ---- Per-member row actions (right side): Kick, Promote ----------
        int y = contentTop;
        for (PartyMenuFeature.PartyMember m : roster) {
            if (cmd && !m.self()) {
                String who = m.name();
                // Kick (44px) and Promote (64px) are packed against the right edge with a 4px gap:
                // right edge minus PAD minus 64 minus 4 minus 44.
                int bx = panelX + panelW - PAD - 64 - 4 - 44 /*kick*/;
                method_37063(new FlatButton(bx, y + 3, 44, 16,
                        class_2561.method_43470("Kick"), b -> PartyMenuFeature.kick(who)));
                method_37063(new FlatButton(bx + 44 + 4, y + 3, 64, 16,
                        class_2561.method_43470("Promote"), b -> PartyMenuFeature.promote(who)));
            }
            // The row cursor advances for every member, not only those given buttons, so buttons
            // line up with the rows drawn in render().
            y += ROW_H;
        }

        // ---- Global controls bar BELOW the member rows, bottom-left -------
        // [ invite box ][ Invite ]      -- leader only
        // [ Privacy toggle ] [ Rename ]
        // [ Leave Party ]              -- right-aligned
        y += PartyMenuFeature.emptySlots() * ROW_H;
        int barY = y + 6;

        if (cmd) {
            this.inviteBox = new class_342(this.field_22793, panelX + PAD, barY, 150, 16,
                    class_2561.method_43470("invite"));
            inviteBox.method_47404(class_2561.method_43470("player name…"));
            inviteBox.method_1880(16);
            method_37063(inviteBox);
            method_37063(new FlatButton(panelX + PAD + 150 + 6, barY, 60, 16,
                    class_2561.method_43470("Invite"), b -> doInvite()));
            // The invite row is 22px tall; render() adds the same 22px to the panel height only
            // when the player is commander.
            barY += 22;
        }

        int ax = panelX + PAD;
        if (cmd && PartyMenuFeature.hasPrivacyToggle()) {
            String pl = "Privacy: " + (PartyMenuFeature.privacyPrivate() ? "Private" : "Public");
            method_37063(new FlatButton(ax, barY, 120, 18, class_2561.method_43470(pl),
                    b -> PartyMenuFeature.togglePrivacy()));
            ax += 126;
        }
        if (cmd && PartyMenuFeature.hasRename()) {
            method_37063(new FlatButton(ax, barY, 90, 18, class_2561.method_43470("Rename"),
                    b -> PartyMenuFeature.rename()));
            ax += 96;
        }
        // Leave, right-aligned
        method_37063(new FlatButton(panelX + panelW - PAD - 90, barY, 90, 18,
                class_2561.method_43470("Leave Party"), b -> PartyMenuFeature.leave()));
        // Guide Book button next to Leave (party HUD explainer).
        method_37063(GuideButton.create(this, "party-hud",
                panelX + panelW - PAD - 90 - 4 - GuideButton.W, barY + 2));

        // panelY was already set to TOP above; this leaves it unchanged.
        this.panelY = TOP;
    }

    /** Member head with a frame; a dark square when no skin is found. */
    private void renderFace(class_332 graphics, PartyMenuFeature.PartyMember m, int x, int y, int size) {
        // Falls back to a plain dark square when no skin source matches the member name.
        class_8685 skin = resolveSkin(m);
        if (skin != null) {
            class_7532.method_52722(graphics, skin, x, y, size);
        } else {
            graphics.method_25294(x, y, x + size, y + size, 0xFF2A2A32);
        }
        PartyFeature.faceFrame(graphics, x, y, size);
    }

    private class_8685 resolveSkin(PartyMenuFeature.PartyMember m) {
        if (field_22787 == null) return null;
        // The local player's own skin is taken directly from the client player rather than looked
        // up by name.
        if (m.self() && field_22787.field_1724 != null) {
            return field_22787.field_1724.method_52814();
        }
        if (field_22787.method_1562() != null) {
            for (class_640 info : field_22787.method_1562().method_2880()) {
                // Names are compared ignoring case, so the roster name need not match the
                // profile's capitalisation exactly.
                if (info.method_2966().getName().equalsIgnoreCase(m.name())) {
                    return info.method_52810();
                }
            }
        }
        // Other party members may be out of tab-list range but still loaded -
        // pull their skin off the rendered player entity.
        if (field_22787.field_1687 != null) {
            for (class_742 p : field_22787.field_1687.method_18456()) {
                if (p.method_7334().getName().equalsIgnoreCase(m.name())) {
                    return p.method_52814();
                }
            }
        }
        // Fallback: build the skin from the member's head item profile
        // (works regardless of tab-list / world range).
        if (m.head() != null) {
            net.minecraft.class_9296 rp =
                    m.head().method_57824(net.minecraft.class_9334.field_49617);
            // Only reached when neither the tab list nor loaded players matched; the head item's
            // profile component supplies the skin.
            if (rp != null) return field_22787.method_1582().method_52862(rp.comp_2413());
        }
        return null;
    }

    private void doInvite() {
        if (inviteBox == null) return;
        // Whitespace-only input is ignored; the box is cleared only after an invite is actually
        // sent.
        String who = inviteBox.method_1882().trim();
        if (!who.isEmpty()) {
            PartyMenuFeature.invite(who);
            inviteBox.method_1852("");
        }
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 graphics, int mouseX, int mouseY, float partial) {
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partial) {
        super.method_25420(graphics, mouseX, mouseY, partial);

        List<PartyMenuFeature.PartyMember> roster = PartyMenuFeature.members();
        boolean cmd = PartyMenuFeature.selfIsCommander();
        // Must count rows the same way init() does (members plus empty slots), or the panel
        // background and buttons drift apart.
        int rows = roster.size() + PartyMenuFeature.emptySlots();
        // Global bar height: invite row (leader only) + action row.
        int bars = (cmd ? 22 : 0) + 24;
        int panelH = HEADER_H + rows * ROW_H + bars + PAD;

        // Translucent panel + 1px top/bottom border.
        graphics.method_25294(panelX - 4, panelY - 4, panelX + panelW + 4, panelY + panelH + 4, 0xF00E0E12);
        graphics.method_25294(panelX - 4, panelY - 4, panelX + panelW + 4, panelY - 3, 0xFF404048);
        graphics.method_25294(panelX - 4, panelY + panelH + 3, panelX + panelW + 4, panelY + panelH + 4, 0xFF404048);

        // ---- Header: party name (gold), privacy tag right-aligned --------
        String name = PartyMenuFeature.partyName();
        // A null or blank party name shows as "Party".
        if (name == null || name.isBlank()) name = "Party";
        graphics.method_51439(field_22793, class_2561.method_43470(name).method_27692(class_124.field_1065),
                panelX + PAD, panelY + 10, 0xFFFFD700, true);
        // Privacy state as a colored tag in the top-right.
        String priv = PartyMenuFeature.privacyPrivate() ? "Private" : "Public";
        int privCol = PartyMenuFeature.privacyPrivate() ? 0xFFE0A040 : 0xFF60C060;
        // Right-aligned by subtracting the text width from the panel's right edge minus PAD.
        graphics.method_51433(field_22793, priv, panelX + panelW - PAD - field_22793.method_1727(priv), panelY + 10, privCol, true);

        // ---- Member rows --------------------------------------------------
        glowHits.clear();
        // Both are rebuilt each frame, so a member who has left stops being clickable after the
        // next frame.
        glowTooltip = null;
        int y = contentTop;
        for (PartyMenuFeature.PartyMember m : roster) {
            renderFace(graphics, m, panelX + PAD, y + 4, 16);

            int nx = panelX + PAD + 20;
            if (m.leader()) {
                graphics.method_51433(field_22793, "\u2605", nx, y + 2, 0xFFFFD700, true);
                // Width of the star plus a space, so the rank tag starts just after it.
                nx += field_22793.method_1727("\u2605 ");
            }
            String rankTag = "[" + m.rank() + "] ";
            graphics.method_51433(field_22793, rankTag, nx, y + 2, 0xFF7A7A88, true);
            int nameX = nx + field_22793.method_1727(rankTag);
            int nameCol = m.self() ? 0xFF8AD4FF : 0xFFFFFFFF;
            graphics.method_51433(field_22793, m.name(), nameX, y + 2, nameCol, true);
            if (m.level() > 0) {
                String lvl = "Lvl " + m.level();
                graphics.method_51433(field_22793, lvl, nameX + field_22793.method_1727(m.name()) + 6, y + 2, 0xFFFFD24D, true);
            }

            int tx = panelX + PAD + 20;
            StringBuilder sub = new StringBuilder();
            if (!m.town().isEmpty()) sub.append(m.town());
            // Parts are joined only when an earlier part exists, e.g. town and nation give "Town /
            // Nation", and nation alone has no leading slash.
            if (!m.nation().isEmpty()) sub.append(sub.length() > 0 ? " / " : "").append(m.nation());
            if (!m.onlineSince().isEmpty())
                sub.append(sub.length() > 0 ? "  ·  " : "").append("online ").append(m.onlineSince());
            if (sub.length() > 0) {
                graphics.method_51433(field_22793, sub.toString(), tx, y + 12, 0xFFA8A8B8, true);
            }

            // Glow-color swatch for OTHER members (left of Kick/Promote).
            if (!m.self()) {
                // Commanders have Kick/Promote on the right, so the swatch sits 134px in from the
                // edge, left of them; otherwise it sits 16px in, against the edge.
                int swX = cmd ? panelX + panelW - PAD - 134 : panelX + panelW - PAD - 16;
                int swY = y + 4;
                int gc = PartyFeature.glowColorRgb(m.name());
                boolean over = mouseX >= swX && mouseX < swX + 16 && mouseY >= swY && mouseY < swY + 16;
                // The colour from glowColorRgb is forced fully opaque by OR-ing in an alpha byte
                // of 0xFF.
                graphics.method_25294(swX, swY, swX + 16, swY + 16, 0xFF000000 | gc);
                int border = over ? 0xFFFFFFFF : 0xFF202028;
                graphics.method_25294(swX - 1, swY - 1, swX + 17, swY, border);
                graphics.method_25294(swX - 1, swY + 16, swX + 17, swY + 17, border);
                graphics.method_25294(swX - 1, swY - 1, swX, swY + 17, border);
                graphics.method_25294(swX + 16, swY - 1, swX + 17, swY + 17, border);
                // Click bounds match the drawn 16x16 swatch, with exclusive upper edges to match
                // the hover test.
                glowHits.add(new GlowHit(swX, swY, swX + 16, swY + 16, m.name()));
                if (over) glowTooltip = "Glow color - click to change";
            }
            y += ROW_H;
        }

        // Empty slot placeholders.
        for (int i = 0; i < PartyMenuFeature.emptySlots(); i++) {
            int by = y + 4;
            graphics.method_25294(panelX + PAD, by, panelX + PAD + 16, by + 16, 0x30202028);
            graphics.method_25294(panelX + PAD, by, panelX + PAD + 16, by + 1, 0x40FFFFFF);
            graphics.method_25294(panelX + PAD, by + 15, panelX + PAD + 16, by + 16, 0x40FFFFFF);
            graphics.method_25294(panelX + PAD, by, panelX + PAD + 1, by + 16, 0x40FFFFFF);
            graphics.method_25294(panelX + PAD + 15, by, panelX + PAD + 16, by + 16, 0x40FFFFFF);
            int tx = panelX + PAD + 20;
            graphics.method_51433(field_22793, "Empty slot", tx, y + 2, 0xFF8A8A98, true);
            graphics.method_51433(field_22793,
                    cmd ? "Invite a player" : "open", tx, y + 12, 0xFF6A6A78, true);
            y += ROW_H;
        }

        // Widgets are drawn after the panel so they sit on top of it; the tooltip is drawn last so
        // it covers both.
        super.method_25394(graphics, mouseX, mouseY, partial);

        if (glowTooltip != null) {
            graphics.method_51438(field_22793, class_2561.method_43470(glowTooltip), mouseX, mouseY);
        }
    }

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // Only the left button opens the picker; other buttons and clicks outside every swatch go
        // to the normal widget handling.
        if (button == 0) {
            for (GlowHit h : glowHits) {
                if (mx >= h.x0() && mx < h.x1() && my >= h.y0() && my < h.y1()) {
                    openGlowPicker(h.name());
                    return true;
                }
            }
        }
        return super.method_25402(mx, my, button);
    }

    private void openGlowPicker(String name) {
        if (field_22787 == null) return;
        int cur = PartyFeature.glowColorRgb(name);
        // This screen is passed as the parent, and the picker writes or clears the colour for the
        // name captured here.
        field_22787.method_1507(new ColorPickerScreen(this, "Glow color: " + name, cur,
                rgb -> PartyFeature.setGlowColor(name, rgb),
                () -> PartyFeature.clearGlowColor(name)));
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        PartyMenuFeature.onScreenClosed();
        super.method_25419();
    }
}
