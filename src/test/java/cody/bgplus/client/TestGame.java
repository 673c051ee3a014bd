package cody.bgplus.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.mixin.ActionBarMixin;
import cody.bgplus.client.mixin.ChatInterceptMixin;

import me.shedaniel.autoconfig.AutoConfig;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_338;
import net.minecraft.class_339;
import net.minecraft.class_437;
import net.minecraft.class_7439;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import host.ClientHost;
import servers.Servers;

import net.fabricmc.loader.api.FabricLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Shared set-up and helpers for the tests: the started mod, the registered config, a client joined to a server. */
public final class TestGame {
    private TestGame() {}

    private static ClientHost host;
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();

    /**
     * The mod started as the host starts it (entrypoint from fabric.mod.json, then a client joined to a
     * server with JOIN fired), once per test JVM. The server URLs point at {@code servers}, or at a
     * closed loopback port when it is null. What the host prints is in {@link #printed()}.
     */
    public static synchronized ClientHost started(Servers servers) {
        // Later calls return the first host whatever servers they pass, so the first caller
        // decides the URLs.
        if (host != null) return host;
        try {
            // The config file is deleted before the entrypoints run, so registration reads the
            // defaults.
            freshConfig();
            ClientHost.runEntrypoints();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ModConfig cfg = config();
        // Nothing listens on loopback port 9, so background connections fail instead of reaching a
        // service.
        cfg.communityEndpointUrl = servers == null ? "http://127.0.0.1:9/community" : servers.communityUrl();
        cfg.partyRelayUrl = servers == null ? "ws://127.0.0.1:9/party" : servers.relayUrl();
        cfg.mapServerUrl = servers == null ? "http://127.0.0.1:9" : servers.mapUrl();
        // Autoflush is on, so printed() sees each line as soon as the host writes it.
        host = new ClientHost(new class_310("Tester"), new PrintStream(OUT, true, StandardCharsets.UTF_8));
        // The client joins only after the URLs are set, so join-time work already uses them.
        host.join("127.0.0.1:25565");
        return host;
    }

    /** Each test JVM starts from the default config, not from what an earlier test class saved. */
    private static void freshConfig() {
        try {
            Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("bgplus.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Everything the started host printed so far. */
    public static String printed() {
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /** The mod's config, registered on first use (tests share one JVM), on any server and online. */
    public static synchronized ModConfig config() {
        try {
            // This throws while the config is unregistered; the catch then registers it once, from
            // a fresh file.
            AutoConfig.getConfigHolder(ModConfig.class);
        } catch (RuntimeException notYet) {
            freshConfig();
            ModConfig.register();
        }
        ModConfig cfg = ModConfig.get();
        // These two fields are reset on every call, so any test that calls config() undoes a
        // server filter or offline mode set earlier.
        cfg.serverFilter = "";
        cfg.offlineMode = false;
        return cfg;
    }

    /** The client, with a player in a world on a server; made on first use. */
    public static synchronized class_310 client() {
        config();
        class_310 mc = class_310.method_1551();
        // The current client is reused only when it exists, has a player and method_18854 holds;
        // otherwise a fresh client joins.
        if (mc == null || mc.field_1724 == null || !mc.method_18854()) {
            mc = new class_310("Tester");
            mc.joinServer("127.0.0.1:25565");
        }
        return mc;
    }

    /** Runs n client ticks. */
    public static void tick(class_310 mc, int n) {
        for (int i = 0; i < n; i++) mc.method_1574();
    }

    /** Plain text of every chat line so far. */
    public static List<String> chat(class_310 mc) {
        return mc.field_1705.method_1743().messages().stream()
                .map(class_338.Line::content).map(class_2561::getString).collect(Collectors.toList());
    }

    /** One line to the started host; returns what it printed. */
    public static String run(String line) {
        // The returned text starts at this offset, so the output of earlier lines is left out.
        int from = printed().length();
        started(null).run(line);
        return printed().substring(from);
    }

    /** Runs {@code line}, then ticks until the host has printed {@code text}; returns what it printed since. */
    public static String run(String line, String text) {
        int from = printed().length();
        started(null).run(line);
        // until keeps ticking, so replies that arrive asynchronously on later ticks are still
        // awaited.
        until(() -> printed().substring(from).contains(text));
        return printed().substring(from);
    }

    /** Ticks the started host 20 ms apart until {@code cond} holds; fails after 10 s with what was printed. */
    public static void until(BooleanSupplier cond) {
        // Each round runs "tick 1" through run, which also starts the host if needed.
        for (long end = System.currentTimeMillis() + 10_000; !cond.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out\n" + printed());
            run("tick 1");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /** Settings opened with its key, each row clicked, then Save clicked; returns what Save printed. */
    public static String flipSetting(String... rows) {
        run("key key.bgplus.open_settings");
        ClothConfigScreen s = (ClothConfigScreen) class_310.method_1551().field_1755;
        // showEntry's result is used as the y of the click; x is fixed at 300.
        for (String row : rows) run("click 300 " + s.showEntry(s.findEntry(row)));
        // The Save button sits 80 right of centre and 16 above the bottom; on an 854x480 screen
        // that is (507, 464).
        return run("click " + (s.field_22789 / 2 + 80) + " " + (s.field_22790 - 16));
    }

    /** A system chat line from the server: ChatInterceptMixin's handler, then the game's handling unless cancelled, one tick; true when cancelled. */
    public static boolean serverLine(String text) {
        class_7439 packet = new class_7439(class_2561.method_43470(text), false);
        // A cancelling handler keeps the line from the game, as the cancelled injection would.
        boolean cancelled = handler(ChatInterceptMixin.class, "onHandleSystemChat", packet);
        if (!cancelled) class_310.method_1551().method_1562().method_43596(packet);
        run("tick 1");
        return cancelled;
    }

    /** An action-bar line as the game shows it: ActionBarMixin's handler, then the HUD's overlay. */
    public static void overlay(String text) {
        class_2561 msg = class_2561.method_43470(text);
        // The HUD gets the line whether or not the handler cancelled.
        handler(ActionBarMixin.class, "bgplus$onOverlayMessage", msg, false);
        class_310.method_1551().field_1705.method_1758(msg, false);
    }

    /** A mixin's @Inject handler run on a new instance, as at its injection point; true when it cancelled. */
    public static boolean handler(Class<?> mixin, String name, Object... args) {
        // One extra trailing slot holds the CallbackInfo that @Inject handlers take as their last
        // parameter.
        Object[] full = Arrays.copyOf(args, args.length + 1);
        for (Method m : mixin.getDeclaredMethods()) {
            // The method is matched by name and by argument count plus the CallbackInfo; the first
            // match is used.
            if (!m.getName().equals(name) || m.getParameterCount() != full.length) continue;
            Inject at = m.getAnnotation(Inject.class);
            // The cancellable flag comes from the annotation, so cancel() behaves as the handler
            // declares.
            CallbackInfo ci = new CallbackInfo(at.method()[0], at.cancellable());
            full[args.length] = ci;
            m.setAccessible(true);
            try {
                // A new mixin instance is made on every call, so no instance state carries from
                // one call to the next.
                m.invoke(mixin.getDeclaredConstructor().newInstance(), full);
            } catch (InvocationTargetException e) {
                // Unwrapping lets assertion errors and runtime exceptions from the handler reach
                // the test unchanged.
                if (e.getCause() instanceof RuntimeException r) throw r;
                if (e.getCause() instanceof Error r) throw r;
                throw new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            return ci.isCancelled();
        }
        throw new IllegalArgumentException(mixin.getSimpleName() + " has no " + name);
    }

    /** Registers {@code name} on the community server; its token, or null while pending. */
    public static String register(String url, String name) throws Exception {
        CompletableFuture<String> token = new CompletableFuture<>();
        CommunityClient.register(url, name, r -> token.complete(r.token()));
        // Throws TimeoutException when no reply comes within 10 s; a null token means the account
        // awaits approval.
        return token.get(10, TimeUnit.SECONDS);
    }

    /** An approved account's token: the first account registered is admin and approves the later ones. */
    public static String account(Servers s, String adminToken, String name) throws Exception {
        String token = register(s.communityUrl(), name);
        // A non-null token means the account needs no approval, as for the first one.
        if (token != null) return token;
        CompletableFuture<Boolean> approved = new CompletableFuture<>();
        CommunityClient.adminApprove(s.communityUrl(), adminToken, "", name, approved::complete);
        approved.get(10, TimeUnit.SECONDS);
        // Registering again after approval returns the token.
        return register(s.communityUrl(), name);
    }

    /** A test body run with the servers {@link #signedIn} started. */
    public interface WithServers {
        void run(Servers s) throws Exception;
    }

    /** Loopback servers with the config signed in to their community server as "Tester" (the first account: admin); signed out and screen closed after. */
    public static void signedIn(WithServers body) throws Exception {
        ModConfig cfg = ModConfig.get();
        // The servers keep their data under target and are closed when the body ends.
        try (Servers s = Servers.start(Path.of("target"))) {
            cfg.communityEndpointUrl = s.communityUrl();
            cfg.communityUsername = "Tester";
            cfg.communityToken = register(s.communityUrl(), "Tester");
            body.run(s);
        } finally {
            // Runs even when the body fails, so later tests start signed out. The URL and username
            // stay as set.
            cfg.communityToken = "";
            class_310.method_1551().method_1507(null);
        }
    }

    /** A stack of {@code kind} with this name and lore lines. */
    public static class_1799 item(class_1792 kind, String name, String... lore) {
        class_1799 s = new class_1799(kind);
        s.method_57379(class_9334.field_49631, class_2561.method_43470(name));
        // The cast widens each line, so the list has the element type the lore component takes.
        s.method_57379(class_9334.field_49632, new class_9290(Arrays.stream(lore).map(l -> (class_2561) class_2561.method_43470(l)).toList()));
        return s;
    }

    /** The widget of {@code screen} labelled {@code label}, colour codes aside. */
    private static class_339 widget(class_437 screen, String label) {
        return screen.method_25396().stream()
                .filter(c -> c instanceof class_339 b && b.method_25369().getString().replaceAll("§.", "").equals(label))
                .map(c -> (class_339) c).findFirst().orElseThrow(() -> new AssertionError("no " + label));
    }

    /** Clicks the open screen's widget labelled {@code label} (colour codes aside), through the host. */
    public static void press(String label) {
        class_339 w = widget(class_310.method_1551().field_1755, label);
        // Clicks at the horizontal centre, one pixel below the top; a widget at x 100, width 200
        // is clicked at x 200.
        run("click " + (w.method_46426() + w.method_25368() / 2) + " " + (w.method_46427() + 1));
    }

    /** Clicks {@code screen}'s widget labelled {@code label} directly; the screen must take the click. */
    public static void click(class_437 screen, String label) {
        class_339 w = widget(screen, label);
        // Button 0 is the left button; the assert requires that the screen handled the click.
        assertTrue(screen.method_25402(w.method_46426() + 1, w.method_46427() + 1, 0));
    }

    /** The open screen's texts as drawn now, the mouse at 0,0. */
    public static List<class_332.DrawnText> drawn() {
        class_332 g = new class_332(class_310.method_1551());
        class_310.method_1551().field_1755.method_25394(g, 0, 0, 0f);
        return g.drawnTexts();
    }

    /** Ticks until the open screen's drawn text passes the test (10 s at most); returns that text. */
    public static String awaitShown(class_310 mc, Predicate<String> test) throws InterruptedException {
        String text = "";
        // Each round ticks, redraws and tests, then sleeps 20 ms. On timeout the error carries the
        // last drawn text.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            mc.method_1574();
            text = drawn().stream().map(class_332.DrawnText::text).collect(Collectors.joining("\n"));
            if (test.test(text)) return text;
        }
        throw new AssertionError(text);
    }
}
