// Stand-in for Minecraft's net.minecraft.scoreboard.Team (class_268): a scoreboard team with name, colour, prefix and suffix.
package net.minecraft;

public class class_268 {
    private final String field_1421;
    private class_2561 field_1418 = class_2561.method_43473();
    private class_2561 field_1419 = class_2561.method_43473();
    private class_124 field_1424 = class_124.field_1070;

    public class_268(String name) {
        this.field_1421 = name;
    }

    public String method_1197() {
        return field_1421;
    }

    public class_124 method_1202() {
        return field_1424;
    }

    public class_2561 method_1144() {
        return field_1418;
    }

    public class_2561 method_1136() {
        return field_1419;
    }
}
