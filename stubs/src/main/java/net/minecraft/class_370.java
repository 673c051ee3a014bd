// Stand-in for Minecraft's net.minecraft.client.toast.SystemToast (class_370): a typed toast with a title and a description.
package net.minecraft;

public class class_370 implements class_368 {
    private final class_9037 field_47587;
    private final class_2561 field_2207;
    private final class_2561 description;

    public class_370(class_9037 type, class_2561 title, class_2561 description) {
        this.field_47587 = type;
        this.field_2207 = title;
        this.description = description;
    }

    /** getType. */
    public class_9037 method_1989() { return field_47587; }

    /** Host side: the toast's title. */
    public class_2561 title() { return field_2207; }

    /** Host side: the toast's description (may be null). */
    public class_2561 description() { return description; }

    /** add: queue a new system toast of this type. */
    public static void method_27024(class_374 manager, class_9037 type, class_2561 title, class_2561 description) {
        manager.method_1999(new class_370(type, title, description));
    }

    @Override
    public String toString() {
        return "SystemToast[" + class_327.plain(field_2207) + (description != null ? ": " + class_327.plain(description) : "") + "]";
    }

    /** Type: each kind of system toast, with how long it shows. */
    public static class class_9037 {
        public static final class_9037 field_47588 = new class_9037(5000L);
        public static final class_9037 field_47589 = new class_9037(10000L);

        /**
         * The duration is only stored; nothing here times the toast out, unlike Minecraft.
         */
        final long displayDuration;

        public class_9037(long displayDuration) {
            this.displayDuration = displayDuration;
        }
    }
}
