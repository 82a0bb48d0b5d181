// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

/** The square of chunks a player sees: radius chunks around the centre; EMPTY sees none. */
public record ChunkTrackingView(int x, int z, int radius) {
    public static final ChunkTrackingView EMPTY = new ChunkTrackingView(0, 0, -1);

    public static ChunkTrackingView of(ChunkPos center, int radius) {
        return new ChunkTrackingView(center.x, center.z, radius);
    }
}
