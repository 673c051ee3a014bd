/*
 * Runs a hand-keyframing editor for dialogue animations, posed on the same 3D puppet that renders
 * the preview. All edits go to `working`, an editable animation. The layout method builds every
 * widget from the current state, and `rebuild()` reruns it after most edits so that labels and
 * slider positions stay in step. Each edit first pushes a snapshot of `working` onto the undo
 * stack. Closing the editor copies the edit, the selection and the camera into static draft
 * fields, and the next layout restores them when no animation is loaded yet. Each frame advances
 * the playhead, then draws the model, the joint markers and the timeline. Mouse handlers pick and
 * drag joints, drag keyframes, scrub the playhead and orbit the camera.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.dialogue.DialogueAnimation;
import cody.bgplus.client.dialogue.DialogueAnimations;
import cody.bgplus.client.dialogue.DialoguePose;
import cody.bgplus.client.dialogue.DialoguePoses;
import cody.bgplus.client.dialogue.DialoguePuppet3D;
import cody.bgplus.client.dialogue.Easing;
import cody.bgplus.client.dialogue.Emotion;
import cody.bgplus.client.dialogue.Keyframe;
import cody.bgplus.client.emote.Emote;
import cody.bgplus.client.emote.EmoteFeature;
import cody.bgplus.client.emote.EmoteLibrary;
import cody.bgplus.client.emote.EmoteOptions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * The dialogue animation editor. A rig you keyframe by hand over the same
 * {@link DialoguePuppet3D} model the dialogue HUD uses:
 *
 * <ul>
 *   <li>Pick a clip and a joint; X / Y / Z sliders pose it on the 3D preview (drag it with
 *       the mouse to orbit, scroll to zoom).</li>
 *   <li>A <b>keyframe</b> at the playhead captures the pose; easing shapes the blend between
 *       keys.</li>
 *   <li>The timeline scrubs the clip and plays it live, and you can undo/redo and copy/paste
 *       poses.</li>
 *   <li>Built-in clips cannot be deleted - only <b>Reset</b> to their default pose. Save writes
 *       or overrides one clip into {@code animations.json}.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public class DialogueDebugScreen extends class_437 {

    /**
     * The shared joint list; `jointIdx`, `draftJointIdx`, `dragJoint` and the sliders all index
     * into this array, so its order decides which joint each index addresses.
     */
    private static final String[] JOINTS = DialoguePuppet3D.JOINTS;

    /** The last working clip, kept so a reopened editor restores it instead of starting over. */
    private static DialogueAnimation draftWorking;
    /**
     * Static, so these outlive one screen instance; the clip is kept by name rather than index
     * because the clip list can change between opens.
     */
    private static String draftClip = "";
    private static int draftJointIdx, draftKfIdx;
    private static String draftPendingName = "";
    /** 3D preview camera (degrees) + zoom, kept across reopens so you don't lose the view. */
    private static float draftYaw, draftPitch, draftZoom = 1f;

    /**
     * Renders the preview, projects joints to screen positions for picking, and supplies the
     * default animation for an emotion that has no stored pose.
     */
    private final DialoguePuppet3D puppet;
    /** Current speaker name, shown in the title. */
    private final String speaker;
    /**
     * Emotion names first, then saved animation names, without duplicates; rebuilt by
     * `refreshClips`.
     */
    private List<String> clips = new ArrayList<>();
    private int clipIdx;
    private int jointIdx;
    /**
     * Index into `working.keyframes`; `selKf` clamps it lazily, so it may briefly point past the
     * end after a delete or undo.
     */
    private int kfIdx;
    /**
     * The animation being edited; it is filled from `copy()` of stored data, and the store changes
     * only when a save button writes it back.
     */
    private DialogueAnimation working;

    /** Emote tuning used by "Save as Emote" and "Test in-world". */
    private final EmoteOptions emoteOpts = new EmoteOptions();

    private float playhead;
    private boolean playing;
    /**
     * Wall-clock time of the previous frame, used to advance the playhead by real elapsed time.
     */
    private long lastMs = System.currentTimeMillis();
    private String status = "";
    /**
     * Recreated on every rebuild, which is why its text is mirrored into `pendingName`.
     */
    private class_342 nameBox;
    private String pendingName = ""; // survives rebuild()

    /** Clipboard pose (from "Copy") that the editor can paste onto another keyframe. */
    private DialoguePose clipboard;

    /**
     * Index of the keyframe being dragged on the timeline, or -1; `kfDragUndo` makes a drag push
     * only one undo snapshot.
     */
    private int draggingKf = -1;
    private boolean kfDragUndo;
    /** Joint being dragged in the 3D preview (right-drag), or -1. */
    private int dragJoint = -1;
    /**
     * Set once the first drag event of a joint drag has pushed its undo snapshot, so one drag is
     * one undo step.
     */
    private boolean jointDragUndo;

    /**
     * Snapshots of `working`, newest at the front; `pushUndo` caps the stack at 40 and clears the
     * redo stack.
     */
    private final Deque<DialogueAnimation> undo = new ArrayDeque<>();
    private final Deque<DialogueAnimation> redo = new ArrayDeque<>();

    /** 3D preview view (degrees of yaw/pitch, plus a zoom multiplier). */
    private float viewYaw, viewPitch;
    /**
     * Multiplies `HUD_S`; the scroll handler keeps it in [0.4, 3].
     */
    private float viewZoom = 1f;

    /**
     * A null speaker becomes empty, so the title code can call `isBlank()` without a null check.
     */
    public DialogueDebugScreen(DialoguePuppet3D puppet, String speaker) {
        super(class_2561.method_43470("Dialogue Animation Editor"));
        this.puppet = puppet;
        this.speaker = speaker == null ? "" : speaker;
    }

    // ---- clip + keyframe selection -------------------------------------------------------

    private void refreshClips() {
        // Insertion order puts emotions first; a saved clip with the same name as an emotion
        // appears once, in the emotion's slot.
        LinkedHashSet<String> set = new LinkedHashSet<>();
        for (Emotion e : Emotion.values()) set.add(e.name());
        set.addAll(DialogueAnimations.names());
        clips = new ArrayList<>(set);
        // Keeps the index valid when the list shrinks; for example, index 9 of a list cut to 8
        // entries becomes 7.
        clipIdx = Math.max(0, Math.min(clips.size() - 1, clipIdx));
    }

    /**
     * Throws if the list is empty; every caller relies on `refreshClips` having filled it.
     */
    private String clip() { return clips.get(clipIdx); }

    /**
     * `valueOf` throws for any name that is not an emotion; null is how the rest of the class
     * tells custom clips from built-in ones.
     */
    private Emotion asEmotion(String name) {
        try {
            return Emotion.valueOf(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Ensures at least one keyframe by inserting a neutral pose at time 0, then clamps `kfIdx`, so
     * every caller gets a real keyframe even after deletes or undo.
     */
    private Keyframe selKf() {
        if (working.keyframes.isEmpty()) working.keyframes.add(new Keyframe(0f, new DialoguePose()));
        kfIdx = Math.max(0, Math.min(working.keyframes.size() - 1, kfIdx));
        return working.keyframes.get(kfIdx);
    }

    /**
     * Sliders and joint drags write into this pose directly, so they edit `working` in place.
     */
    private DialoguePose curPose() { return selKf().pose; }

    /**
     * Falls back in order: a saved animation that has keyframes, then the emotion's stored pose as
     * a one-pose animation, then the puppet's default for that emotion, then the breathing
     * template for custom names. It resets the selection, the playhead and both histories, because
     * snapshots of another clip must not be restored onto this one.
     */
    private void loadWorking() {
        String c = clip();
        DialogueAnimation saved = DialogueAnimations.get(c);
        if (saved != null && !saved.keyframes.isEmpty()) {
            working = saved.copy();
        } else {
            Emotion e = asEmotion(c);
            if (e != null) {
                DialoguePose p = DialoguePoses.get(e);
                working = p != null ? DialogueAnimation.ofPose(p) : puppet.defaultAnimation(e);
            } else {
                working = DialogueAnimation.breathing();
            }
        }
        kfIdx = 0;
        playhead = 0f;
        playing = false;
        undo.clear();
        redo.clear();
    }

    /**
     * Must run before the mutation it guards, since it snapshots the current state; `push` adds at
     * the front, so `removeLast` drops the oldest snapshot once a 41st is added.
     */
    private void pushUndo() {
        undo.push(working.copy());
        if (undo.size() > 40) undo.removeLast();
        redo.clear();
    }

    /** Put back the edit remembered from the last time the editor was closed. */
    private void restoreDraft() {
        // If the draft's clip name is gone, the current clamped index is kept, but the draft
        // content is still loaded.
        working = draftWorking.copy();
        int idx = clips.indexOf(draftClip);
        clipIdx = idx >= 0 ? idx : Math.max(0, Math.min(clips.size() - 1, clipIdx));
        jointIdx = Math.max(0, Math.min(JOINTS.length - 1, draftJointIdx));
        kfIdx = Math.max(0, Math.min(working.keyframes.size() - 1, draftKfIdx));
        pendingName = draftPendingName;
        viewYaw = draftYaw;
        viewPitch = draftPitch;
        viewZoom = draftZoom;
        playhead = 0f;
        playing = false;
        undo.clear();
        redo.clear();
        status = "\u00a77Restored your in-progress edit.";
    }

    @Override
    public void method_25432() {
        // Remember the edit in static fields so a reopened editor can restore it.
        if (working != null) {
            draftWorking = working.copy();
            // Guards `clip()`, which would throw on an empty list.
            draftClip = clips.isEmpty() ? "" : clip();
            draftJointIdx = jointIdx;
            draftKfIdx = kfIdx;
            draftPendingName = pendingName;
            draftYaw = viewYaw;
            draftPitch = viewPitch;
            draftZoom = viewZoom;
        }
        super.method_25432();
    }

    // ---- layout --------------------------------------------------------------------------

    @Override
    protected void method_25426() {
        // The clip list is refreshed on every layout, but `working` is loaded only on the first
        // one; `rebuild` calls this method again and must not discard edits.
        refreshClips();
        if (working == null) {
            if (draftWorking != null) restoreDraft();
            else loadWorking();
        }
        // `rx` is the left edge of the right-hand control column and `rw` the slider width; the
        // column centre used in render is rx + rw/2.
        int rx = field_22789 / 2 + 20, rw = 210;

        method_37063(class_4185.method_46430(class_2561.method_43470("\u00a77Undo"), b -> doUndo())
                .method_46434(field_22789 - 200, 8, 58, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("\u00a77Redo"), b -> doRedo())
                .method_46434(field_22789 - 138, 8, 58, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7aSave"), b -> {
            // Writes under the selected clip's name, so saving on an emotion clip overrides its
            // built-in default.
            DialogueAnimations.save(clip(), working);
            status = "\u00a7aSaved '" + clip() + "' -> animations.json";
        }).method_46434(field_22789 - 76, 8, 60, 18).method_46431());

        nameBox = new class_342(field_22793, 12, 30, 104, 18, class_2561.method_43470("new clip"));
        // Limits the name to 24 characters; the responder below keeps `pendingName` current as the
        // user types.
        nameBox.method_1880(24);
        nameBox.method_47404(class_2561.method_43470("new clip name"));
        nameBox.method_1852(pendingName);
        nameBox.method_1863(s -> pendingName = s);
        method_37063(nameBox);
        method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7aSave As"), b -> addCurrentAsClip())
                .method_46434(120, 30, 62, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7a+ Blank"), b -> addClip())
                .method_46434(186, 30, 58, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7cDel"), b -> deleteClip())
                .method_46434(248, 30, 42, 18).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7e< Prev"), b -> cycleClip(-1))
                .method_46434(rx, 48, 100, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7eNext >"), b -> cycleClip(1))
                .method_46434(rx + 110, 48, 100, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7b< Prev"), b -> cycleJoint(-1))
                .method_46434(rx, 86, 100, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7bNext >"), b -> cycleJoint(1))
                .method_46434(rx + 110, 86, 100, 18).method_46431());

        // Sliders start from the selected joint's rotation, stored in radians, converted to
        // degrees and then into slider range; this is why switching joint or keyframe rebuilds the
        // screen.
        float[] rot = curPose().j(JOINTS[jointIdx]);
        method_37063(new RotSlider(rx, 116, rw, "X", 0, deg2v(Math.toDegrees(rot[0]))));
        method_37063(new RotSlider(rx, 138, rw, "Y", 1, deg2v(Math.toDegrees(rot[1]))));
        method_37063(new RotSlider(rx, 160, rw, "Z", 2, deg2v(Math.toDegrees(rot[2]))));
        // Body yaw is stored in degrees, so it skips the radian conversion used for the joint
        // axes.
        method_37063(new RotSlider(rx, 182, rw, "Body Yaw", -1, deg2v(curPose().bodyYaw)));

        method_37063(class_4185
                .method_46430(class_2561.method_43470("Ease: \u00a7f" + selKf().easing().name()), b -> {
                    pushUndo();
                    Easing[] v = Easing.values();
                    // Cycles the easing in enum order, and the last value wraps to the first.
                    selKf().easing = v[(selKf().easing().ordinal() + 1) % v.length].name();
                    rebuild();
                }).method_46434(rx, 208, 100, 18).method_46431());
        method_37063(class_4185
                .method_46430(class_2561.method_43470(working.loop ? "Loop: \u00a7aON" : "Loop: \u00a77off"), b -> {
                    working.loop = !working.loop;
                    rebuild();
                }).method_46434(rx + 110, 208, 100, 18).method_46431());
        // Replaces the whole animation; the snapshot comes first so the swap can be undone.
        method_37063(class_4185.method_46430(class_2561.method_43470("\u00a77Breathing template"), b -> {
            pushUndo();
            working = DialogueAnimation.breathing();
            kfIdx = 0;
            rebuild();
            status = "\u00a77Loaded breathing template.";
        }).method_46434(rx, 230, 100, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Reset View"), b -> {
            // Needs no rebuild, because render and picking read the view fields every frame.
            viewYaw = 0f;
            viewPitch = 0f;
            viewZoom = 1f;
        }).method_46434(rx + 110, 230, 100, 18).method_46431());

        // Row: save this animation as an emote, or try it out in the world.
        method_37063(class_4185
                .method_46430(class_2561.method_43470("\u00a7d\u2605 Save as Emote"), b -> saveAsEmote())
                .method_46434(rx, 252, 100, 18).method_46431());
        method_37063(class_4185
                .method_46430(class_2561.method_43470("\u00a7b\u25b6 Test in-world"), b -> testInWorld())
                .method_46434(rx + 110, 252, 100, 18).method_46431());
        method_37063(class_4185
                .method_46430(class_2561.method_43470("Loop: \u00a7f" + emoteOpts.loopMode().name()), b -> {
                    var v = EmoteOptions.LoopMode.values();
                    // Cycles the emote loop mode in enum order, wrapping; the rebuild updates the
                    // button label.
                    emoteOpts.loop = v[(emoteOpts.loopMode().ordinal() + 1) % v.length];
                    rebuild();
                }).method_46434(rx, 274, 100, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(
                        "On move: " + (emoteOpts.cancelOnMove ? "\u00a7cstop" : "\u00a7aplay")), b -> {
                    emoteOpts.cancelOnMove = !emoteOpts.cancelOnMove;
                    rebuild();
                }).method_46434(rx + 110, 274, 100, 18).method_46431());

        // The transport row sits 92 px above the bottom, over the timeline track, which spans from
        // 62 to 30 px above the bottom.
        int ty = field_22790 - 92;
        method_37063(class_4185.method_46430(class_2561.method_43470("|<"), b -> {
            playing = false;
            playhead = 0;
            // Selects the keyframe nearest the new playhead, so the sliders show that key.
            selectAtTime();
        }).method_46434(20, ty, 26, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(playing ? "\u00a7e||" : "\u00a7a>"), b -> {
            playing = !playing;
            // Resets `lastMs` so the first playing frame does not jump forward by the time spent
            // paused; the rebuild swaps the button label.
            lastMs = System.currentTimeMillis();
            rebuild();
        }).method_46434(50, ty, 30, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470(">|"), b -> {
            playing = false;
            playhead = working.duration;
            selectAtTime();
        }).method_46434(84, ty, 26, 18).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7a+ Key"), b -> addKeyframe())
                .method_46434(120, ty, 50, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Copy"), b -> copyPose())
                .method_46434(174, ty, 46, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Paste"), b -> pastePose())
                .method_46434(224, ty, 50, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7cDel"), b -> deleteKeyframe())
                .method_46434(278, ty, 40, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("\u00a7dReset Pose"), b -> resetPose())
                .method_46434(322, ty, 82, 18).method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Dur -"), b -> {
            pushUndo();
            // Steps by 0.5 s with a floor of 0.5 s; for example, 1.0 goes to 0.5 and then stays
            // there. `Dur +` caps it at 20 s.
            working.duration = Math.max(0.5f, working.duration - 0.5f);
            rebuild();
        }).method_46434(field_22789 - 150, ty, 50, 18).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Dur +"), b -> {
            pushUndo();
            working.duration = Math.min(20f, working.duration + 0.5f);
            rebuild();
        }).method_46434(field_22789 - 96, ty, 50, 18).method_46431());
    }

    private void rebuild() {
        // Clears all widgets and reruns the layout; the editor's fields survive, only the widgets
        // are recreated.
        method_37067();
        method_25426();
    }

    private void cycleClip(int d) {
        // Adding the size before the modulo keeps a step back from 0 in range; with 5 clips, (0 -
        // 1 + 5) % 5 = 4. Loading discards unsaved edits and the undo history.
        clipIdx = (clipIdx + d + clips.size()) % clips.size();
        loadWorking();
        rebuild();
    }

    private void cycleJoint(int d) {
        jointIdx = (jointIdx + d + JOINTS.length) % JOINTS.length;
        rebuild();
    }

    private void addClip() {
        // Stores a breathing template under the new name right away, then selects it.
        String name = newName();
        if (name == null) return;
        working = DialogueAnimation.breathing();
        DialogueAnimations.save(name, working);
        finishNewClip(name);
        status = "\u00a7aCreated blank clip '" + name + "'.";
    }

    private void addCurrentAsClip() {
        String name = newName();
        if (name == null) return;
        // Stores a copy, then selects the new name; `working` itself is not reloaded, so editing
        // carries on from the same state.
        DialogueAnimations.save(name, working.copy());
        finishNewClip(name);
        status = "\u00a7aSaved current as '" + name + "'.";
    }

    /** Save the current clip + emote options into the emote library. */
    private void saveAsEmote() {
        // The name field wins over the clip name. The id is passed through
        // `EmoteLibrary.sanitizeId`, and the display name is the trimmed text, or the id when that
        // text is blank.
        String raw = pendingName.isBlank() ? clip() : pendingName;
        String id = EmoteLibrary.sanitizeId(raw);
        String name = raw.trim().isEmpty() ? id : raw.trim();
        Emote e = new Emote(id, name, working.copy(), emoteOpts.copy());
        var mc = class_310.method_1551();
        // The author is set only when a player is present.
        if (mc.field_1724 != null) e.author = mc.field_1724.method_7334().getName();
        EmoteLibrary.save(e);
        status = "\u00a7dSaved emote '" + id + "' - try /bgplus emote " + id;
    }

    /** Play the current clip on yourself right now (does not save anything). */
    private void testInWorld() {
        // The emote uses the fixed id "editor_test" and copies of the animation and options. The
        // screen is closed before playing so the emote runs in the world view.
        Emote e = new Emote("editor_test", "Editor Test", working.copy(), emoteOpts.copy());
        class_310.method_1551().method_1507(null);
        EmoteFeature.playSelf(e);
    }

    /** Validates the name field, returning the sanitized name or null on a bad/duplicate name. */
    private String newName() {
        // Each run of characters outside letters, digits and underscore collapses to one
        // underscore, so "my clip!" becomes "my_clip_".
        String name = pendingName.trim().replaceAll("[^a-zA-Z0-9_]+", "_");
        if (name.isEmpty()) {
            status = "\u00a7eType a clip name first.";
            return null;
        }
        // The check covers every listed clip, including emotion names, so a new clip cannot shadow
        // a built-in one.
        if (clips.contains(name)) {
            status = "\u00a7e'" + name + "' already exists.";
            return null;
        }
        return name;
    }

    private void finishNewClip(String name) {
        // Clears the name, refreshes the list so it includes the new clip, then selects it.
        pendingName = "";
        refreshClips();
        clipIdx = clips.indexOf(name);
        kfIdx = 0;
        rebuild();
    }

    private void doUndo() {
        if (!undo.isEmpty()) {
            // The current state moves to the redo stack before the snapshot replaces it; the
            // selection resets to key 0 because the snapshot may have fewer keyframes.
            redo.push(working);
            working = undo.pop();
            kfIdx = 0;
            rebuild();
        }
    }

    private void doRedo() {
        if (!redo.isEmpty()) {
            undo.push(working);
            working = redo.pop();
            kfIdx = 0;
            rebuild();
        }
    }

    private void addKeyframe() {
        pushUndo();
        // The new key copies the selected pose at the playhead, clamped to [0, duration], and is
        // appended at the end, so the list is not kept sorted by time.
        Keyframe k = new Keyframe(clampTime(playhead), curPose().copy());
        working.keyframes.add(k);
        kfIdx = working.keyframes.indexOf(k);
        rebuild();
    }

    private void copyPose() {
        // Copying here and again on paste lets one clipboard pose be pasted onto many keys without
        // them sharing state.
        clipboard = curPose().copy();
        status = "\u00a77Copied pose - select a keyframe and Paste.";
    }

    private void pastePose() {
        if (clipboard == null) {
            status = "\u00a7eNothing copied yet.";
            return;
        }
        pushUndo();
        selKf().pose = clipboard.copy();
        rebuild();
        status = "\u00a7aPasted pose onto key " + (kfIdx + 1) + ".";
    }

    private void deleteClip() {
        String c = clip();
        // A custom clip disappears; a built-in emotion falls back to its default.
        DialogueAnimations.remove(c);
        status = asEmotion(c) != null ? "\u00a77Reset '" + c + "' to default." : "\u00a7cDeleted clip '" + c + "'.";
        refreshClips();
        clipIdx = Math.max(0, Math.min(clips.size() - 1, clipIdx));
        loadWorking();
        rebuild();
    }

    private void deleteKeyframe() {
        // At least one keyframe is always kept.
        if (working.keyframes.size() <= 1) {
            status = "\u00a77Need at least one keyframe.";
            return;
        }
        pushUndo();
        working.keyframes.remove(kfIdx);
        // Selection moves to the previous key; deleting index 2 selects 1, and deleting index 0
        // selects the new 0.
        kfIdx = Math.max(0, kfIdx - 1);
        rebuild();
    }

    private void resetPose() {
        pushUndo();
        selKf().pose = new DialoguePose();
        rebuild();
        status = "\u00a7dReset key " + (kfIdx + 1) + " to a neutral pose.";
    }

    private float clampTime(float t) {
        return Math.max(0f, Math.min(working.duration, t));
    }

    private void selectAtTime() {
        // Picks the key whose time is nearest the playhead; ties keep the earlier index because of
        // the strict `<`. Keys at 0, 1 and 2 with the playhead at 1.4 select index 1.
        int best = 0;
        float bd = Float.MAX_VALUE;
        for (int i = 0; i < working.keyframes.size(); i++) {
            float d = Math.abs(working.keyframes.get(i).time - playhead);
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        kfIdx = best;
        rebuild();
    }

    private static double deg2v(double deg) {
        // Maps -180° to 0, 0° to 0.5 and 180° to 1; `RotSlider` inverts this with v·360 − 180. An
        // angle outside that range, such as 270° giving 1.25, is clamped by the slider to its end.
        return (deg + 180.0) / 360.0;
    }

    // ---- 3D preview picking / dragging ---------------------------------------------------

    /** Preview model scale before zoom. */
    private static final float HUD_S = 45f;

    /** The joint whose projection is nearest the cursor ({@code <13} px), or -1. */
    private int jointAt(double mx, double my) {
        // Uses the same pose, centre, scale and camera as render, so a click picks the joint where
        // it is drawn; the nearest joint within 13 px wins.
        DialoguePose pose = playing ? working.sample(playhead) : curPose();
        int jcx = field_22789 / 2 - 160;
        int joy = Math.max(120, field_22790 / 2 - 60);
        float jsc = HUD_S * viewZoom;
        int best = -1;
        double bd = 13;
        for (int i = 0; i < JOINTS.length; i++) {
            float[] s = puppet.jointScreenPos(JOINTS[i], pose, jcx, joy, jsc, viewYaw, viewPitch);
            double d = Math.hypot(s[0] - mx, s[1] - my);
            if (d < bd) {
                bd = d;
                best = i;
            }
        }
        return best;
    }

    private void drawBox(class_332 g, int x0, int y0, int x1, int y1, int col) {
        // Draws a 1 px outline as four filled strips: top, bottom, left and right.
        g.method_25294(x0, y0, x1, y0 + 1, col);
        g.method_25294(x0, y1 - 1, x1, y1, col);
        g.method_25294(x0, y0, x0 + 1, y1, col);
        g.method_25294(x1 - 1, y0, x1, y1, col);
    }

    // ---- timeline mapping ----------------------------------------------------------------

    private int trackX0() { return 20; }
    /**
     * The timeline spans the width minus 20 px margins on each side, in a band from 62 to 30 px
     * above the bottom.
     */
    private int trackX1() { return field_22789 - 20; }
    private int trackY0() { return field_22790 - 62; }
    private int trackY1() { return field_22790 - 30; }

    private int timeToX(float t) {
        // The `max` guards against a zero duration. For example, a screen 400 wide gives a track
        // from 20 to 380; with a duration of 2, t = 1 maps to 20 + round(0.5 × 360) = 200.
        return trackX0() + Math.round((t / Math.max(0.01f, working.duration)) * (trackX1() - trackX0()));
    }

    private float xToTime(double x) {
        // The inverse of `timeToX`, and not clamped; callers pass the result through `clampTime`.
        return (float) ((x - trackX0()) / (trackX1() - trackX0())) * working.duration;
    }

    // ---- rendering -----------------------------------------------------------------------

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        // Calls the base background directly, because this class's own background override is
        // empty, then covers it with an opaque fill.
        super.method_25420(g, mx, my, delta);
        g.method_25294(0, 0, field_22789, field_22790, 0xFF0A0A10);

        long now = System.currentTimeMillis();
        if (playing) {
            // Advances by elapsed wall-clock seconds. Past the end, a looping clip wraps with
            // modulo (duration 2, playhead 2.3 → 0.3). Otherwise the playhead stops at the end
            // while `playing` stays true.
            playhead += (now - lastMs) / 1000f;
            if (playhead > working.duration) playhead = working.loop ? playhead % working.duration : working.duration;
        }
        lastMs = now;

        // While playing, the interpolated pose is shown; while paused, the selected key's pose is
        // shown, so the sliders edit exactly what is on screen.
        DialoguePose shown = playing ? working.sample(playhead) : curPose();
        int jcx = field_22789 / 2 - 160;
        int joy = Math.max(120, field_22790 / 2 - 60);
        float jsc = HUD_S * viewZoom;
        puppet.renderWithPose(g, jcx, joy, jsc, shown, viewYaw, viewPitch);

        // Joint dots: the selected joint is enlarged and boxed, the hovered one gets an outer box.
        int hov = -1;
        // The same 13 px threshold as `jointAt`, so the hover box marks the joint a click would
        // pick.
        double hbd = 13;
        float[][] sp = new float[JOINTS.length][];
        for (int i = 0; i < JOINTS.length; i++) {
            sp[i] = puppet.jointScreenPos(JOINTS[i], shown, jcx, joy, jsc, viewYaw, viewPitch);
            double d = Math.hypot(sp[i][0] - mx, sp[i][1] - my);
            if (d < hbd) {
                hbd = d;
                hov = i;
            }
        }
        g.method_51448().method_22903();
        // Pushes the depth forward so the markers draw over the 3D model; the push is popped after
        // the hover box.
        g.method_51448().method_46416(0, 0, 300); // on top of the model
        for (int i = 0; i < JOINTS.length; i++) {
            int x = Math.round(sp[i][0]), y = Math.round(sp[i][1]);
            if (i == jointIdx) {
                g.method_25294(x - 2, y - 2, x + 3, y + 3, 0xFFFFCF5C);       // selected joint
                drawBox(g, x - 5, y - 5, x + 6, y + 6, 0xFFFFCF5C);
            } else {
                g.method_25294(x - 2, y - 2, x + 2, y + 2, 0xCCFFFFFF);       // joint marker
            }
        }
        if (hov >= 0) {
            int x = Math.round(sp[hov][0]), y = Math.round(sp[hov][1]);
            drawBox(g, x - 7, y - 7, x + 8, y + 8, 0xFFFFFFFF);        // hovered joint
        }
        g.method_51448().method_22909();

        // right-hand column
        int colCx = field_22789 / 2 + 20 + 105;
        g.method_51433(field_22793,
                "\u00a76\u00a7lAnim Editor" + (speaker.isBlank() ? "" : " \u00a77- \u00a7f" + speaker), 12, 12,
                0xFFFFFFFF, false);

        // clip chip + joint chip, color-coded so you can tell what you're posing
        g.method_25300(field_22793, "\u00a7eClip: \u00a7f\u00a7l" + clip(), colCx, 36, 0xFFFFFFFF);
        g.method_25300(field_22793, "\u00a7bJoint: \u00a7f\u00a7l" + JOINTS[jointIdx], colCx, 74, 0xFFFFFFFF);
        g.method_25300(field_22793,
                "\u00a77Key " + (kfIdx + 1) + "/" + working.keyframes.size() + "  \u00b7  t="
                        + String.format("%.2f", selKf().time) + "s", colCx, 104, 0xFFAAAAAA);

        // timeline track + keyframes + playhead
        g.method_25294(trackX0(), trackY0(), trackX1(), trackY1(), 0xFF161B24);
        g.method_25294(trackX0(), trackY0(), trackX1(), trackY0() + 1, 0xFF2A313C);
        // One tick per whole second, from 0 up to the duration rounded down.
        for (int s = 0; s <= (int) working.duration; s++) {
            int tx = timeToX(s);
            g.method_25294(tx, trackY0(), tx + 1, trackY1(), 0x33FFFFFF);
        }
        for (int i = 0; i < working.keyframes.size(); i++) {
            Keyframe k = working.keyframes.get(i);
            int kx = timeToX(k.time);
            int ky = (trackY0() + trackY1()) / 2;
            boolean sel = i == kfIdx;
            // The selected key is drawn one pixel larger, with its border and fill colours
            // swapped.
            int sz = sel ? 5 : 4;
            g.method_25294(kx - sz, ky - sz, kx + sz, ky + sz, sel ? 0xFFFFFFFF : 0xFFFFCF5C);
            g.method_25294(kx - sz + 1, ky - sz + 1, kx + sz - 1, ky + sz - 1, sel ? 0xFFFFCF5C : 0xFFB8862A);
        }
        // The marker position is clamped so it stays on the track even if the playhead runs past
        // the duration.
        int phx = timeToX(clampTime(playhead));
        g.method_25294(phx, trackY0() - 3, phx + 1, trackY1() + 3, 0xFFFF5C5C);
        g.method_51433(field_22793, "\u00a7f" + String.format("%.2f", playhead) + "s \u00a77/ "
                + String.format("%.1f", working.duration) + "s", trackX0(), trackY0() - 11, 0xFFFFFFFF, false);

        g.method_25300(field_22793,
                "\u00a77L-drag=turn \u00b7 R-drag a joint=pose it \u00b7 scroll=zoom \u00b7 click joint/keyframe to select \u00b7 Esc=close",
                field_22789 / 2, field_22790 - 14, 0xFF8B909C);
        if (!status.isBlank()) g.method_25300(field_22793, status, field_22789 / 2, field_22790 - 26, 0xFFFFFFFF);

        // Widgets are drawn last, so the buttons and sliders sit over the background, model and
        // timeline.
        super.method_25394(g, mx, my, delta);
    }

    // ---- input ---------------------------------------------------------------------------

    @Override
    public boolean method_25402(double mx, double my, int button) {
        // The right button only starts a joint drag; a miss returns false so the view stays as it
        // is.
        if (button == 1) { // right-click / right-drag a joint to pose it
            int j = jointAt(mx, my);
            if (j >= 0) {
                jointIdx = j;
                dragJoint = j;
                jointDragUndo = false;
                rebuild(); // refresh the joint sliders
                return true;
            }
            return false; // empty space: leave the view alone
        }
        if (button == 0) {
            // The left button tests joints first, so a joint drawn over the timeline band wins
            // over it.
            int j = jointAt(mx, my); // selecting a joint takes precedence in the 3D view
            if (j >= 0) {
                jointIdx = j;
                rebuild();
                return true;
            }
        }
        // The band is padded 6 px above and below the track. A key within 8 px horizontally is
        // selected, moves the playhead to its time and starts a drag; otherwise the click scrubs
        // the playhead.
        if (button == 0 && my >= trackY0() - 6 && my <= trackY1() + 6
                && mx >= trackX0() && mx <= trackX1()) {
            int hit = -1;
            double best = 8;
            for (int i = 0; i < working.keyframes.size(); i++) {
                double d = Math.abs(timeToX(working.keyframes.get(i).time) - mx);
                if (d < best) {
                    best = d;
                    hit = i;
                }
            }
            if (hit >= 0) {
                kfIdx = hit;
                playhead = working.keyframes.get(hit).time;
                playing = false;
                draggingKf = hit;
                kfDragUndo = false;
                rebuild();
            } else {
                playhead = clampTime(xToTime(mx));
                playing = false;
            }
            return true;
        }
        return super.method_25402(mx, my, button);
    }

    @Override
    public boolean method_25403(double mx, double my, int button, double dx, double dy) {
        if (button == 1 && dragJoint >= 0) { // drag a joint to rotate it on screen
            if (!jointDragUndo) {
                pushUndo();
                jointDragUndo = true;
            }
            // The screen drag is rotated by the view yaw, so dragging moves the joint the same way
            // from any orbit angle. At a yaw of 0, dy = 10 adds 0.2 rad of pitch and dx = 10
            // subtracts 0.2 rad of roll. At a yaw of 90°, dx drives pitch and dy drives roll.
            float yaw = (float) Math.toRadians(viewYaw); // map the screen drag through the view yaw
            double c = Math.cos(yaw), s = Math.sin(yaw);
            // Writes through the array returned by `j`, the same way `RotSlider` does; the sliders
            // are refreshed only on release.
            float[] rot = curPose().j(JOINTS[dragJoint]);
            float sens = 0.02f;
            double hx = -dx;
            rot[0] += (float) ((dy * c + hx * s) * sens); // pitch  : up/down
            rot[2] += (float) ((hx * c - dy * s) * sens); // roll   : left/right
            return true;
        }
        if (button == 0 && draggingKf >= 0 && draggingKf < working.keyframes.size()) {
            if (!kfDragUndo) {
                pushUndo();
                kfDragUndo = true;
            }
            float nt = clampTime(xToTime(mx));
            // Only the time changes; the key keeps its list index, so `kfIdx` and `draggingKf`
            // stay valid.
            working.keyframes.get(draggingKf).time = nt; // mutate in place; list order is left as is
            playhead = nt;
            return true;
        }
        // Orbiting is limited to the left part of the screen above the timeline. Yaw follows the
        // drag one degree per pixel; pitch is clamped to ±85°.
        if (button == 0 && mx < field_22789 / 2 - 10 && my < field_22790 - 100) { // orbit + tilt the 3D camera
            viewYaw -= (float) dx;
            viewPitch = Math.max(-85f, Math.min(85f, viewPitch + (float) dy));
            return true;
        }
        return super.method_25403(mx, my, button, dx, dy);
    }

    @Override
    public boolean method_25406(double mx, double my, int button) {
        // Ends a timeline drag; no rebuild is needed, since only the time changed.
        if (draggingKf >= 0) {
            draggingKf = -1;
        }
        if (dragJoint >= 0) {
            dragJoint = -1;
            rebuild(); // refresh the joint sliders after a joint drag
        }
        return super.method_25406(mx, my, button);
    }

    @Override
    public boolean method_25401(double mx, double my, double sx, double sy) {
        // Each scroll unit scales the zoom by 10%; from 1.0, sy = 1 gives 1.1 and sy = -1 gives
        // 0.9, clamped to [0.4, 3].
        viewZoom = (float) Math.max(0.4, Math.min(3.0, viewZoom * (1.0 + sy * 0.1)));
        return true;
    }

    @Override
    public boolean method_25421() {
        // Returns true whatever the state.
        return true;
    }

    /**
     * A rotation slider for one joint (degrees in {@code [-180, 180]} mapped onto the slider's
     * {@code [0, 1]}). Pushes an undo snapshot only once per drag, then writes the rotation as
     * the slider moves.
     */
    @Environment(EnvType.CLIENT)
    private class RotSlider extends class_357 {
        /**
         * Which component to write: the index into the joint rotation array, or -1 for body yaw.
         */
        private final int axis; // 0=x 1=y 2=z, -1 = body yaw
        private final String name;
        /**
         * True once the current press or drag has pushed its undo snapshot; a release clears it.
         */
        private boolean snapped;

        RotSlider(int x, int y, int w, String name, int axis, double v) {
            // Clamps the start value into [0, 1], then sets the label right away.
            super(x, y, w, 18, class_2561.method_43473(), Math.max(0, Math.min(1, v)));
            this.name = name;
            this.axis = axis;
            method_25346();
        }

        @Override
        public void method_25348(double mx, double my) {
            // Both a click and a drag call `ensureUndo`, so whichever comes first takes the
            // snapshot before the value changes.
            ensureUndo();
            super.method_25348(mx, my);
        }

        @Override
        public void method_25349(double mx, double my, double dx, double dy) {
            ensureUndo();
            super.method_25349(mx, my, dx, dy);
        }

        @Override
        public void method_25357(double mx, double my) {
            snapped = false;
            super.method_25357(mx, my);
        }

        private void ensureUndo() {
            if (!snapped) {
                pushUndo();
                snapped = true;
            }
        }

        @Override
        protected void method_25346() {
            // Rounds to the nearest whole degree; a slider value of 0.75 reads as 90°.
            int deg = (int) Math.round(field_22753 * 360.0 - 180.0);
            method_25355(class_2561.method_43470("\u00a77" + name + ": \u00a7f" + deg + "\u00b0"));
        }

        @Override
        protected void method_25344() {
            // Writes into the currently selected joint of the selected key. The sliders are
            // rebuilt whenever `jointIdx` changes, so they match the joint they were built for.
            float deg = (float) (field_22753 * 360.0 - 180.0);
            if (axis < 0) {
                curPose().bodyYaw = deg;
            } else {
                curPose().j(JOINTS[jointIdx])[axis] = (float) Math.toRadians(deg);
            }
        }
    }
}
