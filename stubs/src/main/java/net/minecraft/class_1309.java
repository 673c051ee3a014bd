// Stand-in for Minecraft's net.minecraft.entity.LivingEntity (class_1309): health, equipment, body/head yaw and hand swing as plain state.
package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

public abstract class class_1309 extends class_1297 {
    public int field_6235;
    public float field_6283;
    public float field_6241;
    public boolean field_6252;
    public class_1268 field_6266;
    private float health = 20.0f;
    /**
     * Maximum health stays 20 here, unlike Minecraft, which reads the max-health attribute.
     */
    private float maxHealth = 20.0f;
    private final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    protected class_1309(class_1299<?> type, class_1937 world) {
        super(type, world);
    }

    protected class_1309(class_1937 world) {
        super(world);
    }

    public float method_6032() { return health; }

    public float method_6063() { return maxHealth; }

    public void method_6033(float health) { this.health = Math.max(0.0f, Math.min(maxHealth, health)); }

    public boolean method_29504() { return health <= 0.0f; }

    @Override
    public void method_5847(float headYaw) { this.field_6241 = headYaw; }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, class_1799.field_8037);
    }

    public void method_5673(class_1304 slot, class_1799 stack) {
        equipment.put(slot, stack);
    }

    public class_1799 method_6047() {
        return method_6118(class_1304.field_6173);
    }

    /** getStackInHand: the main hand's or the off hand's equipment slot. */
    public class_1799 method_5998(class_1268 hand) {
        return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171);
    }

    /** Starts the arm swing of the hand (the animation state only). */
    public void method_6104(class_1268 hand) {
        this.field_6252 = true;
        this.field_6266 = hand;
    }
}
