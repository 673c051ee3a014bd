/*
 * Draws a radial emote wheel in PLAY mode and a scrollable management list in EDIT mode, both
 * rebuilt every frame from EmoteFeature's equipped and unequipped lists, so equip and unequip
 * calls appear on the next frame with no cached copy. The render and click paths compute positions
 * the same way: updateSelected maps the mouse direction to the nearest slice, and rowBtn gives the
 * same rectangles to editRow and to the click handler. The selected slice, the slot waiting for a
 * key (bindingSlot) and the edit scroll offset are shared between rendering and input. Playing an
 * emote always closes the screen. The bottom-centre button toggles between the modes and resets
 * binding, status and scroll.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.BlockgamePlusClient;
import cody.bgplus.client.dialogue.DialoguePuppet3D;
import cody.bgplus.client.emote.Emote;
import cody.bgplus.client.emote.EmoteFeature;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3675;
import net.minecraft.class_437;
import net.minecraft.class_8685;

/** Two-mode wheel: PLAY (pick + release to play)
 *  and EDIT (manage the equipped emotes and bind each to a slot key). */
@Environment(EnvType.CLIENT)
public class EmoteWheelScreen extends class_437 {
    @Environment(EnvType.CLIENT)
    private enum Mode { PLAY, EDIT }
    private Mode mode = Mode.PLAY;

    /**
     * Slice index under the mouse in PLAY mode, or -1 for none. Each PLAY frame rewrites it, and a
     * key release plays whatever it last held.
     */
    private int selected = -1;
    /**
     * Index into the equipped list whose slot key waits for the next key press, or -1. While it is
     * set, key presses go to binding and releasing the wheel key does not play anything.
     */
    private int bindingSlot = -1;
    /**
     * Drawn centred at the bottom whenever it is non-blank. It is cleared when the mode switches
     * or a bind starts.
     */
    private String status = "";
    /**
     * Pixels the EDIT list is shifted up. The scroll handler clamps it to 0 through the content
     * height minus the view height.
     */
    private double editScroll = 0;
    private int listTop, listBottom;

    private static final int ROW_H = 40;
    /**
     * Preview model built from the local player's skin. It is null when there is no player, and
     * then every preview is skipped.
     */
    private final DialoguePuppet3D puppet;

    public EmoteWheelScreen() {
        super(class_2561.method_43470("Emotes"));
        class_310 mc = class_310.method_1551();
        class_8685 skin = mc.field_1724 != null ? mc.field_1724.method_52814() : null;
        this.puppet = skin != null
                ? new DialoguePuppet3D(skin.comp_1626(), skin.comp_1629() == class_8685.class_7920.field_41122)
                : null;
    }

    @Override
    protected void method_25426() {
        // The list starts below the header lines drawn at 16 and 30, and ends 40 pixels above the
        // bottom. That leaves room for the Done button at height-30 and the prompt at height-46.
        listTop = 56;
        listBottom = this.field_22790 - 40;
    }

    @Override public boolean method_25421() { return false; }

    private List<Emote> equipped() { return EmoteFeature.wheelEmotes(); }

    /**
     * Slices sit on a circle of 30% of the smaller screen side. For a 400x300 screen the radius is
     * 90 pixels.
     */
    private float radius() { return Math.min(this.field_22789, this.field_22790) * 0.30f; }
    private int cx() { return this.field_22789 / 2; }
    private int cy() { return this.field_22790 / 2; }

    /**
     * Slice i of n sits at -90° + i·360°/n, so slice 0 is straight above the centre and, with y
     * growing downward, the rest follow clockwise. For n=4, slice 1 is at 0°, directly right of
     * centre.
     */
    private float[] slicePos(int i, int n) {
        double ang = -Math.PI / 2 + (i * 2 * Math.PI / n);
        return new float[]{(float) (cx() + Math.cos(ang) * radius()),
                (float) (cy() + Math.sin(ang) * radius())};
    }

