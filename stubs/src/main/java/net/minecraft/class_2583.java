// Stand-in for Minecraft's net.minecraft.text.Style (class_2583): an immutable set of colour, text flags, click/hover events and insertion.
package net.minecraft;

import java.util.Objects;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null, null, null, null);

    // The colour is kept as the Formatting it came from; every colour the mod sets is one.
    final class_124 field_11855;
    final Boolean field_11856;
    final Boolean field_11852;
    final Boolean field_11851;
    final Boolean field_11857;
    final Boolean field_11861;
    final class_2558 field_11853;
    final class_2568 field_11858;
    final String field_11859;

    /**
     * Unlike the game's Style, no font is kept, so equality and method_27702 never look at one.
     */
    class_2583(class_124 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
               Boolean obfuscated, class_2558 clickEvent, class_2568 hoverEvent, String insertion) {
        this.field_11855 = color;
        this.field_11856 = bold;
        this.field_11852 = italic;
        this.field_11851 = underlined;
        this.field_11857 = strikethrough;
        this.field_11861 = obfuscated;
        this.field_11853 = clickEvent;
        this.field_11858 = hoverEvent;
        this.field_11859 = insertion;
    }

    public class_2568 method_10969() {
        return field_11858;
    }

    public String method_10955() {
        return field_11859;
    }

    /** Sets the colour; a formatting that is not a colour clears it. */
    public class_2583 method_10977(class_124 color) {
        class_124 c = color != null && color.method_543() ? color : null;
        return new class_2583(c, field_11856, field_11852, field_11851, field_11857, field_11861, field_11853, field_11858, field_11859);
    }

    public class_2583 method_10978(Boolean italic) {
        return new class_2583(field_11855, field_11856, italic, field_11851, field_11857, field_11861, field_11853, field_11858, field_11859);
    }

    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(field_11855, field_11856, field_11852, field_11851, field_11857, field_11861, clickEvent, field_11858, field_11859);
    }

    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(field_11855, field_11856, field_11852, field_11851, field_11857, field_11861, field_11853, hoverEvent, field_11859);
    }

    public class_2583 method_10975(String insertion) {
        return new class_2583(field_11855, field_11856, field_11852, field_11851, field_11857, field_11861, field_11853, field_11858, insertion);
    }

    /** Adds one formatting: a colour replaces the colour, a flag is switched on, reset gives the empty style. */
    public class_2583 method_27706(class_124 f) {
        if (f == class_124.field_1070) return field_24360;
        if (f.method_543()) return method_10977(f);
        return new class_2583(field_11855,
                f == class_124.field_1067 ? Boolean.TRUE : field_11856,
                f == class_124.field_1056 ? Boolean.TRUE : field_11852,
                f == class_124.field_1073 ? Boolean.TRUE : field_11851,
                f == class_124.field_1055 ? Boolean.TRUE : field_11857,
                f == class_124.field_1051 ? Boolean.TRUE : field_11861,
                field_11853, field_11858, field_11859);
    }

    /** As a § code in a string acts: a colour also switches every flag off. */
    public class_2583 method_27707(class_124 f) {
        if (!f.method_543()) return method_27706(f);
        return new class_2583(f, false, false, false, false, false, field_11853, field_11858, field_11859);
    }

    /** Fills every unset part of this style from {@code parent}. */
    public class_2583 method_27702(class_2583 parent) {
        if (this == field_24360) return parent;
        if (parent == field_24360) return this;
        return new class_2583(
                field_11855 != null ? field_11855 : parent.field_11855,
                field_11856 != null ? field_11856 : parent.field_11856,
                field_11852 != null ? field_11852 : parent.field_11852,
                field_11851 != null ? field_11851 : parent.field_11851,
                field_11857 != null ? field_11857 : parent.field_11857,
                field_11861 != null ? field_11861 : parent.field_11861,
                field_11853 != null ? field_11853 : parent.field_11853,
                field_11858 != null ? field_11858 : parent.field_11858,
                field_11859 != null ? field_11859 : parent.field_11859);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2583 s && field_11855 == s.field_11855 && Objects.equals(field_11856, s.field_11856)
                && Objects.equals(field_11852, s.field_11852) && Objects.equals(field_11851, s.field_11851)
                && Objects.equals(field_11857, s.field_11857) && Objects.equals(field_11861, s.field_11861)
                && Objects.equals(field_11853, s.field_11853) && Objects.equals(field_11858, s.field_11858)
                && Objects.equals(field_11859, s.field_11859);
    }

    @Override
    public int hashCode() {
        return Objects.hash(field_11855, field_11856, field_11852, field_11851, field_11857, field_11861, field_11853, field_11858, field_11859);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        if (field_11855 != null) sb.append("color=").append(field_11855.method_537()).append(',');
        if (field_11856 != null) sb.append("bold=").append(field_11856).append(',');
        if (field_11852 != null) sb.append("italic=").append(field_11852).append(',');
        if (field_11851 != null) sb.append("underlined=").append(field_11851).append(',');
        if (field_11857 != null) sb.append("strikethrough=").append(field_11857).append(',');
        if (field_11861 != null) sb.append("obfuscated=").append(field_11861).append(',');
        if (field_11853 != null) sb.append("clickEvent=").append(field_11853).append(',');
        if (field_11858 != null) sb.append("hoverEvent=").append(field_11858).append(',');
        if (field_11859 != null) sb.append("insertion=").append(field_11859).append(',');
        if (sb.length() > 1) sb.setLength(sb.length() - 1);
        return sb.append('}').toString();
    }
}
