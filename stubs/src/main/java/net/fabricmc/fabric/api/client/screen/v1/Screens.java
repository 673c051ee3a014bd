// Stand-in for Fabric API's Screens: a screen's buttons as a live list; adding or removing one adds it to or removes it from the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.lang.reflect.Method;
import java.util.AbstractList;
import java.util.List;

import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_437;

public final class Screens {
    private Screens() {}

    public static List<class_339> getButtons(class_437 screen) {
        return new AbstractList<>() {
            private List<class_339> now() {
                return screen.method_25396().stream().filter(c -> c instanceof class_339).map(c -> (class_339) c).toList();
            }

            @Override
            public class_339 get(int index) { return now().get(index); }

            @Override
            public int size() { return now().size(); }

            /** Appended as the screen's addDrawableChild does (Fabric keeps the list order; this stand-in appends). */
            @Override
            public void add(int index, class_339 widget) { call("method_37063", widget); }

            @Override
            public class_339 remove(int index) {
                class_339 widget = get(index);
                call("method_37066", widget);
                return widget;
            }

            private void call(String name, class_339 widget) {
                try {
                    Method m = class_437.class.getDeclaredMethod(name, class_364.class);
                    m.setAccessible(true);
                    m.invoke(screen, widget);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
