// Stand-in for Minecraft's net.minecraft.client.network.ClientPlayerEntity (class_746): the local player; messages go to the chat or the action bar.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
    protected final class_310 field_3937;
    public final class_634 field_3944;

    public class_746(class_310 client, class_638 world, class_634 networkHandler, GameProfile profile) {
        super(world, profile);
        this.field_3937 = client;
        this.field_3944 = networkHandler;
    }

    /** sendMessage: the action bar when overlay, else a chat line. */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        if (overlay) field_3937.field_1705.method_1758(message, false);
        else field_3937.field_1705.method_1743().method_1812(message);
    }

    /** closeHandledScreen: the server is told, then the screen closes. */
    @Override
    public void method_7346() {
        field_3944.method_52787(new class_2815(field_7512.field_7763));
        method_3137();
    }

    /** closeScreen: back to the own inventory handler, no screen. */
    public void method_3137() {
        super.method_7346();
        field_3937.method_1507(null);
    }
}
