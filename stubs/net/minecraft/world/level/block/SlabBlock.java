// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Half a block (top or bottom), or a full double slab. */
public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> TYPE = BlockStateProperties.SLAB_TYPE;

    public SlabBlock(Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(TYPE, SlabType.BOTTOM)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder builder) { builder.add(TYPE); }
    @Override protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) { return state.getValue(TYPE) == SlabType.DOUBLE ? VoxelShape.BLOCK : VoxelShape.PARTIAL; }

    /** A top slab when placed under a block's face or on the upper half of a side. */
    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction face = context.getClickedFace();
        boolean top = face == Direction.DOWN || face != Direction.UP && context.getClickLocation().y - context.getClickedPos().getY() > .5;
        return defaultBlockState().setValue(TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    @Override protected boolean isFaceSturdy(BlockState state, BlockGetter level, BlockPos pos, Direction side) {
        SlabType type = state.getValue(TYPE);
        return type == SlabType.DOUBLE || side == Direction.UP && type == SlabType.TOP || side == Direction.DOWN && type == SlabType.BOTTOM;
    }
}
