/*
 * Builds a two-pane editor for one conversation's NPC. The left pane renders a puppet, and the
 * right pane holds eye-preset controls, a pixel map of the skin's top-left 16x16 block and bake
 * actions. Init reads the PNG named by id() from bgplus/npc-skins under the game directory, then
 * builds the puppet. Each control that changes preset, brow or iris calls rebuild, which clears
 * the widgets and runs init again, so the conditional buttons are re-added and the file is read
 * again. Bake requests go to NpcSkinBaker with the captured skin hash, and the screen only updates
 * a status line; entity NPCs get a notice instead of the eye controls.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.dialogue.Conversation;
import cody.bgplus.client.dialogue.DialogueManager;
import cody.bgplus.client.dialogue.DialoguePuppet3D;
import cody.bgplus.client.dialogue.DialogueSkins;
import cody.bgplus.client.dialogue.FreshMovesEyes;
import cody.bgplus.client.dialogue.NpcSkinBaker;
import cody.bgplus.client.dialogue.Puppet;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The NPC Skin Editor screen. LEFT: a live 3D render of the NPC. RIGHT: controls -
 * preset, eyebrow, iris - plus a pixel map of the skin's eye region with the cells
 * the current preset will change, plus "Apply Eyes" to bake.
 */
@Environment(EnvType.CLIENT)
public class SkinEditScreen extends class_437 {

    /**
     * Read fresh on every use for id, speaker, skin, trigger hash and entity flags.
     */
    private final Conversation convo;
    /**
     * Created lazily by rebuildPuppet and replaced only when the key it was built from changes.
     */
    private Puppet puppet;
    /**
     * Starts empty so the first rebuildPuppet call always builds a puppet.
     */
    private String puppetKey = "";
    /**
     * Time origin for both the puppet animation and the pixel-grid highlight pulse.
     */
    private final long openedMs = System.currentTimeMillis();

    // eye settings (mirror what gets baked)
    private FreshMovesEyes.Preset preset = FreshMovesEyes.Preset.EYELID_TOP_EXT;
    /**
     * Index into FreshMovesEyes.IRIS_SWATCHES; only the Iris button changes it, and that button
     * wraps it modulo the array length, so it stays a valid index.
     */
    private int irisIdx = 0;
    private boolean drawBrow = true;
    private String status = "";

    /** The pulled local skin texture (npc-skins/<id>.png) shown in the 3D pane. */
    private class_2960 localSkin;
    /**
     * Suffix that makes each upload register under a new id, such as "skinedit/old_bob_0" and then
     * "_1". The new id changes the puppet key, so the puppet is rebuilt with the new texture.
     */
    private int localVer;

    public SkinEditScreen(Conversation convo) {
        super(class_2561.method_43470("NPC Skin Editor"));
        this.convo = convo;
    }

    /**
     * Uses convo.id when it is non-blank. Otherwise it cleans the speaker name: it strips each §
     * and the character after it, turns runs of other characters into "_", lowercases, and trims
     * edge underscores. For example, "§6Old Bob!" becomes "Old Bob!", then "Old_Bob_", then
     * "old_bob", and an empty result falls back to "npc".
     */
    private String id() {
        if (convo.id != null && !convo.id.isBlank()) return convo.id;
        String s = (convo.speaker == null ? "" : convo.speaker).replaceAll("§.", "")
                .replaceAll("[^a-zA-Z0-9._-]+", "_").toLowerCase();
        s = s.replaceAll("^_+|_+$", "");
        return s.isBlank() ? "npc" : s;
    }

    /**
     * Resolved again on every call, so it always follows the current id().
     */
    private Path skinPath() {
        return FabricLoader.getInstance().getGameDir().resolve("bgplus")
                .resolve("npc-skins").resolve(id() + ".png");
    }

    /** 16x16 corner-block skin pixels (ARGB) for the pixel-grid view. */
    private int[][] cornerArgb;

    /**
     * Pull the locally-saved skin PNG from disk, upload it as a dynamic texture,
     * and copy its top-left 16x16 pixels for the pixel grid.
     */
    private void loadLocalSkin() {
        Path p = skinPath();
        // A missing file clears both the texture and the grid. The grid then shows its
        // save-and-reload hint, and rebuildPuppet falls back to DialogueSkins.
        if (!Files.isRegularFile(p)) {
            localSkin = null; cornerArgb = null; return;
        }
        try (InputStream in = Files.newInputStream(p)) {
            class_1011 image = class_1011.method_4309(in);
            // the 16x16 block at u0,v0
            int[][] grid = new int[16][16];
            // Pixels beyond a smaller image's width or height are set to 0, whose alpha is 0, so
            // the grid draws them as checker squares.
            for (int v = 0; v < 16; v++)
                for (int u = 0; u < 16; u++)
                    grid[v][u] = (u < image.method_4307() && v < image.method_4323())
                            ? image.method_61940(u, v) : 0;
            cornerArgb = grid;
            class_1043 tex = new class_1043(image);
            class_2960 id = class_2960.method_60655("bgplus", "skinedit/" + id() + "_" + localVer++);
            class_310.method_1551().method_1531().method_4616(id, tex);
            localSkin = id;
        } catch (Throwable t) { localSkin = null; cornerArgb = null; }
    }

