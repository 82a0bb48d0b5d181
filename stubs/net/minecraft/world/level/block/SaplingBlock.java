// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** Now and then grows into an oak tree where there is room. */
public class SaplingBlock extends BushBlock {
    public SaplingBlock(Properties properties) { super(properties); }

    @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, Random random) {
        if (random.nextInt(7) == 0) ChunkGenerator.growTree(level, pos, random);
    }
}
