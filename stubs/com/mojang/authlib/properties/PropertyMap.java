// Stand-in for a Mojang library that no registry serves: only what the raj mod calls, with plain behaviour.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Several properties per name. */
public class PropertyMap {
    private final Map<String, List<Property>> properties = new LinkedHashMap<>();

    public boolean put(String name, Property property) { return properties.computeIfAbsent(name, n -> new ArrayList<>()).add(property); }

    public Collection<Property> get(String name) { return List.copyOf(properties.getOrDefault(name, List.of())); }
}
