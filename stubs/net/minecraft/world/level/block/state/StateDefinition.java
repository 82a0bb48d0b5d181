// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block's properties and its states; each property combination has one shared BlockState. */
public final class StateDefinition {
    private final Block owner;
    private final Map<String, Property<?>> properties = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();

    private StateDefinition(Block owner, List<Property<?>> list) {
        this.owner = owner;
        for (Property<?> property : list) properties.put(property.getName(), property);
    }

    public Property<?> getProperty(String name) { return properties.get(name); }

    public BlockState any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : properties.values()) values.put(property, property.getPossibleValues().iterator().next());
        return state(values);
    }

    synchronized BlockState state(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(values, key -> new BlockState(owner, new LinkedHashMap<>(key)));
    }

    public static final class Builder {
        private final Block owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(Block owner) { this.owner = owner; }
        /**
         * Names are not checked here, so a repeated name replaces the earlier property in the
         * lookup map. The game's builder throws instead.
         */
        public Builder add(Property<?>... values) { properties.addAll(List.of(values)); return this; }
        public StateDefinition create() { return new StateDefinition(owner, properties); }
    }
}
