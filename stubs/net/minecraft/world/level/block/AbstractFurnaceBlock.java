// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** Furnace, blast furnace and smoker: LIT while their block entity burns fuel. */
public abstract class AbstractFurnaceBlock extends BaseEntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    private final BiFunction<BlockPos, BlockState, BlockEntity> entity;

    protected AbstractFurnaceBlock(Properties properties, BiFunction<BlockPos, BlockState, BlockEntity> entity) { super(properties); this.entity = entity; }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder builder) { builder.add(FACING, LIT); }
    @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return entity.apply(pos, state); }
}
