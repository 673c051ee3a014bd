// Stand-in for Minecraft's net.minecraft.client.gui.screen.ChatScreen (class_408): a chat line editor; Enter sends it as chat or as a command.
package net.minecraft;

public class class_408 extends class_437 {
    private final String field_18973;
    protected class_342 field_2382;

    public class_408(String originalChatText) {
        super(class_2561.method_43471("chat_screen.title"));
        this.field_18973 = originalChatText;
    }

    @Override
    protected void method_25426() {
        String keep = field_2382 != null ? field_2382.method_1882() : field_18973;
        field_2382 = new class_342(field_22793, 4, field_22790 - 12, field_22789 - 4, 12, class_2561.method_43471("chat.editBox"));
        field_2382.method_1880(256);
        field_2382.method_1852(keep);
        method_25429(field_2382);
        method_48265(field_2382);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        field_2382.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 257 || keyCode == 335) {
            method_44056(field_2382.method_1882(), true);
            field_22787.method_1507(null);
            return true;
        }
        // No history recall or suggestions; other keys, Escape included, go to the Screen default.
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25421() { return false; }

    /** sendMessage: "/..." goes as a command, anything else as chat; blank lines are dropped. */
    public void method_44056(String chatText, boolean addToHistory) {
        // addToHistory is ignored here; Minecraft adds the line to chat history before sending.
        String msg = chatText.trim().replaceAll("\\s+", " ");
        if (msg.isEmpty()) return;
        class_634 handler = field_22787.method_1562();
        if (msg.startsWith("/")) handler.method_45730(msg.substring(1));
        else handler.method_45729(msg);
    }
}
