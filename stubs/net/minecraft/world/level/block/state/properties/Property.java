// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/**
 * Equality is identity here, while the game compares properties by name, value type and values.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;
    private final List<T> values;

    protected Property(String name, Class<T> type, List<T> values) { this.name = name; this.type = type; this.values = List.copyOf(values); }

    public String getName() { return name; }
    public Class<T> getValueClass() { return type; }
    public Collection<T> getPossibleValues() { return values; }
    public abstract String getName(T value);
    public Optional<T> getValue(String text) { return values.stream().filter(value -> getName(value).equals(text)).findFirst(); }
    @Override public String toString() { return name; }
}
