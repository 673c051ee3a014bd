// Stand-in for Mojang authlib's com.mojang.authlib.properties.PropertyMap: several properties per name, in insertion order.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> map = new LinkedHashMap<>();

    /** Every property stored under {@code name}; empty when there is none. */
    public Collection<Property> get(String name) {
        List<Property> l = map.get(name);
        return l == null ? List.of() : List.copyOf(l);
    }

    public boolean put(String name, Property property) {
        return map.computeIfAbsent(name, k -> new ArrayList<>()).add(property);
    }
}
