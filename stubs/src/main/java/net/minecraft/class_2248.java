// Stand-in for Minecraft's net.minecraft.block.Block (class_2248): a block kind with its id, air/replaceable flags and default state.
package net.minecraft;

public class class_2248 {
    final class_2960 id;
    final boolean air;
    final boolean replaceable;
    private class_2680 defaultState;
    /** Host side: the colour this block shows on maps (null = clear). */
    public class_3620 mapColor;

    public class_2248(class_2960 id, boolean air, boolean replaceable) {
        this.id = id;
        this.air = air;
        this.replaceable = replaceable;
    }

    public class_2680 method_9564() {
        if (defaultState == null) defaultState = createDefaultState();
        return defaultState;
    }

    /** Host side: the block entity a world keeps for this block (containers have one), or null. */
    public class_2586 blockEntity(class_2338 pos, class_2680 state) {
        return null;
    }

    /** The state a block has before any property is set; blocks with properties fill them in here. */
    protected class_2680 createDefaultState() {
        return new class_2680(this);
    }

    /** "block.<namespace>.<path>", translated when the lang file knows it, else the id's words in title case. */
    public class_5250 method_9518() {
        return class_2561.method_48321("block." + id.method_12836() + "." + id.method_12832(), class_1792.englishName(id));
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }
}
