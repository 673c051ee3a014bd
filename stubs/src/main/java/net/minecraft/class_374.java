// Stand-in for Minecraft's net.minecraft.client.toast.ToastManager (class_374): the toasts queued to show, kept in a list.
package net.minecraft;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_374 {
    private final List<class_368> added = new CopyOnWriteArrayList<>();

    public class_374(class_310 client) {
    }

    /** add: queue a toast. */
    public void method_1999(class_368 toast) {
        // Kept forever, never shown or expired as in Minecraft.
        added.add(toast);
    }

    /** Host side: every toast added, in order. */
    public List<class_368> added() { return Collections.unmodifiableList(added); }
}
