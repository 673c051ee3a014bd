package cody.bgplus.client.help;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.config.ModConfig;

import me.shedaniel.autoconfig.AutoConfig;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_2558;
import net.minecraft.class_2561;

/** On the first join ever, one chat line offering the setup tour; never shown again. */
@Environment(EnvType.CLIENT)
public final class FirstRunPrompt {
    private FirstRunPrompt() {}

    public static void register() {
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            ModConfig cfg = ModConfig.get();
            // A join where the guard refuses doesn't use up the prompt. It waits for a join where
            // it can be shown.
            if (cfg.setupPromptShown || !ServerGuard.isAllowed() || client.field_1724 == null) return;
            // Saved before showing, so a crash cannot bring the prompt back.
            cfg.setupPromptShown = true;
            AutoConfig.getConfigHolder(ModConfig.class).save();
            // Clicking the yellow part runs the guide's setup command.
            client.field_1724.method_7353(class_2561.method_43470("§b[Blockgame+] §fNew here? ")
                    .method_10852(class_2561.method_43470("§e[Start the setup tour]").method_27694(s -> s.method_10958(
                            new class_2558(class_2558.class_2559.field_11745, "/bgplus guide setup")))), false);
        });
    }
}
