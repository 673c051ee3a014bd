// Stand-in for the host game's start (Fabric Loader launching Minecraft): runs the mod's client entrypoint and drives the client from standard input.
package host;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_4184;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/**
 * {@code java host.ClientHost [address] [username]}: loads {@code fabric.mod.json} from the classpath,
 * calls the {@code client} entrypoint's {@code onInitializeClient()}, creates the client, joins the
 * server at {@code address} (JOIN fires) and then reads lines from standard input:
 * {@code /cmd} (typed command), {@code key <translation key>}, {@code click <x> <y> [button]},
 * {@code type <text>}, {@code press <key>}, {@code scroll <x> <y> <amount>}, {@code tick <n>}, or chat.
 * After each line it runs a client tick and one frame and prints what the player would see.
 */
public final class ClientHost {
    private final class_310 mc;
    private final PrintStream out;
    private int chatSeen, overlaySeen, commandsSeen, messagesSeen;
    private Object handlerSeen;
    private String lastHud = "", lastScreen = "";

    public ClientHost(class_310 mc, PrintStream out) {
        this.mc = mc;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        String address = args.length > 0 ? args[0] : "127.0.0.1:25565";
        String username = args.length > 1 ? args[1] : "Player";
        runEntrypoints();
        class_310 mc = new class_310(username);
        ClientHost host = new ClientHost(mc, System.out);
        host.join(address);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) host.run(line.strip());
        }
        System.exit(0);
    }

    /** Creates the {@code client} entrypoint named in fabric.mod.json and initialises it. */
    public static void runEntrypoints() {
        // Fabric Loader runs the main entrypoints before the client ones; only client entrypoints
        // run here.
        FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }

    /** Joins the server, fires JOIN, and shows the first frame. */
    public void join(String address) {
        mc.joinServer(address);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(mc.method_1562(), new PacketSender() {}, mc);
        frame();
    }

    /** Runs one input line, then ticks and a frame. */
    public void run(String line) {
        String[] a = line.split(" ");
        int ticks = 1;
        try {
            if (line.startsWith("/")) command(line.substring(1));
            else if (a[0].equals("key") && a.length > 1) {
                class_304 key = class_304.byTranslationKey(a[1]);
                if (key == null) out.println("[host] no key binding " + a[1]);
                else {
                    key.press();
                    mc.method_1574();
                    key.release();
                    ticks = 0;
                }
            } else if (a[0].equals("click") && a.length > 2 && mc.field_1755 != null) {
                double x = Double.parseDouble(a[1]), y = Double.parseDouble(a[2]);
                int button = a.length > 3 ? Integer.parseInt(a[3]) : 0;
                mc.mouseX = (int) x;
                mc.mouseY = (int) y;
                mc.field_1755.method_25402(x, y, button);
                if (mc.field_1755 != null) mc.field_1755.method_25406(x, y, button);
            } else if (a[0].equals("type")) {
                line.substring(4).strip().codePoints().forEach(c -> mc.field_1774.method_1457(0L, c, 0));
            } else if (a[0].equals("press") && a.length > 1) {
                int code = GLFW.class.getField("GLFW_KEY_" + a[1].toUpperCase()).getInt(null);
                mc.field_1774.method_1466(0L, code, 0, 1, 0);
                mc.field_1774.method_1466(0L, code, 0, 0, 0);
            } else if (a[0].equals("scroll") && a.length > 3 && mc.field_1755 != null) {
                mc.field_1755.method_25401(Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0, Double.parseDouble(a[3]));
            } else if (a[0].equals("tick") && a.length > 1) {
                ticks = Integer.parseInt(a[1]);
            } else {
                mc.method_1562().method_45729(line);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            out.println("[host] " + e);
        }
        for (int i = 0; i < ticks; i++) mc.method_1574();
        frame();
    }

    /** A typed command: the client command dispatcher first; an unknown command goes to the server. */
    private void command(String cmd) {
        try {
            ClientCommandManager.getActiveDispatcher().execute(cmd, new FabricClientCommandSource(mc));
        } catch (CommandSyntaxException e) {
            if (e.getCursor() > 0) {
                mc.field_1705.method_1743().method_1812(class_2561.method_43470(e.getMessage()));
                return;
            }
            mc.method_1562().method_45730(cmd);
        }
    }

    /** The text as shown: without § formatting codes. */
    private static String plain(class_2561 text) {
        return text.getString().replaceAll("§.", "");
    }

    /** One frame: the world (WorldRenderEvents.END), the HUD and the open screen; prints what is new. */
    public void frame() {
        class_4184 camera = mc.field_1773.method_19418();
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70),
                mc.method_22683().method_4486() / (float) mc.method_22683().method_4502(), 0.05f, 1024f);
        WorldRenderEvents.END.invoker().onEnd(new WorldRenderContext() {
            @Override public class_4184 camera() { return camera; }
            @Override public Matrix4f projectionMatrix() { return projection; }
        });
        List<class_338.Line> chat = mc.field_1705.method_1743().messages();
        for (; chatSeen < chat.size(); chatSeen++) out.println("[chat] " + plain(chat.get(chatSeen).content()));
        List<class_2561> overlay = mc.field_1705.overlayLog();
        for (; overlaySeen < overlay.size(); overlaySeen++) out.println("[action bar] " + plain(overlay.get(overlaySeen)));
        if (mc.method_1562() != handlerSeen) {
            handlerSeen = mc.method_1562();
            commandsSeen = messagesSeen = 0;
        }
        if (mc.method_1562() != null) {
            List<String> commands = mc.method_1562().sentCommands(), messages = mc.method_1562().sentChatMessages();
            for (; commandsSeen < commands.size(); commandsSeen++) out.println("[sent] /" + commands.get(commandsSeen));
            for (; messagesSeen < messages.size(); messagesSeen++) out.println("[sent chat] " + messages.get(messagesSeen));
        }
        // The HUD draws the chat too; those lines are printed above, so they are left out here.
        class_332 chatOnly = new class_332(mc);
        mc.field_1705.method_1743().method_1805(chatOnly, mc.field_1705.ticks(), mc.mouseX, mc.mouseY, false);
        class_332 hud = new class_332(mc);
        mc.field_1705.method_1753(hud, mc.method_61966());
        String hudText = hud.drawnTexts().stream().filter(t -> !chatOnly.drawnTexts().contains(t))
                .map(class_332.DrawnText::text).filter(t -> !t.isBlank()).collect(Collectors.joining(" | "));
        if (!hudText.equals(lastHud)) out.println("[hud] " + hudText);
        lastHud = hudText;
        String screenText = "";
        if (mc.field_1755 != null) {
            class_332 ctx = new class_332(mc);
            mc.field_1755.method_25394(ctx, mc.mouseX, mc.mouseY, 1.0f);
            screenText = "[screen " + mc.field_1755.getClass().getSimpleName() + "] " + ctx.drawnTexts().stream()
                    .map(class_332.DrawnText::text).filter(t -> !t.isBlank()).collect(Collectors.joining(" | "));
        }
        if (!screenText.equals(lastScreen)) out.println(screenText.isEmpty() ? "[screen] none" : screenText);
        lastScreen = screenText;
    }
}
