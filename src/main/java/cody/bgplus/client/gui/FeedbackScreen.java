/*
 * Collects a kind and a message and submits them, with the version from NotificationFeed, through
 * CommunityClient.submitFeedback. Toggling the kind rebuilds every widget, so method_25426 carries
 * the typed text from the old box into the new one. send() uses busy to refuse empty text and
 * double submits. Its callback moves onto the client thread before it clears busy and then either
 * thanks the player and closes or shows a failure line.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.notify.NotificationFeed;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_7529;

/**
 * In-game feedback form: a Bug / Suggestion switch and a multi-line message, sent with
 * {@link CommunityClient#submitFeedback}. Success thanks the player in chat and closes the form.
 */
@Environment(EnvType.CLIENT)
public class FeedbackScreen extends class_437 {

    /**
     * Form size. The message box takes H - 48 = 72 pixels starting at y + 24, which leaves room
     * below it for the 18-pixel Send and Cancel buttons at y + H - 18.
     */
    private static final int W = 320;
    private static final int H = 120;

    private final class_437 parent;
    private class_7529 messageBox;
    /**
     * Kept in a field, so the chosen kind survives the rebuild each toggle causes.
     */
    private boolean bug = true;
    /**
     * True from submit until the callback runs; Send clicks in between are ignored.
     */
    private boolean busy;
    private String status = "";

    public FeedbackScreen(class_437 parent) {
        super(class_2561.method_43470("Send Feedback"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int x = (this.field_22789 - W) / 2, y = (this.field_22790 - H) / 2;
        // Read before messageBox is replaced below. On the first call there is no box yet, so the
        // text starts empty.
        String kept = messageBox == null ? "" : messageBox.method_44405();
        this.method_37063(new FlatButton(x, y, 150, 18, class_2561.method_43470("Kind: " + (bug ? "Bug" : "Suggestion")), b -> {
            // The rebuild is what changes the button label; the kept text preserves the message.
            bug = !bug;
            this.method_41843();
        }));
        messageBox = new class_7529(this.field_22793, x, y + 24, W, H - 48,
                class_2561.method_43470("What happened, or what would you like?"), class_2561.method_43470("message"));
        messageBox.method_44402(2000);
        messageBox.method_44400(kept);
        this.method_37063(messageBox);
        this.method_48265(messageBox);
        this.method_37063(new FlatButton(x, y + H - 18, 80, 18, class_2561.method_43470("Send"), b -> send()));
        this.method_37063(new FlatButton(x + W - 80, y + H - 18, 80, 18, class_2561.method_43470("Cancel"),
                b -> this.method_25419()));
    }

    private void send() {
        // Trimmed before the empty check, so text of only spaces or newlines is never sent, and
        // the trimmed text is what gets submitted.
        String message = messageBox.method_44405().trim();
        if (busy || message.isEmpty()) return;
        busy = true;
        status = "§7Sending…";
        ModConfig c = ModConfig.get();
        class_310 mc = class_310.method_1551();
        CommunityClient.submitFeedback(c.communityEndpointUrl, c.communityToken, c.communityUsername,
                bug ? "bug" : "suggestion", message, NotificationFeed.currentVersion(), ok -> mc.execute(() -> {
                    // Cleared in both outcomes, so after a failure the same message, still in the
                    // box, can be sent again.
                    busy = false;
                    if (ok) {
                        // The chat line needs a player; the form closes on success even without
                        // one.
                        if (mc.field_1724 != null) mc.field_1724.method_7353(class_2561.method_43470(
                                "§a[Blockgame+] Thanks for the feedback!"), false);
                        this.method_25419();
                    } else {
                        status = "§cCouldn't send the feedback - try again later.";
                    }
                }));
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25420(g, mx, my, delta);
        int x = (this.field_22789 - W) / 2, y = (this.field_22790 - H) / 2;
        g.method_51439(this.field_22793, class_2561.method_43470("Send Feedback").method_27692(class_124.field_1065),
                x, y - 16, 0xFFFFD700, true);
        // Status sits 6 pixels below the form box.
        if (!status.isEmpty()) g.method_51433(this.field_22793, status, x, y + H + 6, 0xFFB0B0B0, false);
        super.method_25394(g, mx, my, delta);
    }

    @Override public boolean method_25421() { return false; }

    /**
     * Shows parent again. A send still in flight is not cancelled, and on success its callback
     * calls this method once more.
     */
    @Override public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }
}