    /**
     * Slot i reads emoteSlotKeys[i]. It returns "-" outside that array and "unbound" for a null
     * entry or one whose method_1415 is true; otherwise it returns the key's display text.
     */
    private String keyLabel(int slot) {
        if (slot < 0 || slot >= BlockgamePlusClient.emoteSlotKeys.length) return "-";
        class_304 km = BlockgamePlusClient.emoteSlotKeys[slot];
        return km == null || km.method_1415() ? "unbound" : km.method_16007().getString();
    }

    /** No vanilla background: the base render would draw it over this screen's own content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // A nearly opaque dark fill in EDIT mode and a lighter translucent one in PLAY mode.
        g.method_25294(0, 0, this.field_22789, this.field_22790, mode == Mode.EDIT ? 0xC00A0A12 : 0x66060608);
        if (mode == Mode.PLAY) renderPlay(g, mx, my); else renderEdit(g, mx, my);
        if (!status.isBlank())
            g.method_25300(this.field_22793, status, this.field_22789 / 2, this.field_22790 - 14, 0xFFFFFFFF);
        super.method_25394(g, mx, my, delta);
    }

    // ---------------- play ----------------

    private void renderPlay(class_332 g, int mx, int my) {
        List<Emote> rows = equipped();
        // The selection is refreshed every frame from the pointer, so the highlight follows it and
        // a later key release can use it.
        updateSelected(mx, my, rows.size());
        if (rows.isEmpty()) {
            g.method_25300(this.field_22793,
                    "§7Wheel empty - click §fEdit§7 to add emotes.", cx(), cy(), 0xFFFFFFFF);
        }
        long ms = System.currentTimeMillis();
        for (int i = 0; i < rows.size(); i++) {
            float[] pos = slicePos(i, rows.size());
            Emote e = rows.get(i);
            boolean sel = i == selected;
            int x = Math.round(pos[0]), y = Math.round(pos[1]);

            // Each slice is a 60x66 card centred horizontally on the slice point, reaching 36
            // pixels above it and 30 below.
            g.method_25294(x - 30, y - 36, x + 30, y + 30, sel ? 0xCC2A313C : 0x99161B24);
            drawBorder(g, x - 30, y - 36, x + 30, y + 30, sel ? 0xFFFFCF5C : 0xFF3A414C);
            if (puppet != null && e.clip != null && !e.clip.keyframes.isEmpty()) {
                // Animation time in seconds, wrapping every 100 seconds; for example, 123456 ms
                // gives 23.456 s. All previews share this clock.
                float t = (ms % 100_000L) / 1000f;
                puppet.renderWithPose(g, x, y - 4, 20f, e.clip.sample(t), 0f, 0f);
            }
            g.method_25300(this.field_22793, (sel ? "§f§l" : "§7") + name(e), x, y + 20, 0xFFFFFFFF);
            // Keys are matched by position: slice i shows the key of emoteSlotKeys[i]. An unbound
            // key shows no tag, while an index past the array shows "[-]".
            String k = keyLabel(i);
            if (!"unbound".equals(k))
                g.method_25300(this.field_22793, "§8[" + k + "]", x, y - 34, 0xFFFFFFFF);
        }

        g.method_25300(this.field_22793, "§eEmotes", cx(), cy() - 6, 0xFFFFFFFF);
        // This rectangle (centre-40, height-30, 80x18) is the same one the click handler tests for
        // the mode toggle.
        button(g, "§b✎ Edit", cx() - 40, this.field_22790 - 30, 80, mx, my);
        g.method_25300(this.field_22793, "§7Release on a slice to play  ·  Esc to close",
                cx(), this.field_22790 - 46, 0xFF8B909C);
    }

    // ---------------- edit ----------------

    private void renderEdit(class_332 g, int mx, int my) {
        g.method_51433(this.field_22793, "§6§lEdit Wheel", 16, 16, 0xFFFFFFFF, false);
        g.method_51433(this.field_22793, "§7Equipped emotes - remove, or bind a key. Add more below.",
                16, 30, 0xFF9AA0AC, false);

        List<Emote> eq = equipped();
        List<Emote> un = EmoteFeature.unequippedEmotes();
        long ms = System.currentTimeMillis();

        // Rows are laid out from listTop minus the scroll and clipped to the list area. Only rows
        // overlapping that area are drawn.
        g.method_44379(0, listTop, this.field_22789, listBottom);
        int y = listTop - (int) editScroll;
        // Equipped rows come first, each ROW_H tall, and pass their index so the Key button shows
        // that slot's key.
        for (int i = 0; i < eq.size(); i++, y += ROW_H)
            if (y + ROW_H >= listTop && y <= listBottom) editRow(g, eq.get(i), i, true, 12, y, mx, my, ms);
        // The 18-pixel library header is added only when there are unequipped emotes. The click
        // handler applies the same offset.
        if (!un.isEmpty()) {
            if (y + 14 >= listTop && y <= listBottom)
                g.method_51433(this.field_22793, "§7- Add from your library -", 16, y + 4, 0xFF8B909C, false);
            y += 18;
            for (Emote e : un) {
                if (y + ROW_H >= listTop && y <= listBottom) editRow(g, e, -1, false, 12, y, mx, my, ms);
                y += ROW_H;
            }
        }
        g.method_44380();

        button(g, "§a✓ Done", cx() - 40, this.field_22790 - 30, 80, mx, my);
        // The prompt names the emote at bindingSlot in the current equipped list.
        if (bindingSlot >= 0)
            g.method_25300(this.field_22793, "§ePress a key to bind §f"
                    + name(eq.get(bindingSlot)) + "§e (Esc to cancel)", cx(), this.field_22790 - 46, 0xFFFFFFFF);
    }

    /**
     * Draws the preview at the left, then the name and author, then buttons placed by rowBtn.
     * Equipped rows get Key and Remove; library rows get only Add, in Remove's position.
     */
    private void editRow(class_332 g, Emote e, int slot, boolean equipped,
                         int x, int y, int mx, int my, long ms) {
        int w = this.field_22789 - 24;
        g.method_25294(x, y + 2, x + w, y + ROW_H - 2, 0x99161B24);
        if (puppet != null && e.clip != null && !e.clip.keyframes.isEmpty()) {
            float t = (ms % 100_000L) / 1000f;
            puppet.renderWithPose(g, x + 22, y + ROW_H - 6, 16f, e.clip.sample(t), 0f, 0f);
        }
        g.method_51433(this.field_22793, "§f" + name(e), x + 48, y + 8, 0xFFFFFFFF, false);
        // A null or blank author is shown as "you".
        g.method_51433(this.field_22793, "§7by " + (e.author != null && !e.author.isBlank() ? e.author : "you"),
                x + 48, y + 22, 0xFFAAAAAA, false);

        if (equipped) {
            int[] kb = rowBtn(0, x, y, w);
            boolean kh = hit(kb, mx, my);
            g.method_25294(kb[0], kb[1], kb[0] + kb[2], kb[1] + 18, kh ? 0xFF3A4150 : 0xFF262B36);
            g.method_25300(this.field_22793, "§fKey: §e" + keyLabel(slot),
                    kb[0] + kb[2] / 2, kb[1] + 5, 0xFFFFFFFF);
            int[] rb = rowBtn(1, x, y, w);
            boolean rh = hit(rb, mx, my);
            g.method_25294(rb[0], rb[1], rb[0] + rb[2], rb[1] + 18, rh ? 0xFF6B3A3A : 0xFF4A2A2A);
            g.method_25300(this.field_22793, "§fRemove", rb[0] + rb[2] / 2, rb[1] + 5, 0xFFFFFFFF);
        } else {
            int[] ab = rowBtn(1, x, y, w);
            boolean ah = hit(ab, mx, my);
            g.method_25294(ab[0], ab[1], ab[0] + ab[2], ab[1] + 18, ah ? 0xFF3A6B3A : 0xFF2A4A2A);
            g.method_25300(this.field_22793, "§a+ Add", ab[0] + ab[2] / 2, ab[1] + 5, 0xFFFFFFFF);
        }
    }

