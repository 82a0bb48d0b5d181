// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.core.component;

/** The key of one typed item component (see DataComponents); compared by identity. */
public final class DataComponentType<T> {
    private final String id;

    DataComponentType(String id) { this.id = id; }

    @Override public String toString() { return "minecraft:" + id; }
}
