// Stand-in for Minecraft's net.minecraft.network.packet.c2s.play.PlayerInteractEntityC2SPacket (class_2824): a use-click on an entity (pos is null for a plain interact).
package net.minecraft;

public record class_2824(int entityId, boolean playerSneaking, class_1268 hand, class_243 pos) implements class_2596<class_2547> {
    public static class_2824 method_34207(class_1297 entity, boolean playerSneaking, class_1268 hand) {
        return new class_2824(entity.method_5628(), playerSneaking, hand, null);
    }

    public static class_2824 method_34208(class_1297 entity, boolean playerSneaking, class_1268 hand, class_243 pos) {
        return new class_2824(entity.method_5628(), playerSneaking, hand, pos);
    }
}
