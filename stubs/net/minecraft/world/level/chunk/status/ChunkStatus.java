// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.chunk.status;

import java.util.List;

/** Generation steps; the stand-in generates a chunk in one go, so a generated chunk is FULL. */
public class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty"), FULL = new ChunkStatus("full");
    private static final List<ChunkStatus> ALL = List.of(EMPTY, FULL);
    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    public String getName() { return name; }
    public static ChunkStatus byName(String name) { return ALL.stream().filter(status -> status.name.equals(name)).findFirst().orElse(EMPTY); }
    @Override public String toString() { return name; }
}
