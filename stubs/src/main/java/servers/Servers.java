// Replaces the mod's four servers on loopback (community backend, relay, voice relay, map server) and is their launcher.
package servers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the replacements in memory on 127.0.0.1. Launcher:
 * {@code servers.Servers [--community-port P] [--relay-port P] [--map-port P] [--map-root DIR] [--admin NAME] [--cycle-start MS]};
 * it prints the three URLs for {@code config/bgplus.json}.
 */
public final class Servers implements AutoCloseable {
    public final Community community;
    public final Relay relay;
    public final MapServer map;

    private Servers(Path mapRoot, int communityPort, int relayPort, int mapPort, String admin) throws IOException {
        community = new Community(communityPort, admin);
        relay = new Relay(relayPort, community);
        map = new MapServer(mapPort, mapRoot);
        map.route("/maptiles/", new MapTileStore(mapRoot));
        map.route("/gif/resolve", new GifResolveHandler(mapRoot));
    }

    /** All on ephemeral ports; the first account to register is admin. */
    public static Servers start(Path mapRoot) { return start(mapRoot, 0, 0, 0, null); }

    /** Port 0 picks a free port; {@code admin} names the account that registers as admin (null: the first). */
    public static Servers start(Path mapRoot, int communityPort, int relayPort, int mapPort, String admin) {
        try { return new Servers(mapRoot, communityPort, relayPort, mapPort, admin); }
        catch (IOException e) { throw new UncheckedIOException(e); }
    }

    public String communityUrl() { return community.url(); }
    /** The voice relay is on the same port at /voice, where the client derives it. */
    public String relayUrl() { return relay.url(); }
    public String mapUrl() { return map.url(); }

    @Override public void close() {
        community.server.stop(0);
        map.server.stop(0);
        try { relay.stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    public static void main(String[] args) {
        Map<String, String> o = new HashMap<>();
        for (int k = 0; k + 1 < args.length; k += 2) o.put(args[k], args[k + 1]);
        Servers s;
        try {
            s = start(Path.of(o.getOrDefault("--map-root", "maproot")), Integer.parseInt(o.getOrDefault("--community-port", "8701")),
                    Integer.parseInt(o.getOrDefault("--relay-port", "8702")), Integer.parseInt(o.getOrDefault("--map-port", "8703")), o.get("--admin"));
        } catch (RuntimeException e) {
            System.err.println("Could not start: " + e.getMessage());
            System.exit(1);
            return;
        }
        s.community.cycleStartMs = Long.parseLong(o.getOrDefault("--cycle-start", "0"));
        System.out.println("Community backend, relay (voice at /voice) and map server are up. In config/bgplus.json:");
        System.out.println("  \"communityEndpointUrl\": \"" + s.communityUrl() + "\",");
        System.out.println("  \"partyRelayUrl\": \"" + s.relayUrl() + "\",");
        System.out.println("  \"mapServerUrl\": \"" + s.mapUrl() + "\"");
    }
}
