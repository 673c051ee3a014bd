// Stand-in for Minecraft's net.minecraft.component.DataComponentTypes (class_9334): the item data components the mod reads and writes, with their NBT forms.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public final class class_9334 {
    public static final class_9331<class_9279> field_49628 = new class_9331<>("minecraft:custom_data",
            c -> c.method_57461(), nbt -> class_9279.method_57456((class_2487) nbt));

    /**
     * Custom names are always written as one JSON text string, made by the text serializer with a
     * null registry lookup, unlike Minecraft's own component codec, which writes text as NBT
     * values rather than as JSON.
     */
    public static final class_9331<class_2561> field_49631 = new class_9331<>("minecraft:custom_name",
            class_9334::textToNbt, class_9334::textFromNbt);

    public static final class_9331<class_9290> field_49632 = new class_9331<>("minecraft:lore",
            lore -> {
                class_2499 list = new class_2499();
                for (class_2561 line : lore.comp_2400()) list.add(textToNbt(line));
                return list;
            },
            nbt -> {
                List<class_2561> lines = new ArrayList<>();
                for (class_2520 e : (class_2499) nbt) lines.add(textFromNbt(e));
                return new class_9290(lines);
            });

    /**
     * Only the float and string lists are written and read; Minecraft's custom model data also
     * carries flags and colors, which this stub has no place for.
     */
    public static final class_9331<class_9280> field_49637 = new class_9331<>("minecraft:custom_model_data",
            cmd -> {
                class_2487 nbt = new class_2487();
                class_2499 floats = new class_2499();
                for (Float f : cmd.comp_3354()) floats.add(new class_2494(f));
                class_2499 strings = new class_2499();
                for (String s : cmd.comp_3356()) strings.add(new class_2519(s));
                nbt.method_10566("floats", floats);
                nbt.method_10566("strings", strings);
                return nbt;
            },
            nbt -> {
                class_2487 c = (class_2487) nbt;
                List<Float> floats = new ArrayList<>();
                if (c.method_10580("floats") instanceof class_2499 l) for (class_2520 e : l) floats.add(((class_2514) e).method_10702().floatValue());
                List<String> strings = new ArrayList<>();
                if (c.method_10580("strings") instanceof class_2499 l) for (class_2520 e : l) strings.add(((class_2519) e).value());
                return new class_9280(floats, strings);
            });

    public static final class_9331<class_9276> field_49650 = new class_9331<>("minecraft:bundle_contents",
            bundle -> {
                class_2499 list = new class_2499();
                for (class_1799 s : bundle.list()) list.add(class_1799.toNbt(s));
                return list;
            },
            nbt -> {
                List<class_1799> stacks = new ArrayList<>();
                for (class_2520 e : (class_2499) nbt) stacks.add(class_1799.fromNbt((class_2487) e));
                return new class_9276(stacks);
            });

    /** Written as name and id; profile properties (skin textures) are not kept in this NBT form. */
    public static final class_9331<class_9296> field_49617 = new class_9331<>("minecraft:profile",
            profile -> {
                class_2487 nbt = new class_2487();
                profile.comp_2410().ifPresent(n -> nbt.method_10566("name", new class_2519(n)));
                profile.comp_2411().ifPresent(id -> nbt.method_10566("id", new class_2495(new int[]{
                        (int) (id.getMostSignificantBits() >> 32), (int) id.getMostSignificantBits(),
                        (int) (id.getLeastSignificantBits() >> 32), (int) id.getLeastSignificantBits()})));
                return nbt;
            },
            nbt -> {
                class_2487 c = (class_2487) nbt;
                Optional<String> name = c.method_10580("name") instanceof class_2519 s ? Optional.of(s.value()) : Optional.empty();
                Optional<UUID> id = Optional.empty();
                if (c.method_10580("id") instanceof class_2495 a && a.value().length == 4) {
                    int[] v = a.value();
                    id = Optional.of(new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL));
                }
                return new class_9296(name, id, new GameProfile(id.orElse(new UUID(0L, 0L)), name.orElse("")));
            });

    /** Written as the slot's name. */
    public static final class_9331<class_10192> field_54196 = new class_9331<>("minecraft:equippable",
            eq -> new class_2519(eq.comp_3174().method_5923()),
            nbt -> {
                for (class_1304 slot : class_1304.values()) if (slot.method_5923().equals(((class_2519) nbt).value())) return new class_10192(slot);
                throw new IllegalArgumentException("Unknown equipment slot: " + nbt);
            });

    /**
     * Only these seven component types exist in this stub, whereas Minecraft registers many more
     * data component types.
     */
    static final List<class_9331<?>> ALL = List.of(field_49628, field_49631, field_49632, field_49637, field_49650, field_49617, field_54196);

    private static class_2520 textToNbt(class_2561 text) {
        return new class_2519(class_2561.class_2562.method_10867(text, null));
    }

    private static class_2561 textFromNbt(class_2520 nbt) {
        return class_2561.class_2562.method_10877(((class_2519) nbt).value(), null);
    }

    private class_9334() {
    }
}
