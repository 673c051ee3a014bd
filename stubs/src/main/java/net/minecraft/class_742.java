// Stand-in for Minecraft's net.minecraft.client.network.AbstractClientPlayerEntity (class_742): a player as the client sees it, with its skin.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public abstract class class_742 extends class_1657 {
    public class_742(class_638 world, GameProfile profile) {
        super(world, profile);
    }

    /** getSkinTextures: from the tab-list entry when there is one, else the default for the profile. */
    public class_8685 method_52814() {
        class_310 client = class_310.method_1551();
        class_634 handler = client.method_1562();
        if (handler != null) {
            for (class_640 entry : handler.method_2880()) {
                if (entry.method_2966().getId() != null && entry.method_2966().getId().equals(method_7334().getId())) {
                    return entry.method_52810();
                }
            }
        }
        return client.method_1582().method_52862(method_7334());
    }
}
