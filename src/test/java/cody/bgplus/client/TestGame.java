package cody.bgplus.client;

import cody.bgplus.client.config.ModConfig;

import me.shedaniel.autoconfig.AutoConfig;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_338;

import host.ClientHost;
import servers.Servers;

import net.fabricmc.loader.api.FabricLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

/** Shared set-up for the core-client tests: the registered config and a client joined to a server. */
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
        if (host != null) return host;
        try {
            freshConfig();
            ClientHost.runEntrypoints();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ModConfig cfg = config();
        cfg.communityEndpointUrl = servers == null ? "http://127.0.0.1:9/community" : servers.communityUrl();
        cfg.partyRelayUrl = servers == null ? "ws://127.0.0.1:9/party" : servers.relayUrl();
        cfg.mapServerUrl = servers == null ? "http://127.0.0.1:9" : servers.mapUrl();
        host = new ClientHost(new class_310("Tester"), new PrintStream(OUT, true, StandardCharsets.UTF_8));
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
            AutoConfig.getConfigHolder(ModConfig.class);
        } catch (RuntimeException notYet) {
            freshConfig();
            ModConfig.register();
        }
        ModConfig cfg = ModConfig.get();
        cfg.serverFilter = "";
        cfg.offlineMode = false;
        return cfg;
    }

    /** The client, with a player in a world on a server; made on first use. */
    public static synchronized class_310 client() {
        config();
        class_310 mc = class_310.method_1551();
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
}
