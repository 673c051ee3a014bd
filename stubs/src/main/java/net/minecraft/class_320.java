// Stand-in for Minecraft's net.minecraft.client.session.Session (class_320): the logged-in user's name and id.
package net.minecraft;

import java.util.UUID;

public class class_320 {
    private final String field_1982;
    private final UUID field_44957;

    public class_320(String username, UUID uuid) {
        this.field_1982 = username;
        this.field_44957 = uuid;
    }

    public String method_1676() { return field_1982; }

    public UUID method_44717() { return field_44957; }
}