    /** rowBtn(0) = key button, rowBtn(1) = right button (Remove/Add). */
    private int[] rowBtn(int idx, int x, int y, int w) {
        // Buttons are 78 wide with a 6-pixel gap, centred vertically: 40/2-9 puts them 11 pixels
        // below the row top.
        int bw = 78, gap = 6, by = y + ROW_H / 2 - 9;
        // With x=12 and w=376, idx 0 starts at 12+376-84+6=310 and ends at 388 = x+w, so it is
        // flush right. idx 1 starts at 12+376-168+6=226, to its left.
        int bx = x + w - (idx + 1) * (bw + gap) + gap;
        return new int[]{bx, by, bw};
    }

    /**
     * Both edges are inclusive, and the height is fixed at 18 to match the drawn buttons.
     */
    private static boolean hit(int[] r, int mx, int my) {
        return mx >= r[0] && mx <= r[0] + r[2] && my >= r[1] && my <= r[1] + 18;
    }

    // ---------------- shared ----------------

    private void button(class_332 g, String label, int x, int y, int w, int mx, int my) {
        boolean hov = mx >= x && mx <= x + w && my >= y && my <= y + 18;
        g.method_25294(x, y, x + w, y + 18, hov ? 0xFF2A313C : 0xFF1A1F28);
        drawBorder(g, x, y, x + w, y + 18, 0xFF3A414C);
        g.method_25300(this.field_22793, label, x + w / 2, y + 5, 0xFFFFFFFF);
    }

