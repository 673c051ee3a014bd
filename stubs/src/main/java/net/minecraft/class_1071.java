// Stand-in for Minecraft's net.minecraft.client.texture.PlayerSkinProvider (class_1071): the default skin for a profile, as the game shows before any download.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public class class_1071 {
    /** getSkinTextures: Steve (wide) or Alex (slim) picked from the profile id, as the default skins are. */
    public class_8685 method_52862(GameProfile profile) {
        UUID id = profile.getId();
        // The game picks from eighteen default skins with this hash.
        boolean slim = id != null && (id.hashCode() & 1) == 1;
        class_2960 texture = class_2960.method_60656(slim ? "textures/entity/player/slim/alex.png"
                : "textures/entity/player/wide/steve.png");
        return new class_8685(texture, null, null, null, slim ? class_8685.class_7920.field_41122 : class_8685.class_7920.field_41123, true);
    }
}
