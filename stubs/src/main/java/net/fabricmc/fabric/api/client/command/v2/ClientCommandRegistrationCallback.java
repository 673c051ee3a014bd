// Stand-in for Fabric API's ClientCommandRegistrationCallback: mods add their client commands to the dispatcher here.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess) -> {
        for (ClientCommandRegistrationCallback l : listeners) l.register(dispatcher, registryAccess);
    });

    /**
     * {@code registryAccess} is Minecraft's CommandRegistryAccess in the real API; no command of the
     * mod reads it, so it is a plain Object here and null when fired.
     */
    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, Object registryAccess);
}
