// Stand-in for Minecraft's net.minecraft.item.ItemStack (class_1799): an item, a count and data components (custom name, lore, custom data ...).
package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);

    /** Encodes a stack as NBT ({id, count, components}) and parses it back; only NBT ops are supported here. */
    public static final Codec<class_1799> field_24671 = new Codec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_1799 stack) {
            // Ops other than NBT give an error here, even when wrapped in registry ops.
            // Minecraft's ItemStack codec encodes to any DynamicOps, JSON included.
            if (!isNbt(ops)) return DataResult.error(() -> "Only NBT ops are supported");
            if (stack.method_7960()) return DataResult.error(() -> "Item must not be minecraft:air");
            return DataResult.success((T) toNbt(stack));
        }

        @Override
        public <T> DataResult<class_1799> parse(DynamicOps<T> ops, T input) {
            if (!isNbt(ops)) return DataResult.error(() -> "Only NBT ops are supported");
            if (!(input instanceof class_2487 nbt)) return DataResult.error(() -> "Not a compound: " + input);
            try {
                return DataResult.success(fromNbt(nbt));
            } catch (RuntimeException e) {
                return DataResult.error(e::getMessage);
            }
        }

        private boolean isNbt(DynamicOps<?> ops) {
            while (ops instanceof class_6903<?> registryOps) ops = registryOps.delegate;
            return ops instanceof class_2509;
        }
    };

    private final class_1792 item;
    private int count;
    private final Map<class_9331<?>, Object> components = new LinkedHashMap<>();

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }

    public boolean method_7960() {
        return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0;
    }

    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : item;
    }

    public int method_7947() {
        return method_7960() ? 0 : count;
    }

    /** Max stack size: this stand-in's items carry no max_stack_size component, so each holds 64, as most items do. */
    public int method_7914() {
        return 64;
    }

    public void method_7939(int count) {
        this.count = count;
    }

    public boolean method_31574(class_1792 item) {
        return method_7909() == item;
    }

    /** The custom name when one is set, else the item's name. */
    public class_2561 method_7964() {
        class_2561 custom = method_57824(class_9334.field_49631);
        return custom != null ? custom : method_7909().displayName();
    }

    /** Glint comes from enchantments or a glint override, neither of which this stand-in's stacks carry. */
    public boolean method_7958() {
        return false;
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        copy.components.putAll(components);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T method_57824(class_9331<? extends T> type) {
        return (T) components.get(type);
    }

    /** Sets (or with null removes) a component; returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) {
        if (this == field_8037) throw new UnsupportedOperationException("The empty stack can't be changed");
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public class_9323 method_57353() {
        return new class_9323(components);
    }

    public static boolean method_31577(class_1799 a, class_1799 b) {
        if (!a.method_31574(b.method_7909())) return false;
        return a.method_7960() && b.method_7960() || a.components.equals(b.components);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static class_2487 toNbt(class_1799 stack) {
        class_2487 nbt = new class_2487();
        nbt.method_10566("id", new class_2519(String.valueOf(class_7923.field_41178.method_10221(stack.method_7909()))));
        nbt.method_10566("count", new class_2497(stack.method_7947()));
        if (!stack.components.isEmpty()) {
            class_2487 comps = new class_2487();
            for (Map.Entry<class_9331<?>, Object> e : stack.components.entrySet()) {
                class_9331 type = e.getKey();
                comps.method_10566(type.id, (class_2520) type.toNbt.apply(e.getValue()));
            }
            nbt.method_10566("components", comps);
        }
        return nbt;
    }

    /** Throws IllegalArgumentException (or a cast error) on data that is not a stack. */
    static class_1799 fromNbt(class_2487 nbt) {
        if (!(nbt.method_10580("id") instanceof class_2519 idTag)) throw new IllegalArgumentException("No key id in " + nbt);
        class_2960 id = class_2960.method_12829(idTag.value());
        if (id == null || !class_7923.field_41178.method_10250(id)) throw new IllegalArgumentException("Unknown item: " + idTag.value());
        // Any number is taken as the count here, so 0 gives a stack that reads as empty and 200
        // stays 200. Minecraft's codec limits the count to 1 to 99.
        int count = nbt.method_10580("count") instanceof class_2514 n ? n.method_10702().intValue() : 1;
        class_1799 stack = new class_1799(class_7923.field_41178.method_63535(id), count);
        if (nbt.method_10580("components") instanceof class_2487 comps) {
            // Components this stand-in does not model are left out.
            for (class_9331<?> type : class_9334.ALL) {
                class_2520 value = comps.method_10580(type.id);
                if (value != null) stack.components.put(type, type.fromNbt.apply(value));
            }
        }
        return stack;
    }

    @Override
    public String toString() {
        return method_7947() + " " + class_7923.field_41178.method_10221(method_7909());
    }
}
