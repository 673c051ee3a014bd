// Stand-in for Minecraft's net.minecraft.component.type.BundleContentsComponent (class_9276): the stacks inside a bundle.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class class_9276 {
    private final List<class_1799> stacks;

    public class_9276(List<class_1799> stacks) {
        // Copies every stack on construction; Minecraft's component keeps the list it is given and
        // copies only when iterating.
        List<class_1799> copy = new ArrayList<>(stacks.size());
        for (class_1799 s : stacks) copy.add(s.method_7972());
        this.stacks = List.copyOf(copy);
    }

    /** The stacks, as copies. */
    public Stream<class_1799> method_59707() {
        return stacks.stream().map(class_1799::method_7972);
    }

    List<class_1799> list() {
        return stacks;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof class_9276 b) || b.stacks.size() != stacks.size()) return false;
        for (int i = 0; i < stacks.size(); i++) {
            class_1799 x = stacks.get(i), y = b.stacks.get(i);
            if (x.method_7947() != y.method_7947() || !class_1799.method_31577(x, y)) return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int h = 1;
        for (class_1799 s : stacks) h = 31 * h + System.identityHashCode(s.method_7909()) * 31 + s.method_7947();
        return h;
    }

    @Override
    public String toString() {
        return "BundleContents" + stacks;
    }
}
