// Stand-in for Minecraft's net.minecraft.client.util.SkinTextures (class_8685): a player's skin, cape and elytra textures and arm model.
package net.minecraft;

public record class_8685(class_2960 comp_1626, String comp_1911, class_2960 comp_1627, class_2960 comp_1628,
                         class_7920 comp_1629, boolean comp_1630) {
    /** Model: slim (Alex) or wide (Steve) arms. */
    public enum class_7920 {
        field_41122("slim"),
        field_41123("default");

        private final String name;

        class_7920(String name) {
            this.name = name;
        }

        @Override
        public String toString() { return name; }
    }
}
