// Stand-in for Minecraft's net.minecraft.component.type.ProfileComponent (class_9296): the player profile of a head item.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.Optional;
import java.util.UUID;

/**
 * No property map here, which Minecraft's record holds beside name, id and profile.
 */
public record class_9296(Optional<String> comp_2410, Optional<UUID> comp_2411, GameProfile comp_2413) {
}
