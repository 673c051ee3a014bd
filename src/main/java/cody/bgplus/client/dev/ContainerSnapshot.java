package cody.bgplus.client.dev;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1799;
import net.minecraft.class_310;

/**
 * Last container contents the player had open, copied from the menu's slots while it was
 * open. Populated by {@link #note} and read by {@link DevInspect} as a fallback rune source
 * shortly after the container has been closed.
 */
@Environment(EnvType.CLIENT)
public final class ContainerSnapshot {
    private ContainerSnapshot() {}

    /**
     * Replaced as a whole list, never mutated in place, so volatile readers see either the old or
     * the new snapshot.
     */
    public static volatile List<class_1799> items = List.of();
    public static volatile long capturedMs = 0L;
    public static volatile String title = "";

    /** Snapshot the open container's slots. Does nothing unless a real
     *  (non-player-inventory) menu is open. */
    public static void note(class_310 mc) {
        if (mc == null || mc.field_1724 == null) return;
        class_1703 menu = mc.field_1724.field_7512;
        // The player's own inventory menu counts as nothing open, so it never overwrites the last
        // real container.
        if (menu == null || menu == mc.field_1724.field_7498) return; // nothing open

        List<class_1799> copy = new ArrayList<>(menu.field_7761.size());
        // Each stack is copied so later changes to the live slots do not alter the snapshot.
        for (class_1735 s : menu.field_7761) copy.add(s.method_7677().method_7972());
        items = copy;
        capturedMs = System.currentTimeMillis();
        title = mc.field_1755 != null ? mc.field_1755.method_25440().getString() : "";
    }
}
