// Stand-in for Minecraft's net.minecraft.client.gui.hud.ClientBossBar (class_345): a boss bar the client shows, with name, progress and fog flag.
package net.minecraft;

import java.util.UUID;

public class class_345 {
    private final UUID field_5772;
    protected class_2561 field_5777;
    protected float field_5774;
    protected boolean field_5775;

    public class_345(UUID uuid, class_2561 name, float percent, boolean thickenFog) {
        this.field_5772 = uuid;
        this.field_5777 = name;
        this.field_5774 = percent;
        this.field_5775 = thickenFog;
    }

    public UUID method_5407() { return field_5772; }

    public class_2561 method_5414() { return field_5777; }

    public void method_5413(class_2561 name) { this.field_5777 = name; }

    public float method_5412() { return field_5774; }

    public boolean method_5417() { return field_5775; }
}
