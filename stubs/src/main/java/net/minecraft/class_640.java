// Stand-in for Minecraft's net.minecraft.client.network.PlayerListEntry (class_640): one tab-list entry with its profile.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_640 {
    private final GameProfile field_3741;

    public class_640(GameProfile profile, boolean secureChatEnforced) {
        // Unlike Minecraft, this stub drops secureChatEnforced.
        this.field_3741 = profile;
    }

    public GameProfile method_2966() { return field_3741; }

    public class_8685 method_52810() {
        return class_310.method_1551().method_1582().method_52862(field_3741);
    }
}
