// Stand-in for Minecraft's net.minecraft.client.network.ClientPlayNetworkHandler (class_634): records what the client sends and handles the container/message packets the mod intercepts.
package net.minecraft;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientSendMessageEvents;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_634 implements class_2602 {
    private final class_310 field_3690;
    private final List<String> sentChatMessages = new CopyOnWriteArrayList<>();
    private final List<String> sentCommands = new CopyOnWriteArrayList<>();
    private final List<class_2596<?>> sentPackets = new CopyOnWriteArrayList<>();
    /** The tab list; the host may add entries. */
    public final List<class_640> playerList = new CopyOnWriteArrayList<>();
    /** The registries the server sent; the host may replace them. */
    public class_5455.class_6890 field_25063;

    public class_634(class_310 client, class_5455.class_6890 registries) {
        this.field_3690 = client;
        this.field_25063 = registries;
    }

    /** Host side: chat messages sent to the server, in order. */
    public List<String> sentChatMessages() { return Collections.unmodifiableList(sentChatMessages); }

    /** Host side: commands sent to the server (without the slash), in order. */
    public List<String> sentCommands() { return Collections.unmodifiableList(sentCommands); }

    /** Host side: packets sent to the server, in order. */
    public List<class_2596<?>> sentPackets() { return Collections.unmodifiableList(sentPackets); }

    /** sendChatMessage: Fabric's ALLOW_CHAT listeners may keep the message from being sent; MODIFY_CHAT may rewrite it. */
    public void method_45729(String message) {
        if (!ClientSendMessageEvents.ALLOW_CHAT.invoker().allowSendChatMessage(message)) return;
        // Fabric then fires CHAT, or CHAT_CANCELED when blocked; this stub fires neither.
        sentChatMessages.add(ClientSendMessageEvents.MODIFY_CHAT.invoker().modifySendChatMessage(message));
    }

    /** sendChatCommand: recorded, then Fabric's COMMAND listeners are told. */
    public void method_45730(String command) {
        // Fabric's ALLOW_COMMAND and MODIFY_COMMAND are not run here; every command is recorded
        // unchanged.
        sentCommands.add(command);
        ClientSendMessageEvents.COMMAND.invoker().onSendCommand(command);
    }

    /** sendPacket. */
    public void method_52787(class_2596<?> packet) {
        sentPackets.add(packet);
    }

    public Collection<class_640> method_2880() { return playerList; }

    public class_5455.class_6890 method_29091() { return field_25063; }

    /** onOpenScreen: the handler of the packet's type becomes the player's, and its container screen opens. */
    @Override
    public void method_17587(class_3944 packet) {
        class_2600.method_11074(packet, this, field_3690);
        class_746 player = field_3690.field_1724;
        class_1703 handler = packet.method_17593().method_17434(packet.method_17592(), player.method_31548());
        player.field_7512 = handler;
        // Only generic containers get a screen here; Minecraft opens the registered screen of any
        // handler type.
        if (handler instanceof class_1707 generic) {
            field_3690.method_1507(new class_476(generic, player.method_31548(), packet.method_17594()));
        }
    }

    /** onInventory: syncId 0 is the player's own inventory; otherwise only the open handler is filled. */
    @Override
    public void method_11153(class_2649 packet) {
        class_2600.method_11074(packet, this, field_3690);
        class_746 player = field_3690.field_1724;
        if (packet.method_11440() == 0) {
            player.field_7498.method_7610(packet.method_37438(), packet.method_11441(), packet.method_37437());
        } else if (packet.method_11440() == player.field_7512.field_7763) {
            player.field_7512.method_7610(packet.method_37438(), packet.method_11441(), packet.method_37437());
        }
    }

    /** onCloseScreen: the open container closes without telling the server. */
    @Override
    public void method_11102(class_2645 packet) {
        class_2600.method_11074(packet, this, field_3690);
        field_3690.field_1724.method_3137();
    }

    /** onGameMessage: into the chat, or the action bar for an overlay message. */
    @Override
    public void method_43596(class_7439 packet) {
        class_2600.method_11074(packet, this, field_3690);
        if (packet.comp_906()) field_3690.field_1705.method_1758(packet.comp_763(), false);
        else field_3690.field_1705.method_1743().method_1812(packet.comp_763());
        ClientReceiveMessageEvents.GAME.invoker().onReceiveGameMessage(packet.comp_763(), packet.comp_906());
    }
}
