// Stand-in for Minecraft's net.minecraft.registry.DynamicRegistryManager (class_5455): the registries a server sends, looked up by key.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface class_5455 extends class_7225.class_7874 {
    <E> Optional<class_2378<E>> method_46759(class_5321<? extends class_2378<? extends E>> key);

    interface class_6890 extends class_5455 {
    }

    /** A fixed set of registries, each under its own key. */
    class class_6891 implements class_6890 {
        private final Map<class_5321<?>, class_2378<?>> field_36471 = new LinkedHashMap<>();

        public class_6891(List<? extends class_2378<?>> registries) {
            for (class_2378<?> r : registries) field_36471.put(r.method_30517(), r);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<class_2378<E>> method_46759(class_5321<? extends class_2378<? extends E>> key) {
            return Optional.ofNullable((class_2378<E>) field_36471.get(key));
        }
    }
}
