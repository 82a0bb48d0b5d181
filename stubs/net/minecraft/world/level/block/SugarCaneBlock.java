// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Stands on itself or on soil; grows up to three high. Cactus works the same way on sand. */
public class SugarCaneBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_15;

    public SugarCaneBlock(Properties properties) { super(properties); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder builder) { builder.add(AGE); }
    protected boolean soil(BlockState below) { return below.is(BlockTags.DIRT); }

    @Override protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) { BlockState below = level.getBlockState(pos.below()); return below.is(this) || soil(below); }

    @Override protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, Random random) {
        int height = 1;
        while (level.getBlockState(pos.below(height)).is(this)) height++;
        if (height < 3 && level.getBlockState(pos.above()).isAir() && random.nextInt(4) == 0) level.setBlock(pos.above(), defaultBlockState(), UPDATE_CLIENTS);
    }
}
