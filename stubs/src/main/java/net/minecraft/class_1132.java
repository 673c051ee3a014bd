// Stand-in for Minecraft's net.minecraft.server.integrated.IntegratedServer (class_1132): the singleplayer server's worlds, by dimension key.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_1132 {
    /** The server's worlds; the host puts them here. */
    public final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();

    /** getWorld. */
    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }
}
