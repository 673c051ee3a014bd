// Stand-in for Minecraft's net.minecraft.client.network.ClientPlayerInteractionManager (class_636): slot clicks applied to the open handler and sent as packets; block uses go to UseBlockCallback, entity uses are sent.
package net.minecraft;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_636 {
    /** One slot click as the client made it. */
    public record SlotClick(int syncId, int slotId, int button, class_1713 actionType) {
    }

    private final class_310 field_3712;
    private final class_634 field_3720;
    private final List<SlotClick> slotClicks = new CopyOnWriteArrayList<>();

    public class_636(class_310 client, class_634 networkHandler) {
        this.field_3712 = client;
        this.field_3720 = networkHandler;
    }

    /** Host side: every slot click, in order. */
    public List<SlotClick> slotClicks() { return Collections.unmodifiableList(slotClicks); }

    /**
     * clickSlot: only for the handler that is open (same syncId); the click is applied to its slots and
     * sent with the slots it changed and the new cursor stack.
     */
    public void method_2906(int syncId, int slotId, int button, class_1713 actionType, class_1657 player) {
        class_1703 handler = player.field_7512;
        if (syncId != handler.field_7763) return;
        slotClicks.add(new SlotClick(syncId, slotId, button, actionType));
        List<class_1799> before = new ArrayList<>();
        for (class_1735 slot : handler.field_7761) before.add(slot.method_7677().method_7972());
        handler.method_7593(slotId, button, actionType, player);
        Int2ObjectMap<class_1799> changed = new Int2ObjectOpenHashMap<>();
        for (int i = 0; i < before.size(); i++) {
            class_1799 now = handler.field_7761.get(i).method_7677();
            if (!class_1799.method_31577(before.get(i), now) || before.get(i).method_7947() != now.method_7947()) {
                changed.put(i, now.method_7972());
            }
        }
        field_3720.method_52787(new class_2813(syncId, handler.method_37421(), slotId, button, actionType,
                handler.method_34255().method_7972(), changed));
    }

    /** clickCreativeStack: in creative mode the stack goes into that slot of the player's own handler. */
    public void method_2909(class_1799 stack, int slotId) {
        if (!method_2914()) return;
        class_1703 own = field_3712.field_1724.field_7498;
        // Minecraft sends a creative inventory packet instead; this stub fills the slot and sends
        // nothing.
        if (slotId >= 0 && slotId < own.field_7761.size()) own.field_7761.get(slotId).method_7673(stack.method_7972());
    }

    /** hasCreativeInventory: the player is in creative mode. */
    public boolean method_2914() {
        return field_3712.field_1724 != null && field_3712.field_1724.method_31549().field_7477;
    }

    /** interactBlock: Fabric's UseBlockCallback gives the result; nothing in the world reacts here. */
    public class_1269 method_2896(class_746 player, class_1268 hand, class_3965 hitResult) {
        // Unlike Minecraft, no block-use packet is sent to the server here.
        return UseBlockCallback.EVENT.invoker().interact(player, field_3712.field_1687, hand, hitResult);
    }

    /** interactItem: nothing in the world reacts here. */
    public class_1269 method_2919(class_1657 player, class_1268 hand) {
        // Minecraft sends an item-use packet; this stub sends none.
        return class_1269.field_5811;
    }

    public class_1269 method_2905(class_1657 player, class_1297 entity, class_1268 hand) {
        field_3720.method_52787(class_2824.method_34207(entity, player.method_5715(), hand));
        return class_1269.field_5811;
    }

    public class_1269 method_2917(class_1657 player, class_1297 entity, class_3966 hitResult, class_1268 hand) {
        class_243 rel = hitResult.method_17784().method_1020(entity.method_19538());
        field_3720.method_52787(class_2824.method_34208(entity, player.method_5715(), hand, rel));
        return class_1269.field_5811;
    }
}
