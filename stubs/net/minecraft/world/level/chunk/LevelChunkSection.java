// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** 16x16x16 block states, indexed by local (x, y, z). */
public class LevelChunkSection {
    private final BlockState[] states = new BlockState[4096];
    private int nonEmpty;

    public BlockState getBlockState(int x, int y, int z) { BlockState state = states[index(x, y, z)]; return state == null ? Blocks.AIR.defaultBlockState() : state; }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        int index = index(x, y, z);
        BlockState old = states[index] == null ? Blocks.AIR.defaultBlockState() : states[index];
        if (!old.isAir()) nonEmpty--;
        if (!state.isAir()) nonEmpty++;
        states[index] = state;
        return old;
    }

    public boolean hasOnlyAir() { return nonEmpty == 0; }

    private static int index(int x, int y, int z) { return (y & 15) << 8 | (z & 15) << 4 | x & 15; }
}
