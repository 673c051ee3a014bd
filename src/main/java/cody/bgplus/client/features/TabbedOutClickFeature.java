package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.config.ModConfig;

import com.sun.jna.platform.win32.User32;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1802;
import net.minecraft.class_310;

/**
 * Windows only: a hotkey read with GetAsyncKeyState while the game is in the background uses the
 * held fishing rod (cast/reel), so fishing works without tabbing back in.
 */
@Environment(EnvType.CLIENT)
public final class TabbedOutClickFeature {

    /** Key names offered in the settings, with their Windows virtual-key codes. */
    public static final Map<String, Integer> AVAILABLE_KEYS = new LinkedHashMap<>();
    static {
        // LinkedHashMap keeps this insertion order for the settings list.
        AVAILABLE_KEYS.put("RIGHT_ALT", 0xA5);
        AVAILABLE_KEYS.put("INSERT", 0x2D);
        AVAILABLE_KEYS.put("SCROLL_LOCK", 0x91);
        AVAILABLE_KEYS.put("PAUSE_BREAK", 0x13);
        AVAILABLE_KEYS.put("RIGHT_CTRL", 0xA3);
        AVAILABLE_KEYS.put("NUMPAD_0", 0x60);
        AVAILABLE_KEYS.put("NUMPAD_MULTIPLY", 0x6A);
        AVAILABLE_KEYS.put("NUMPAD_DIVIDE", 0x6F);
    }

    private static final TabbedOutClickFeature INSTANCE = new TabbedOutClickFeature();

    public static TabbedOutClickFeature get() {
        return INSTANCE;
    }

    private Thread poller;

    private TabbedOutClickFeature() {}

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }

    /** Starts the key poller; a second call while it runs does nothing. User32 exists only on Windows. */
    public synchronized void install() {
        // A non-null poller means one is running. Off Windows, nothing is started.
        if (poller != null || !isWindows()) return;
        poller = new Thread(this::poll, "bgplus-tabbed-out-click");
        // As a daemon thread it never keeps the JVM alive on exit.
        poller.setDaemon(true);
        poller.start();
    }

    public synchronized void uninstall() {
        if (poller == null) return;
        // The loop ends at its interrupted check, or when sleep throws.
        poller.interrupt();
        poller = null;
    }

    private void poll() {
        boolean wasDown = false;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // The key is read every time, so a change in the settings applies at once.
                int vk = AVAILABLE_KEYS.getOrDefault(ModConfig.get().tabbedOutClickKey, 0xA5);
                // The high bit of GetAsyncKeyState is set while the key is down.
                boolean down = (User32.INSTANCE.GetAsyncKeyState(vk) & 0x8000) != 0;
                // Fires on the press only; holding the key does not repeat.
                if (down && !wasDown) onPress();
                wasDown = down;
                // About 50 polls a second. A press shorter than 20 ms can be missed.
                Thread.sleep(20);
            }
        } catch (InterruptedException ignored) {
        } catch (Throwable t) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Tabbed-out click stopped: {}", t.toString());
        }
    }

    private static void onPress() {
        class_310 mc = class_310.method_1551();
        // With the game focused the normal right click is used.
        if (mc == null || mc.method_1569()) return;
        // The poll thread hands the use off to the client thread.
        mc.execute(() -> {
            // Only with no screen open. The first hand holding the item is used.
            if (mc.field_1724 == null || mc.field_1761 == null || mc.field_1755 != null) return;
            for (class_1268 hand : class_1268.values()) {
                if (mc.field_1724.method_5998(hand).method_31574(class_1802.field_8378)) {
                    mc.field_1761.method_2919(mc.field_1724, hand);
                    return;
                }
            }
        });
    }
}
