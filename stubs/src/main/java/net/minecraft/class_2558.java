// Stand-in for Minecraft's net.minecraft.text.ClickEvent (class_2558): an action and its value string.
package net.minecraft;

import java.util.Objects;

public class class_2558 {
    final class_2559 field_11741;
    final String field_11740;

    public class_2558(class_2559 action, String value) {
        this.field_11741 = action;
        this.field_11740 = value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2558 e && field_11741 == e.field_11741 && Objects.equals(field_11740, e.field_11740);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field_11741, field_11740);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + field_11741.field_11742 + ", value='" + field_11740 + "'}";
    }

    public enum class_2559 {
        field_11749("open_url"),
        field_11745("run_command");

        final String field_11742;

        class_2559(String name) {
            this.field_11742 = name;
        }

        /**
         * Only open_url and run_command exist in this stub, so any other name gives null. The
         * game's enum also defines actions such as suggest_command, change_page and
         * copy_to_clipboard.
         */
        static class_2559 byName(String name) {
            for (class_2559 a : values()) if (a.field_11742.equals(name)) return a;
            return null;
        }
    }
}
