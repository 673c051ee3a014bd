// Stand-in for Minecraft's net.minecraft.client.gui.hud.BossBarHud (class_337): the boss bars shown, by id; renders their names.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Implements the mod's accessor mixin on this class, as the mixin loader would apply it. */
public class class_337 implements cody.bgplus.client.mixin.BossHealthOverlayAccessor {
    private final class_310 field_2058;
    /** bossBars: the host adds and removes bars here, as the boss-bar packet would. */
    final Map<UUID, class_345> field_2060 = new LinkedHashMap<>();

    public class_337(class_310 client) {
        this.field_2058 = client;
    }

    /** Host side: the live map of boss bars. */
    public Map<UUID, class_345> bossBars() { return field_2060; }

    @Override
    public Map<UUID, class_345> bgplus_getEvents() { return field_2060; }

    /** render: each bar's name centred at the top, 19 px apart. */
    public void method_1796(class_332 context) {
        int y = 12;
        int center = field_2058.method_22683().method_4486() / 2;
        for (class_345 bar : field_2060.values()) {
            context.method_27534(field_2058.field_1772, bar.method_5414(), center, y - 9, 0xFFFFFFFF);
            // No cut-off here; the game stops drawing bars past a third of the screen height.
            y += 19;
        }
    }

    /** shouldThickenFog: any bar asks for it. */
    public boolean method_1800() {
        for (class_345 bar : field_2060.values()) {
            if (bar.method_5417()) return true;
        }
        return false;
    }
}
