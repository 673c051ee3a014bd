// Stand-in for Minecraft's net.minecraft.client.render.entity.PlayerEntityRenderer (class_1007): fills the player render state.
package net.minecraft;

public class class_1007 extends class_922<class_742, class_10055> {
    /** Players carry their name tag (custom name, else profile name) and skin. */
    public void method_62604(class_742 player, class_10055 state, float tickDelta) {
        super.method_62354(player, state, tickDelta);
        state.field_53529 = player.method_7334().getName();
        state.field_53337 = player.method_16914() ? player.method_5797() : class_2561.method_43470(state.field_53529);
        state.field_53520 = player.method_52814();
    }
}
