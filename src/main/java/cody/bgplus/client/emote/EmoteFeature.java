package cody.bgplus.client.emote;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.EmoteRelayClient;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_746;

/** Facade the wheel and commands call to play / stop your own emotes (broadcast over
 *  {@link EmoteRelayClient} when enabled) and to manage the favorites wheel. Playback goes through
 *  {@link EmotePlayerManager}. */
@Environment(EnvType.CLIENT)
public final class EmoteFeature {
    private EmoteFeature() {}

    /** Your own currently-playing emote id (null = not emoting). Drives move/damage auto-cancel. */
    private static String selfEmoteId = null;
    /**
     * lastY is recorded but only X and Z are used by the move check.
     */
    private static double lastX, lastY, lastZ;

    /** True while one of YOUR own emotes is playing. */
    public static boolean isSelfEmoting() { return selfEmoteId != null; }
    public static String selfEmoteId() { return selfEmoteId; }

    /** First-time wheel seeding: the first time this runs, every emote in the library is equipped on the
     *  wheel. Emotes added after that are not equipped automatically. */
    public static void ensureWheelInitialized() {
        ModConfig c = ModConfig.get();
        if (c.emoteWheel == null) c.emoteWheel = new ArrayList<>();
        // The list is created before this check, so callers can rely on emoteWheel being non-null
        // even once seeding has run.
        if (c.emoteWheelInitialized) return;
        for (Emote e : EmoteLibrary.all()) {
            if (!c.emoteWheel.contains(e.id)) c.emoteWheel.add(e.id);
        }
        c.emoteWheelInitialized = true;
        saveConfig();
    }

    /** The emotes currently equipped on the wheel, in slot order (resolved against the library; ids whose
     *  emote was deleted are skipped). */
    public static List<Emote> wheelEmotes() {
        ensureWheelInitialized();
        List<Emote> out = new ArrayList<>();
        for (String id : ModConfig.get().emoteWheel) {
            Emote e = EmoteLibrary.get(id);
            if (e != null) out.add(e);
        }
        return out;
    }

    /** Emotes NOT yet on the wheel. */
    public static List<Emote> unequippedEmotes() {
        ensureWheelInitialized();
        Set<String> eq = new HashSet<>(ModConfig.get().emoteWheel);
        List<Emote> out = new ArrayList<>();
        for (Emote e : EmoteLibrary.all()) if (!eq.contains(e.id)) out.add(e);
        return out;
    }

    /**
     * Unlike equip, this does not seed the wheel first.
     */
    public static boolean isEquipped(String id) { return ModConfig.get().emoteWheel.contains(id); }

    /** Add an emote to the wheel (no-op if already equipped or null). */
    public static void equip(String id) {
        ModConfig c = ModConfig.get();
        ensureWheelInitialized();
        // Ids are not checked against the library; unknown ids are stored and then skipped by
        // wheelEmotes.
        if (id != null && !c.emoteWheel.contains(id)) { c.emoteWheel.add(id); saveConfig(); }
    }

    /** Remove an emote from the wheel (does NOT delete it from the library). */
    public static void unequip(String id) {
        if (ModConfig.get().emoteWheel.remove(id)) saveConfig();
    }

    private static void saveConfig() {
        // Save failures are swallowed; the in-memory change stays until restart.
        try { AutoConfig.getConfigHolder(ModConfig.class).save(); }
        catch (Throwable ignored) {}
    }

    /** Play the wheel emote in slot {@code i} (0..N-1). No-op if that slot is out of range. */
    public static void playSlot(int i) {
        List<Emote> w = wheelEmotes();
        if (i >= 0 && i < w.size()) playSelf(w.get(i));
    }

    /** Play by name (command path). Returns false if no emote has that id. */
    public static boolean playSelf(String id) {
        Emote e = EmoteLibrary.get(id);
        if (e == null) return false;
        playSelf(e);
        return true;
    }

    /** Play an emote on the local player and broadcast it when broadcasting is enabled. */
    public static void playSelf(Emote e) {
        class_310 mc = class_310.method_1551();
        // Returns silently when not in a world or when emotes are turned off in the config.
        if (mc.field_1724 == null || e == null || !ModConfig.get().emotesEnabled) return;
        EmotePlayerManager.play(mc.field_1724.method_5667(), e);
        selfEmoteId = e.id;
        // The position is snapshotted at start so the move check measures from where the emote
        // began.
        snapshotPos(mc.field_1724);
        if (ModConfig.get().emoteBroadcast) {
            EmoteRelayClient.broadcast(mc.field_1724.method_5667(), e);
        }
    }

    /** Stop your emote (and tell nearby clients to stop it too). */
    public static void stopSelf() {
        class_310 mc = class_310.method_1551();
        if (selfEmoteId == null) return;
        if (mc.field_1724 != null) EmotePlayerManager.stop(mc.field_1724.method_5667());
        if (mc.field_1724 != null && ModConfig.get().emoteBroadcast) {
            EmoteRelayClient.broadcastStop(mc.field_1724.method_5667());
        }
        // Cleared even with no player present, so a stop while disconnected still resets local
        // state.
        selfEmoteId = null;
    }

    /** Forget the local emote state without stopping playback. */
    public static void clearSelf() { selfEmoteId = null; }

    /** Per-tick self auto-cancel: clear your emote when it ends, and stop it when a screen opens or on
     *  move/damage per its options. Keeps {@link #selfEmoteId} in sync with the manager. */
    public static void tick(class_310 mc) {
        // A server that is not allowed or a disabled setting drops the local id without stopping
        // playback or broadcasting.
        if (!ServerGuard.isAllowed() || !ModConfig.get().emotesEnabled) { selfEmoteId = null; return; }
        class_746 p = mc.field_1724;
        if (p == null) { selfEmoteId = null; return; }
        if (selfEmoteId == null) return; // nothing of ours playing

        // Ended → clear.
        if (!EmotePlayerManager.isEmoting(p.method_5667())) { selfEmoteId = null; return; }
        Emote e = EmotePlayerManager.current(p.method_5667());
        if (e == null) { selfEmoteId = null; return; }
        EmoteOptions o = e.options();

        if (mc.field_1755 != null) { stopSelf(); return; }                                // inventory etc.
        if (o.cancelOnDamage && p.field_6235 > 0) { stopSelf(); return; }
        if (o.cancelOnMove) {
            double dx = p.method_23317() - lastX, dz = p.method_23321() - lastZ;
            // 0.0025 is 0.05 squared: more than 0.05 blocks of horizontal movement since the last
            // tick cancels; vertical movement is ignored.
            if (dx * dx + dz * dz > 0.0025) { stopSelf(); return; }
        }
        // The snapshot is taken after the checks, so each tick compares against the previous tick,
        // not the start.
        snapshotPos(p); // last step each tick (after checks)
    }

    private static void snapshotPos(class_746 p) { lastX = p.method_23317(); lastY = p.method_23318(); lastZ = p.method_23321(); }

    public static void notEmote(String id) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 != null) mc.field_1724.method_7353(
                class_2561.method_43470("§e[Blockgame+] No emote named §f" + id + "§e. Try /bgplus emote list."), false);
    }
}
