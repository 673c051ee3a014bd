// Stand-in for Minecraft's net.minecraft.entity.player.PlayerEntity (class_1657): profile, inventory, hunger, abilities and screen handlers.
package net.minecraft;

import com.mojang.authlib.GameProfile;

/**
 * Players inherit the entity's method_7325, which always answers false. Minecraft's player answers
 * it from its game mode.
 */
public class class_1657 extends class_1309 {
    private final class_1661 field_7514;
    private final class_1702 field_7493 = new class_1702();
    private final class_1656 field_7503 = new class_1656();
    private final GameProfile field_7507;
    public final class_1723 field_7498;
    public class_1703 field_7512;
    public class_1536 field_7513;

    public class_1657(class_1937 world, GameProfile profile) {
        super(class_1299.field_6097, world);
        this.field_7507 = profile;
        if (profile.getId() != null) method_5826(profile.getId());
        this.eyeHeight = 1.62f;
        this.field_7514 = new class_1661(this);
        this.field_7498 = new class_1723(field_7514, world != null && !world.field_9236, this);
        this.field_7512 = field_7498;
    }

    public GameProfile method_7334() {
        return field_7507;
    }

    public class_1661 method_31548() {
        return field_7514;
    }

    public class_1656 method_31549() {
        return field_7503;
    }

    public class_1702 method_7344() {
        return field_7493;
    }

    /** Back to the player's own inventory handler. */
    public void method_7346() {
        this.field_7512 = field_7498;
    }

    /** Players other than the local one show nothing. */
    public void method_7353(class_2561 message, boolean overlay) {
    }

    /** Hands read the inventory (selected hotbar slot, offhand); armour stays on the entity. */
    @Override
    public class_1799 method_6118(class_1304 slot) {
        if (slot == class_1304.field_6173) return field_7514.method_7391();
        if (slot == class_1304.field_6171) return field_7514.field_7544.get(0);
        return super.method_6118(slot);
    }

    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) field_7514.method_5447(field_7514.field_7545, stack);
        else if (slot == class_1304.field_6171) field_7514.field_7544.set(0, stack);
        else super.method_5673(slot, stack);
    }
}