    private boolean inButton(int x, int y, int w, int mx, int my) {
        return mx >= x && mx <= x + w && my >= y && my <= y + 18;
    }

    private void drawBorder(class_332 g, int x0, int y0, int x1, int y1, int c) {
        g.method_25294(x0, y0, x1, y0 + 1, c);
        g.method_25294(x0, y1 - 1, x1, y1, c);
        g.method_25294(x0, y0, x0 + 1, y1, c);
        g.method_25294(x1 - 1, y0, x1, y1, c);
    }

    /**
     * Picks the slice whose angle is closest to the mouse direction, so any point outside a
     * 36-pixel dead zone selects something. With 4 slices, a mouse direction of -80° picks slice 0
     * at -90° over slice 1 at 0°. No slices, or a point inside the dead zone, gives -1.
     */
    private void updateSelected(double mx, double my, int n) {
        if (n == 0) { selected = -1; return; }
        double dx = mx - cx(), dy = my - cy();
        if (dx * dx + dy * dy < 36 * 36) { selected = -1; return; }
        double mouseAng = Math.atan2(dy, dx);
        int best = -1; double bd = Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double ang = -Math.PI / 2 + (i * 2 * Math.PI / n);
            // The wrapped difference makes 170° and -170° count as 20° apart, not 340°.
            double d = Math.abs(angDiff(ang, mouseAng));
            if (d < bd) { bd = d; best = i; }
        }
        selected = best;
    }

    /**
     * Brings the difference into -π..π by adding or subtracting whole turns.
     */
    private static double angDiff(double a, double b) {
        double d = a - b;
        while (d > Math.PI) d -= 2 * Math.PI;
        while (d < -Math.PI) d += 2 * Math.PI;
        return d;
    }

    private String name(Emote e) { return e.name != null && !e.name.isBlank() ? e.name : e.id; }

    /**
     * Plays only when selected is a valid index into the current list, and closes the screen
     * either way.
     */
    private void playSelected() {
        List<Emote> rows = equipped();
        if (selected >= 0 && selected < rows.size()) EmoteFeature.playSelf(rows.get(selected));
        this.method_25419();
    }

    // ---------------- input ----------------

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        int mx = (int) mouseX, my = (int) mouseY;

        // Tested before anything else in either mode, so this button wins over a slice or row
        // under the same point.
        if (button == 0 && inButton(cx() - 40, this.field_22790 - 30, 80, mx, my)) {
            mode = mode == Mode.PLAY ? Mode.EDIT : Mode.PLAY;
            bindingSlot = -1; status = ""; editScroll = 0;
            return true;
        }

        if (mode == Mode.PLAY) {
            if (button == 0) {
                // Re-evaluated from the click point, because the last render may have seen a
                // different pointer position.
                updateSelected(mouseX, mouseY, equipped().size());
                if (selected >= 0) { playSelected(); return true; }
            }
            return super.method_25402(mouseX, mouseY, button);
        }

        // edit mode
        if (button == 0 && my >= listTop && my <= listBottom) {
            // Rebuilds the same layout as renderEdit, including the scroll offset. Clicks are only
            // taken inside the list area, so rows clipped out of view cannot be hit.
            List<Emote> eq = equipped();
            List<Emote> un = EmoteFeature.unequippedEmotes();
            int x = 12, w = this.field_22789 - 24, y = listTop - (int) editScroll;
            for (int i = 0; i < eq.size(); i++, y += ROW_H) {
                // Starts binding for slot i; the next key press is then handled by the key-press
                // override.
                if (hit(rowBtn(0, x, y, w), mx, my)) { bindingSlot = i; status = ""; return true; }
                if (hit(rowBtn(1, x, y, w), mx, my)) {
                    // Unequips by id and drops any pending bind.
                    EmoteFeature.unequip(eq.get(i).id); bindingSlot = -1; return true;
                }
            }
            // Mirrors the conditional 18-pixel header in renderEdit.
            y += un.isEmpty() ? 0 : 18;
            for (Emote e : un) {
                if (hit(rowBtn(1, x, y, w), mx, my)) { EmoteFeature.equip(e.id); return true; }
                y += ROW_H;
            }
        }
        return super.method_25402(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // When emoteWheelKey's method_1433 passes for this mouse button, the slice under the
        // pointer plays. The release is consumed even if nothing is selected.
        if (mode == Mode.PLAY && BlockgamePlusClient.emoteWheelKey != null
                && BlockgamePlusClient.emoteWheelKey.method_1433(button)) {
            updateSelected(mx, my, equipped().size());
            if (selected >= 0) playSelected();
            return true;
        }
        return super.method_25406(mx, my, button);
    }

    @Override
    public boolean method_16803(int keyCode, int scanCode, int modifiers) {
        // Releasing the wheel key in PLAY mode plays the slice chosen by the latest render and
        // consumes the event. This is skipped while a bind is pending.
        if (mode == Mode.PLAY && bindingSlot < 0
                && BlockgamePlusClient.emoteWheelKey != null
                && BlockgamePlusClient.emoteWheelKey.method_1417(keyCode, scanCode)) {
            if (selected >= 0) playSelected();
            return true;
        }
        return super.method_16803(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // While a slot waits for a key, every key press is consumed and binding ends afterward,
        // whatever the outcome.
        if (bindingSlot >= 0) {
            if (keyCode == 256) { // ESC cancels
                bindingSlot = -1; status = "§7Bind cancelled."; return true;
            }
            List<Emote> eq = equipped();
            // A key is assigned only if the slot exists both in emoteSlotKeys and in the current
            // equipped list. Otherwise the bind just ends with no message.
            if (bindingSlot < BlockgamePlusClient.emoteSlotKeys.length && bindingSlot < eq.size()) {
                class_304 km = BlockgamePlusClient.emoteSlotKeys[bindingSlot];
                km.method_1422(class_3675.method_15985(keyCode, scanCode));
                class_304.method_1426();
                class_310.method_1551().field_1690.method_1640();
                status = "§aBound §f" + name(eq.get(bindingSlot)) + " §ato §f"
                        + km.method_16007().getString();
            }
            bindingSlot = -1;
            return true;
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25401(double mx, double my, double scrollX, double scrollY) {
        if (mode == Mode.EDIT) {
            // The maximum counts every equipped and library row plus the 18-pixel header, whether
            // or not the header is drawn, minus the list height. For example, 5 rows in a
            // 200-pixel area give 5*40+18-200 = 18.
            int rows = equipped().size() + EmoteFeature.unequippedEmotes().size();
            double max = Math.max(0, rows * ROW_H + 18 - (listBottom - listTop));
            // Each scroll unit moves the list 24 pixels, clamped to 0..max.
            editScroll = Math.max(0, Math.min(max, editScroll - scrollY * 24));
        }
        // Scrolling is consumed in both modes, although PLAY mode ignores it.
        return true;
    }
}
