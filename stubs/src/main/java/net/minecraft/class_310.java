// Stand-in for Minecraft's net.minecraft.client.MinecraftClient (class_310): the client singleton with player, world, screen, options, HUD and sound, as plain state; no rendering.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 implements class_1255<Runnable> {
    private static class_310 field_1700;

    private final Thread field_1696;
    private final Queue<Runnable> field_17404 = new ConcurrentLinkedQueue<>();
    public final class_315 field_1690 = new class_315();
    private final class_1041 field_1704 = new class_1041();
    public final class_327 field_1772 = new class_327();
    public final class_309 field_1774;
    public final class_329 field_1705;
    public final class_757 field_1773 = new class_757();
    private final class_320 field_1726;
    private final class_1144 field_1727;
    private final class_374 field_1702;
    private final class_1060 field_1764 = new class_1060();
    private final class_1071 field_1707 = new class_1071();
    private final class_4599 field_20909 = new class_4599();
    /**
     * The tick delta is always 1 here; the game's counter gives the partial tick between 0 and 1.
     */
    private final class_9779 field_52750 = ignoreFreeze -> 1.0f;

    public class_638 field_1687;
    public class_746 field_1724;
    public class_437 field_1755;
    public class_636 field_1761;
    /** What the crosshair points at (null: nothing); the host may set it. */
    public class_239 field_1765;
    /** The singleplayer server (null: playing on a remote server); the host may set it. */
    public class_1132 field_1766;
    private class_642 currentServerEntry;
    /** Host side: the mouse position in scaled pixels, used when the HUD renders the open chat. */
    public int mouseX;
    public int mouseY;
    /** Host side: whether the game window has focus. */
    public boolean windowFocused = true;

    /**
     * Host side: creates the client (and makes it the instance), logged in as {@code username} with
     * its offline-mode id. The sound engine opens its OpenAL context here.
     */
    public class_310(String username) {
        field_1700 = this;
        this.field_1696 = Thread.currentThread();
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        this.field_1726 = new class_320(username, id);
        this.field_1774 = new class_309(this);
        this.field_1705 = new class_329(this);
        this.field_1727 = new class_1144(field_1690);
        this.field_1702 = new class_374(this);
        field_1704.method_15997(field_1704.method_4476(field_1690.field_1868.method_41753(), false));
    }

    /**
     * Host side: joins the server at {@code address}: a connection (network handler), the overworld
     * as client world, the local player (profile from the session) in it at 0,64,0, and the
     * interaction manager. No screen is open afterwards.
     */
    public void joinServer(String address) {
        class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("overworld"));
        class_638 world = new class_638(key);
        class_5455.class_6890 registries = world.method_30349() instanceof class_5455.class_6890 r
                ? r : new class_5455.class_6891(List.of());
        class_634 handler = new class_634(this, registries);
        class_746 player = new class_746(this, world, handler,
                new GameProfile(field_1726.method_44717(), field_1726.method_1676()));
        player.method_5814(0.0, 64.0, 0.0);
        world.method_53875(player);
        this.currentServerEntry = new class_642("Minecraft Server", address);
        this.field_1687 = world;
        this.field_1724 = player;
        this.field_1761 = new class_636(this, handler);
        method_1507(null);
    }

    public static class_310 method_1551() { return field_1700; }

    /** isOnThread: the thread that created the client is the client thread. */
    @Override
    public boolean method_18854() { return Thread.currentThread() == field_1696; }

    /** execute: queued for the client thread; the queue is drained at the start of each tick. */
    @Override
    public void execute(Runnable task) {
        field_17404.add(task);
    }

    /**
     * tick: queued tasks run, the HUD and the world tick, the camera follows the player, then Fabric's
     * END_CLIENT_TICK listeners run.
     */
    public void method_1574() {
        for (int n = field_17404.size(); n > 0; n--) {
            Runnable task = field_17404.poll();
            if (task == null) break;
            task.run();
        }
        field_1705.method_1748();
        if (field_1687 != null) field_1687.method_8441(() -> true);
        if (field_1724 != null) field_1773.method_19418().method_19321(field_1687, field_1724, false, false, 1.0f);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    /** setScreen: the old screen is removed, the new one initialised at the scaled window size; Fabric's AFTER_INIT follows. */
    public void method_1507(class_437 screen) {
        // A null screen stays null in this stub; the game opens the title screen when there is no
        // world, or the death screen when the player is dead.
        if (field_1755 != null) field_1755.method_25432();
        field_1755 = screen;
        if (screen != null) {
            int w = field_1704.method_4486();
            int h = field_1704.method_4502();
            screen.method_25423(this, w, h);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, screen, w, h);
        }
    }

    /** onResolutionChanged: the GUI scale is worked out again from the option, and the open screen is resized. */
    public void method_15993() {
        field_1704.method_15997(field_1704.method_4476(field_1690.field_1868.method_41753(), false));
        if (field_1755 != null) {
            int w = field_1704.method_4486();
            int h = field_1704.method_4502();
            field_1755.method_25410(this, w, h);
            ScreenEvents.AFTER_INIT.invoker().afterInit(this, field_1755, w, h);
        }
    }

    public boolean method_1569() { return windowFocused; }

    public class_1041 method_22683() { return field_1704; }

    public class_634 method_1562() { return field_1724 == null ? null : field_1724.field_3944; }

    public class_642 method_1558() { return currentServerEntry; }

    public class_1132 method_1576() { return field_1766; }

    public boolean method_1496() { return field_1766 != null; }

    public class_320 method_1548() { return field_1726; }

    public class_1144 method_1483() { return field_1727; }

    public class_374 method_1566() { return field_1702; }

    public class_1060 method_1531() { return field_1764; }

    public class_1071 method_1582() { return field_1707; }

    public class_4599 method_22940() { return field_20909; }

    public class_9779 method_61966() { return field_52750; }

    /** getResourceManager: the game's and the mods' assets, here read from the classpath. */
    public class_3300 method_1478() {
        return id -> {
            String path = "assets/" + id.method_12836() + "/" + id.method_12832();
            return java.util.Optional.ofNullable(class_310.class.getClassLoader().getResource(path))
                    .map(url -> (class_3298) url::openStream);
        };
    }
}