    /**
     * Called every frame from render; the key comparison makes it return early unless the live
     * entity or the skin/slim pair has changed.
     */
    private void rebuildPuppet() {
        if (convo.entityNpc && convo.liveEntity != null) {
            String key = "entity:" + convo.liveEntity.method_5628();
            if (puppet != null && key.equals(puppetKey)) return;
            puppet = DialogueManager.makePuppet(convo);
            puppetKey = key;
            return;
        }
        // A pulled local skin wins over the skin resolved from the conversation's settings.
        class_2960 skin = localSkin != null ? localSkin : DialogueSkins.resolve(convo.skin);
        boolean slim = convo.skin != null && convo.skin.slim;
        String key = skin + "|" + slim;
        if (puppet != null && key.equals(puppetKey)) return;
        puppet = new DialoguePuppet3D(skin, slim);
        puppetKey = key;
    }

    @Override
    protected void method_25426() {
        // The skin is loaded before the puppet is rebuilt, so the puppet picks up the newly
        // registered texture id.
        loadLocalSkin();
        rebuildPuppet();

        // Same 62%-of-width column that render uses for its labels; for example, a width of 480
        // gives 297.
        int cx = (int) (this.field_22789 * 0.62);
        int cw = 220;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("§7← Dialogue"),
                b -> this.field_22787.method_1507(new DialogueEditScreen(convo)))
                .method_46434(16, 8, 90, 18).method_46431());
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§7Close"),
                b -> this.method_25419()).method_46434(this.field_22789 - 76, 8, 60, 18).method_46431());

        // ---- FRESH MOVES EYES controls (human only - entity NPCs have no skin) ----
        if (convo.entityNpc) return;
        // Cycles to the next preset and re-inits, because the brow and iris buttons exist only for
        // EYE_2X1_BROW.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§dPreset: §f" + preset.label), b -> {
            preset = preset.next(); rebuild();
        }).method_46434(cx, 70, cw, 18).method_46431());

        if (preset == FreshMovesEyes.Preset.EYE_2X1_BROW) {
            this.method_37063(class_4185.method_46430(class_2561.method_43470(drawBrow ? "§dEyebrow: §aon" : "§dEyebrow: §7off"),
                    b -> { drawBrow = !drawBrow; rebuild(); }).method_46434(cx, 92, cw, 18).method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("§dIris ▸"),
                    b -> { irisIdx = (irisIdx + 1) % FreshMovesEyes.IRIS_SWATCHES.length; rebuild(); })
                    .method_46434(cx, 114, 80, 18).method_46431());
        }

        this.method_37063(class_4185.method_46430(class_2561.method_43470("§aApply Eyes"),
                b -> applyEyes()).method_46434(cx, 142, cw, 18).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("§eClear FM Space (fix black eyes)"),
                b -> bakeClear()).method_46434(cx, 164, cw, 18).method_46431());

        // Bumps the suffix, reloads and rebuilds, then calls rebuild, whose init loads the file
        // once more.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("§bReload skin from disk"),
                b -> { localVer++; loadLocalSkin(); rebuildPuppet(); status = "§7Reloaded " + id() + ".png"; rebuild(); })
                .method_46434(cx, 192, cw, 18).method_46431());
    }

    /** Bake with the NONE preset to clear this NPC's Fresh Moves eye space. */
    private void bakeClear() {
        // Both bake paths need the captured skin hash; without it, only the status hint is set.
        if (convo.trigger == null || convo.trigger.skinHash == null || convo.trigger.skinHash.isBlank()) {
            status = "§eNo captured skin - aim at the NPC and run /bgplus npc edit first."; return;
        }
        // Uses the NONE preset with iris 0 and no brow, so nothing new is drawn in the eye space.
        NpcSkinBaker.bake(convo.trigger.skinHash,
                convo.skin == null ? null : convo.skin.url, id(),
                convo.skin != null && convo.skin.slim,
                FreshMovesEyes.Preset.NONE, 0, false);
        status = "§7Clearing Fresh Moves space… (watch chat)";
    }

    /** Re-init so the preset-dependent buttons match the current settings. */
    private void rebuild() {
        // Widgets are cleared before init runs again; otherwise every button would be added a
        // second time.
        this.method_37067();
        this.method_25426();
    }

    private void applyEyes() {
        if (convo.trigger == null || convo.trigger.skinHash == null || convo.trigger.skinHash.isBlank()) {
            status = "§eNo captured skin - aim at the NPC and run /bgplus npc edit first."; return;
        }
        // Passes the swatch colour itself, not its index, together with the current preset and
        // brow flag.
        NpcSkinBaker.bake(convo.trigger.skinHash,
                convo.skin == null ? null : convo.skin.url, id(),
                convo.skin != null && convo.skin.slim, preset,
                FreshMovesEyes.IRIS_SWATCHES[irisIdx], drawBrow);
        status = "§7Baking " + preset.label + "… (watch chat)";
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // Calls the base background directly because this class's own background override is
        // empty, so it is drawn exactly once.
        super.method_25420(g, mx, my, delta);
        g.method_25294(0, 0, this.field_22789, this.field_22790, 0xFF0A0A10);

        // ---- LEFT: live 3D render ----
        rebuildPuppet();
        // Puppet centre sits at 28% of the width and 48% of the height, with a scale of 42% of the
        // height, so it grows with the window.
        int pcx = (int) (this.field_22789 * 0.28), poy = (int) (this.field_22790 * 0.48);
        float psc = this.field_22790 * 0.42f;
        // scissor the NPC canvas to its own panel area so the model can't
        // bleed across the divider onto the Fresh Moves controls
        g.method_44379(0, 0, (int) (this.field_22789 * 0.52), this.field_22790 - 30);
        // Animation time is the milliseconds since the screen opened.
        puppet.render(g, pcx, poy, psc, "NEUTRAL", System.currentTimeMillis() - openedMs, false);
        // Ends the clip started just above; without it, every later draw call would stay clipped
        // to the left pane.
        g.method_44380();
        g.method_51433(this.field_22793, "§6§lNPC Skin Editor", 16, 32, 0xFFFFFFFF, false);
        String spk = (convo.speaker != null && !convo.speaker.isBlank()) ? convo.speaker : "(unnamed)";
        g.method_51433(this.field_22793, "§7Character: §f" + spk, 16, 46, 0xFFB9C0CC, false);

        // ---- RIGHT: eye controls OR entity-NPC notice ----
        int cx = (int) (this.field_22789 * 0.62);
        // The entity branch still calls the base render before returning, so the Dialogue and
        // Close buttons are drawn.
        if (convo.entityNpc) {
            g.method_51433(this.field_22793, "§d§lEntity NPC", cx, 56, 0xFFFFFFFF, false);
            g.method_51433(this.field_22793, "§7Type: §f" + (convo.entityType == null ? "?" : convo.entityType),
                    cx, 72, 0xFFB9C0CC, false);
            g.method_51433(this.field_22793, "§7This NPC uses an entity model, not a player skin -", cx, 96, 0xFF9AA0AC, false);
            g.method_51433(this.field_22793, "§7the Fresh Moves eye tools don't apply. It's rendered", cx, 108, 0xFF9AA0AC, false);
            g.method_51433(this.field_22793, "§7live as its real entity in the dialogue box.", cx, 120, 0xFF9AA0AC, false);
            g.method_25300(this.field_22793, "§7← Dialogue to edit this NPC's lines",
                    this.field_22789 / 2, this.field_22790 - 14, 0xFF8B909C);
            super.method_25394(g, mx, my, delta);
            return;
        }
        g.method_51433(this.field_22793, "§d§lFresh Moves Eyes", cx, 56, 0xFFFFFFFF, false);
        // The iris swatch is drawn only for non-eyelid presets; 0xFF000000 | low 24 bits makes the
        // colour fully opaque.
        if (!preset.isEyelid()) {
            int sw = FreshMovesEyes.IRIS_SWATCHES[irisIdx];
            g.method_25294(cx + 86, 114, cx + 114, 132, 0xFF000000);
            g.method_25294(cx + 87, 115, cx + 113, 131, 0xFF000000 | (sw & 0xFFFFFF));
            g.method_51433(this.field_22793, "§7iris", cx + 120, 119, 0xFF9AA0AC, false);
        }
        g.method_51433(this.field_22793, "§7Skin file (edit externally, then Reload):", cx, 166, 0xFF9AA0AC, false);
        g.method_51433(this.field_22793, "§8bgplus/npc-skins/" + id() + ".png", cx, 204, 0xFF7A808C, false);

        // Pixel grid of the head region (u0-15, v0-15). Animated HIGHLIGHT boxes
        // show exactly which grid pixels the current settings will change - one
        // outlined block per region in that region's colour, so you can see each
        // region at a glance.
        drawCornerGrid(g, cx, 248, 8);

        if (!status.isBlank())
            g.method_25300(this.field_22793, status, this.field_22789 / 2, this.field_22790 - 28, 0xFFFFFFFF);
        g.method_25300(this.field_22793,
                "§7Eyes only show in-world for players with the Fresh Moves pack · they're invisible without it",
                this.field_22789 / 2, this.field_22790 - 14, 0xFF8B909C);

        // Called last so the widgets draw over the panels.
        super.method_25394(g, mx, my, delta);
    }

    /** Draw the 16x16 corner-block: locked skin pixels + animated change-highlight boxes. */
    private void drawCornerGrid(class_332 g, int gx, int gy, int cell) {
        g.method_51433(this.field_22793, "§7Eye pixel map §8(u0-15, v0-15)", gx, gy - 10, 0xFF9AA0AC, false);
        if (cornerArgb == null) {
            g.method_51433(this.field_22793, "§8Save the skin to npc-skins/" + id() + ".png + Reload", gx, gy + 4, 0xFF6A6F7A, false);
            return;
        }
        // With cell 8, the grid is 128x128 px, drawn on a frame one pixel larger on each side.
        int w = 16 * cell, h = 16 * cell;
        g.method_25294(gx - 1, gy - 1, gx + w + 1, gy + h + 1, 0xFF12161E);
        // the 16x16 pixels as a locked, checkered canvas (transparent = checker)
        for (int v = 0; v < 16; v++) {
            for (int u = 0; u < 16; u++) {
                int argb = cornerArgb[v][u];
                int a = (argb >>> 24) & 0xFF;
                int x0 = gx + u * cell, y0 = gy + v * cell;
                // Alpha below 16 counts as transparent; (u+v) parity gives the checker. Other
                // pixels are drawn fully opaque, so partial alpha is not shown.
                if (a < 16) {
                    boolean dark = ((u + v) & 1) == 0;
                    g.method_25294(x0, y0, x0 + cell, y0 + cell, dark ? 0xFF1E2430 : 0xFF252C3A);
                } else {
                    g.method_25294(x0, y0, x0 + cell, y0 + cell, 0xFF000000 | (argb & 0xFFFFFF));
                }
            }
        }
        // grid lines every 4px for readability
        for (int i = 0; i <= 16; i += 4) {
            // i = 0, 4, 8, 12, 16 gives five lines in each direction, including the outer edges.
            g.method_25294(gx + i * cell, gy, gx + i * cell + 1, gy + h, 0x55FFFFFF);
            g.method_25294(gx, gy + i * cell, gx + w, gy + i * cell + 1, 0x55FFFFFF);
        }
        // animated highlight boxes - one outline block per region pixel, per-role colour
        double phase = (System.currentTimeMillis() - openedMs) / 140.0;
        // A sine over phase/140 ms gives a period of about 880 ms, so alpha swings from 70 to 240.
        float pulse = (float) (0.5 + 0.5 * Math.sin(phase));
        int alpha = (int) (70 + 170 * pulse);
        // The EnumSet lists each role once, in enum order, no matter how many cells it has.
        EnumSet<FreshMovesEyes.Role> present = EnumSet.noneOf(FreshMovesEyes.Role.class);
        for (FreshMovesEyes.HiCell hc : FreshMovesEyes.highlightCells(preset)) {
            present.add(hc.role());
            // The role is recorded before the bounds check, so cells outside the 16x16 grid still
            // get a legend entry but no box.
            if (hc.u() < 0 || hc.v() < 0 || hc.u() >= 16 || hc.v() >= 16) continue;
            int x0 = gx + hc.u() * cell, y0 = gy + hc.v() * cell;
            int c = (alpha << 24) | (hc.role().color & 0xFFFFFF);
            // These four 1 px strips outline the cell one pixel outside its edges.
            g.method_25294(x0 - 1, y0 - 1, x0 + cell + 1, y0, c);
            g.method_25294(x0 - 1, y0 + cell, x0 + cell + 1, y0 + cell + 1, c);
            g.method_25294(x0 - 1, y0, x0, y0 + cell, c);
            g.method_25294(x0 + cell, y0, x0 + cell + 1, y0 + cell, c);
        }
        // legend for the active roles
        int ly = gy + h + 6;
        for (FreshMovesEyes.Role r : present) {
            g.method_25294(gx, ly, gx + 8, ly + 8, r.color);
            g.method_51433(this.field_22793, "§7" + r.label, gx + 12, ly, 0xFF9AA0AC, false);
            ly += 11;
        }
    }

    @Override
    public boolean method_25421() { return true; }
}
