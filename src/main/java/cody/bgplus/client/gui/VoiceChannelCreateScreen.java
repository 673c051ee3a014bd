/*
 * Collects a channel name and a public or invite-only choice, checks them locally, then asks
 * CommunityClient to create the channel. The request's callback queues its work through
 * mc.execute. That work clears the busy flag, then either joins the new channel through
 * VoiceChatFeature and switches to the channel browser, or writes an error into status. The busy
 * flag blocks a second Create click while a request is pending. Status is the single feedback line
 * drawn under the form.
 */
package cody.bgplus.client.gui;

import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;
import cody.bgplus.client.voice.VoiceChatFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;

/**
 * Panel for creating a new voice channel: name + visibility.
 * Posts via {@link CommunityClient#createVoiceChannel}, then joins the
 * channel and opens the channel browser.
 */
@Environment(EnvType.CLIENT)
public class VoiceChannelCreateScreen extends class_437 {

    /**
     * The panel has a fixed size and init centres it, so a window narrower than 360 px gives a
     * negative panelX.
     */
    private static final int PANEL_W = 360;
    private static final int PANEL_H = 180;
    private static final int PAD = 14;

    private final class_437 parent;
    private int panelX, panelY;
    private class_342 nameBox;
    /**
     * When true the request sends "invite", otherwise "public". The same flag picks the help line
     * drawn in render.
     */
    private boolean inviteOnly = false;
    private String status = "";
    /**
     * Set when a create request is sent and cleared when its callback runs. While it is set,
     * doCreate returns at once.
     */
    private boolean busy = false;

    public VoiceChannelCreateScreen(class_437 parent) {
        super(class_2561.method_43470("Create Voice Channel"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // For example, a 640x360 window gives panelX = (640-360)/2 = 140 and panelY = (360-180)/2
        // = 90.
        this.panelX = (this.field_22789 - PANEL_W) / 2;
        this.panelY = (this.field_22790 - PANEL_H) / 2;

        this.nameBox = new class_342(this.field_22793,
                panelX + PAD, panelY + 44, PANEL_W - PAD * 2, 18, class_2561.method_43470("name"));
        // Caps the name at 28 characters. doCreate separately requires at least 2 characters after
        // trimming.
        this.nameBox.method_1880(28);
        this.nameBox.method_47404(class_2561.method_43470("channel name…"));
        this.method_37063(nameBox);
        this.method_48265(nameBox);

        this.method_37063(new FlatButton(panelX + PAD, panelY + 86,
                PANEL_W - PAD * 2, 18, visibilityLabel(), b -> {
            inviteOnly = !inviteOnly;
            // Re-running init rebuilds every widget, so the visibility button picks up the new
            // label; the name box is recreated too, so its text is carried over.
            String typed = nameBox.method_1882();
            this.method_41843();            // relabel the visibility button
            this.nameBox.method_1852(typed);
        }));

        // Create sits bottom-left and Cancel bottom-right, both 28 px above the panel's bottom
        // edge.
        this.method_37063(new FlatButton(panelX + PAD, panelY + PANEL_H - 28,
                100, 20, class_2561.method_43470("Create"), b -> doCreate()));
        this.method_37063(new FlatButton(panelX + PANEL_W - PAD - 80,
                panelY + PANEL_H - 28, 80, 20, class_2561.method_43470("Cancel"), b -> this.method_25419()));
    }

    private class_2561 visibilityLabel() {
        return class_2561.method_43470("Visibility: " + (inviteOnly ? "Invite-only" : "Public (listed)"));
    }

    /**
     * Validates before any network call: the trimmed name needs at least 2 characters and the
     * community token must not be blank. A failed check only sets status, so " a " trims to "a"
     * and is rejected with no request.
     */
    private void doCreate() {
        if (busy) return;
        String name = nameBox.method_1882().trim();
        if (name.length() < 2) { status = "§cName must be at least 2 characters."; return; }
        ModConfig c = ModConfig.get();
        if (c.communityToken.isBlank()) {
            status = "§cConnect to the community first (Settings).";
            return;
        }
        busy = true;
        status = "§7Creating…";
        class_310 mc = class_310.method_1551();
        CommunityClient.createVoiceChannel(c.communityEndpointUrl, c.communityToken,
                c.communityUsername, name, inviteOnly ? "invite" : "public", id -> {
                    // Queuing through mc.execute keeps the changes to busy and status, and the
                    // screen switch, on the client's own thread rather than the callback's.
                    mc.execute(() -> {
                        busy = false;
                        if (id != null && !id.isBlank()) {
                            // Creating a channel joins it straight away.
                            VoiceChatFeature.joinChannel(id, name);
                            // Go to the browser so the new channel shows up.
                            if (parent instanceof VoiceChannelBrowserScreen) {
                                mc.method_1507(parent);
                            } else {
                                mc.method_1507(new VoiceChannelBrowserScreen(parent));
                            }
                        } else {
                            status = "§cCouldn't create the channel.";
                        }
                    });
                });
    }

    /** The background is drawn once, at the top of render; the base render's own call draws nothing. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {
    }

    /**
     * Draws in a fixed order: background, then the panel fill and its 1 px top and bottom lines,
     * then the labels. The base render comes last, so the widgets appear on top of the panel.
     */
    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25420(g, mx, my, delta);
        g.method_25294(panelX - 4, panelY - 4, panelX + PANEL_W + 4, panelY + PANEL_H + 4, 0xF00E0E12);
        g.method_25294(panelX - 4, panelY - 4, panelX + PANEL_W + 4, panelY - 3, 0xFF404048);
        g.method_25294(panelX - 4, panelY + PANEL_H + 3, panelX + PANEL_W + 4, panelY + PANEL_H + 4, 0xFF404048);

        g.method_51439(this.field_22793,
                class_2561.method_43470("Create Voice Channel").method_27692(class_124.field_1065),
                panelX + PAD, panelY + 12, 0xFFFFD700, true);
        g.method_51433(this.field_22793, "§7Channel name",
                panelX + PAD, panelY + 32, 0xFF9AA3B0, false);
        // The help line follows inviteOnly, so it changes on the same frame the toggle is clicked.
        g.method_51433(this.field_22793,
                inviteOnly ? "§8Only people you invite can see or join this channel."
                           : "§8Anyone can find and join this channel from the browser.",
                panelX + PAD, panelY + 108, 0xFF7A7A88, false);
        // Status starts empty, and nothing is drawn here until validation or a request sets it.
        if (!status.isEmpty()) {
            g.method_51433(this.field_22793, status, panelX + PAD, panelY + 122, 0xFFB0B0B0, false);
        }
        super.method_25394(g, mx, my, delta);
    }

    @Override public boolean method_25421() { return false; }
    /**
     * Cancel also ends here. It returns to the opening screen, or uses the base close when there
     * is none.
     */
    @Override public void method_25419() {
        if (parent != null) class_310.method_1551().method_1507(parent);
        else super.method_25419();
    }
}
