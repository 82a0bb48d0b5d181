// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A small plant: no collision, and it needs soil below. */
public abstract class BushBlock extends Block {
    protected BushBlock(Properties properties) { super(properties); }

    protected boolean mayPlaceOn(BlockState below) { return below.is(BlockTags.DIRT) || below.getBlock() instanceof FarmBlock; }

    @Override protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) { return mayPlaceOn(level.getBlockState(pos.below())); }
}
