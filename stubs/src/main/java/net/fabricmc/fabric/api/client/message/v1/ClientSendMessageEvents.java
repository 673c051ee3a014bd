// Stand-in for Fabric API's ClientSendMessageEvents: ALLOW_CHAT (stops at the first false), MODIFY_CHAT and COMMAND, fired by the network handler stand-in.
package net.fabricmc.fabric.api.client.message.v1;

import net.fabricmc.fabric.api.event.Event;

public final class ClientSendMessageEvents {
    private ClientSendMessageEvents() {}

    /** False from any listener keeps the chat message from being sent; later listeners are not asked. */
    public static final Event<AllowChat> ALLOW_CHAT = new Event<>(listeners -> message -> {
        for (AllowChat l : listeners) {
            if (!l.allowSendChatMessage(message)) return false;
        }
        return true;
    });

    /** Each listener gets the message as the one before it left it; the last result is sent. */
    public static final Event<ModifyChat> MODIFY_CHAT = new Event<>(listeners -> message -> {
        for (ModifyChat l : listeners) message = l.modifySendChatMessage(message);
        return message;
    });

    /** Told of every command sent to the server (without the leading slash). */
    public static final Event<Command> COMMAND = new Event<>(listeners -> command -> {
        for (Command l : listeners) l.onSendCommand(command);
    });

    @FunctionalInterface
    public interface AllowChat {
        boolean allowSendChatMessage(String message);
    }

    @FunctionalInterface
    public interface ModifyChat {
        String modifySendChatMessage(String message);
    }

    @FunctionalInterface
    public interface Command {
        void onSendCommand(String command);
    }
}
