// Stand-in for Minecraft's net.minecraft.text.HoverEvent (class_2568): a typed action (show text / show item) and its contents.
package net.minecraft;

import java.util.Objects;

public class class_2568 {
    final class_5247<?> action;
    final Object contents;

    public <T> class_2568(class_5247<T> action, T contents) {
        this.action = action;
        this.contents = contents;
    }

    /** The contents when this event is of {@code action}, else null. */
    public <T> T method_10891(class_5247<T> action) {
        return this.action == action ? action.type.cast(contents) : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2568 e && action == e.action && Objects.equals(contents, e.contents);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action.field_24346, contents);
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action.field_24346 + ", contents=" + contents + "}";
    }

    /**
     * Only show_text and show_item exist in this stub; the game's HoverEvent.Action also has
     * show_entity.
     */
    public static final class class_5247<T> {
        public static final class_5247<class_2561> field_24342 = new class_5247<>("show_text", class_2561.class);
        public static final class_5247<class_5249> field_24343 = new class_5247<>("show_item", class_5249.class);

        final String field_24346;
        final Class<T> type;

        private class_5247(String name, Class<T> type) {
            this.field_24346 = name;
            this.type = type;
        }
    }

    public static class class_5249 {
        private final class_1799 field_24358;

        public class_5249(class_1799 stack) {
            this.field_24358 = stack.method_7972();
        }

        public class_1799 method_27683() {
            return field_24358;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof class_5249 c && class_1799.method_31577(field_24358, c.field_24358)
                    && field_24358.method_7947() == c.field_24358.method_7947();
        }

        @Override
        public int hashCode() {
            return Objects.hash(field_24358.method_7909(), field_24358.method_7947());
        }

        @Override
        public String toString() {
            return field_24358.toString();
        }
    }
}
