// Stand-in for Minecraft's net.minecraft.entity.EquipmentSlot (class_1304): the equipment slots with their names.
package net.minecraft;

public enum class_1304 {
    field_6173("mainhand"),
    field_6171("offhand"),
    field_6166("feet"),
    field_6172("legs"),
    field_6174("chest"),
    field_6169("head"),
    field_48824("body");

    private final String field_6175;

    class_1304(String name) {
        this.field_6175 = name;
    }

    public String method_5923() {
        return field_6175;
    }
}
