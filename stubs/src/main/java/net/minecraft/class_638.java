// Stand-in for Minecraft's net.minecraft.client.world.ClientWorld (class_638): the client's world with its entities and sky effects.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public class class_638 extends class_1937 {
    private final List<class_1297> entities = new ArrayList<>();
    /** The sky effects of this dimension; the host may swap them. */
    public class_5294 field_24606;

    public class_638(class_5321<class_1937> registryKey) {
        super(registryKey, true);
        String dim = registryKey.method_29177().method_12832();
        this.field_24606 = dim.equals("the_end") ? new class_5294.class_5295()
                : dim.equals("the_nether") ? new class_5294.class_5296() : new class_5294.class_5297();
    }

    public class_5294 method_28103() {
        return field_24606;
    }

    /** Advances the clock by one tick, the time of day too. */
    public void method_8441(BooleanSupplier shouldKeepTicking) {
        time++;
        // Time of day advances here even where Minecraft's daylight-cycle rule would stop it.
        timeOfDay++;
        field_9253 = field_9235;
        field_9251 = field_9234;
    }

    public void method_53875(class_1297 entity) {
        if (!entities.contains(entity)) entities.add(entity);
    }

    /** The entities still in the world (removed ones are dropped). */
    public Iterable<class_1297> method_18112() {
        entities.removeIf(class_1297::method_31481);
        return List.copyOf(entities);
    }

    public List<class_742> method_18456() {
        List<class_742> players = new ArrayList<>();
        for (class_1297 e : method_18112()) {
            if (e instanceof class_742 p) players.add(p);
        }
        return players;
    }
}
