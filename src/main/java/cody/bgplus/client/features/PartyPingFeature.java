package cody.bgplus.client.features;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.PartyRelayClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.hud.BgplusHud;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1109;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3417;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_7833;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Party pings shared through the party relay. Looking at a block and
 * triggering a ping broadcasts it to the party; other members see a marker
 * at that block with "Username • distance" above it and the block's name
 * below. Triggering again while your ping is active clears it.
 */
@Environment(EnvType.CLIENT)
public class PartyPingFeature {

    @Environment(EnvType.CLIENT)
    private static final class ActivePing {
        final String username, dim, block;
        final int x, y, z;
        long receivedMs;
        boolean onScreen;
        float sx, sy;
        ActivePing(String username, int x, int y, int z, String dim, String block, long receivedMs) {
            this.username = username; this.x = x; this.y = y; this.z = z;
            this.dim = dim; this.block = block; this.receivedMs = receivedMs;
        }
    }

    /**
     * Keyed by lower-cased username, so one marker per player whatever case the relay uses.
     */
    private static final Map<String, ActivePing> pings = new ConcurrentHashMap<>();

    // Is this client currently the owner of a ping?
    private static boolean myPingActive = false;

    public void register() {
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> {
            pings.clear();
            myPingActive = false;
        });

        // Sync remote pings from the relay's ping store and fade old ones out.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null) return;
            if (!ServerGuard.isAllowed()) return;
            ModConfig config = ModConfig.get();
            if (!config.partyPingEnabled) {
                if (!pings.isEmpty()) pings.clear();
                return;
            }
            long now = System.currentTimeMillis();
            syncFromRelay(client, config, now);
            // Remove stale pings
            long ttl = Math.max(5, config.partyPingDurationSeconds) * 1000L;
            // Pings still in the relay store are re-stamped with the current time on every sync,
            // so this age check only drops markers for pings the relay no longer holds.
            pings.values().removeIf(p -> now - p.receivedMs > ttl);
        });

        // Project each active ping into screen space.
        WorldRenderEvents.END.register(ctx -> {
            class_310 mc = class_310.method_1551();
            // Skipped while the HUD is hidden; onScreen flags then keep their last values, but the
            // HUD pass is hidden too.
            if (mc.field_1687 == null || pings.isEmpty() || mc.field_1690.field_1842) return;
            String curDim = mc.field_1687.method_27983().method_29177().method_12832();
            class_4184 cam = ctx.camera();
            class_243 camPos = cam.method_19326();
            // Builds the view rotation from camera pitch and yaw plus 180 degrees; translation is
            // applied by using positions relative to the camera.
            Matrix4f view = new Matrix4f()
                    .rotate(class_7833.field_40714.rotationDegrees(cam.method_19329()))
                    .rotate(class_7833.field_40716.rotationDegrees(cam.method_19330() + 180f));
            Matrix4f mvp = new Matrix4f(ctx.projectionMatrix()).mul(view);
            int w = mc.method_22683().method_4489();
            int h = mc.method_22683().method_4506();
            for (ActivePing p : pings.values()) {
                p.onScreen = false;
                // A ping with an empty dimension shows in every dimension.
                if (!p.dim.isEmpty() && !p.dim.equals(curDim)) continue;
                Vector4f v = new Vector4f(
                        (float) (p.x + 0.5 - camPos.field_1352),
                        (float) (p.y + 0.5 - camPos.field_1351),
                        (float) (p.z + 0.5 - camPos.field_1350), 1f);
                mvp.transform(v);
                // Points at or behind the camera plane have w <= 0 and would project mirrored, so
                // they stay hidden.
                if (v.w <= 0f) continue;
                float ndcX = v.x / v.w, ndcY = v.y / v.w;
                p.sx = (ndcX * 0.5f + 0.5f) * w;
                // Y is flipped because NDC grows upward while screen pixels grow downward.
                p.sy = (1f - (ndcY * 0.5f + 0.5f)) * h;
                p.onScreen = true;
            }
        });

        BgplusHud.register((g, delta) -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 == null || mc.field_1687 == null) return;
            if (!ServerGuard.isAllowed()) return;
            if (mc.field_1755 != null) return;
            if (!ModConfig.get().partyPingEnabled) return;
            if (pings.isEmpty()) return;
            renderMarkers(g, mc);
        });
    }

    // ---- Sync -------------------------------------------------------------------

    // Pulls the relay's ping store into the local marker map, and plays the
    // alert sound whenever a ping appears (or moves) from someone else.
    private static void syncFromRelay(class_310 client, ModConfig config, long now) {
        Map<String, PartyRelayClient.PingMsg> relay = PartyRelayClient.pings();
        String self = client.field_1724 != null ? client.field_1724.method_7334().getName() : "";
        // Drop markers the relay no longer knows about (a toggled-off ping).
        pings.keySet().removeIf(k -> !relay.containsKey(k));
        for (PartyRelayClient.PingMsg pm : relay.values()) {
            String key = pm.username.toLowerCase();
            ActivePing existing = pings.get(key);
            // A sound is due only for a new sender or a moved position; repeats of the same ping
            // each tick stay silent.
            boolean isNew = existing == null || existing.x != pm.x
                    || existing.y != pm.y || existing.z != pm.z;
            pings.put(key, new ActivePing(pm.username, pm.x, pm.y, pm.z, pm.dim, pm.block, now));
            if (isNew && !pm.username.equalsIgnoreCase(self)) {
                playPingSound(client, config);
            }
        }
    }

    // ---- Rendering --------------------------------------------------------------

    private static void renderMarkers(class_332 g, class_310 mc) {
        final double guiScale = mc.method_22683().method_4495();
        final class_243 eye = mc.field_1724.method_33571();
        final var tr = mc.field_1772;
        final int lineH = tr.field_2000;   // font height

        for (ActivePing p : pings.values()) {
            if (!p.onScreen) continue;

            // Convert back to GUI-scaled screen coords for DrawContext.
            int gx = (int) (p.sx / guiScale);
            int gy = (int) (p.sy / guiScale);

            // Distance from the eye to the block centre, rounded down to whole metres.
            int dist = (int) Math.sqrt(eye.method_1028(p.x + 0.5, p.y + 0.5, p.z + 0.5));
            String l1 = p.username + " • " + dist + "m";
            boolean hasBlock = p.block != null && !p.block.isEmpty();

            // Outlined square marker at the block's projected position
            g.method_25294(gx - 2, gy - 2, gx + 2, gy + 2, 0xFFFFFFFF);
            g.method_25294(gx - 1, gy - 1, gx + 1, gy + 1, 0xFF55AAFF);

            // Stack the labels above the marker:
            // username • distance on the top line, block name below it (grey)
            int y1 = gy - 4 - lineH - (hasBlock ? lineH : 0);
            drawCenteredLabel(g, mc, l1, gx, y1, 0xFF55AAFF);
            if (hasBlock) drawCenteredLabel(g, mc, p.block, gx, y1 + lineH, 0xFFAAAAAA);
        }
    }

    // Centered text over a small translucent backing plate so it reads
    // against busy terrain.
    private static void drawCenteredLabel(class_332 g, class_310 mc, String text, int cx, int y, int color) {
        int half = mc.field_1772.method_1727(text) / 2;
        g.method_25294(cx - half - 2, y - 1, cx + half + 2, y + mc.field_1772.field_2000, 0x88000000);
        g.method_51433(mc.field_1772, text, cx - half, y, color, true);
    }

    // ---- Ping trigger -----------------------------------------------------------

    public static void tryPing(class_310 client) {
        ModConfig c = ModConfig.get();
        if (!c.partyPingEnabled || !ServerGuard.isAllowed() || client.field_1724 == null) return;

        // Need to be in a party with the relay connected to broadcast a ping.
        if (PartyFeature.partyChannelKey() == null) {
            msg(client, "§e[Blockgame+] You're not in a party.");
            return;
        }
        if (!PartyRelayClient.isConnected()) {
            msg(client, "§e[Blockgame+] Party relay offline - pings unavailable.");
            return;
        }

        // Toggle: pinging again clears yours, if one is already active.
        if (myPingActive) {
            myPingActive = false;
            PartyRelayClient.sendPing(0, 0, 0, "", "", false);
            msg(client, "§e[Blockgame+] Ping cleared.");
            return;
        }

        // Ray cast up to 200 blocks from the player's view, not hitting fluids.
        class_239 hit = client.field_1724.method_5745(200, 1f, false);
        if (hit.method_17783() != class_239.class_240.field_1332) {
            msg(client, "§e[Blockgame+] Look at a block to ping.");
            return;
        }

        // Use the hit block's own position, since the hit point lies on the face and may floor
        // into the neighbouring block.
        class_2338 hitPos = ((class_3965) hit).method_17777();
        int x = hitPos.method_10263();
        int y = hitPos.method_10264();
        int z = hitPos.method_10260();
        String dim   = client.field_1687.method_27983().method_29177().method_12832();
        String block = "";
        // The block name is optional; any failure leaves it empty and the ping still goes out.
        try { block = client.field_1687.method_8320(hitPos).method_26204().method_9518().getString(); } catch (Exception ignored) {}

        // Set before sending, so the next trigger clears the ping even if the relay drops it.
        myPingActive = true;
        PartyRelayClient.sendPing(x, y, z, dim, block, true);
        playPingSound(client, c);
        msg(client, "§a[Blockgame+] Pinged " + (block.isEmpty() ? "" : block + " at ") + x + " " + y + " " + z + ".");
    }

    private static void playPingSound(class_310 client, ModConfig c) {
        if (!c.partyPingSound) return;
        if (c.partyPingSoundSource == ModConfig.SoundSource.CUSTOM) {
            Path folder = CustomSoundPlayer.soundDir("party-sounds");
            CustomSoundPlayer.play(folder, c.partyPingSoundFile, 1f);
        } else {
            client.method_1483().method_4873(
                    class_1109.method_4758(class_3417.field_14627, 1.0f));
        }
    }

    private static void msg(class_310 client, String text) {
        if (client.field_1724 != null) client.field_1724.method_7353(class_2561.method_43470(text), true);
    }
}
