// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/** Two halves; FACING points from the foot to the head. Only the head half drops the bed. */
public class BedBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    public BedBlock(Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(PART, BedPart.FOOT)); }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder builder) { builder.add(FACING, PART, OCCUPIED); }
    /** The other half: the head lies in FACING from the foot. */
    public static BlockPos other(BlockPos pos, BlockState state) { return pos.relative(state.getValue(PART) == BedPart.FOOT ? state.getValue(FACING) : state.getValue(FACING).getOpposite()); }

    @Override public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockPos head = context.getClickedPos().relative(context.getHorizontalDirection());
        return context.getLevel().getBlockState(head).canBeReplaced() ? defaultBlockState().setValue(FACING, context.getHorizontalDirection()) : null;
    }

    @Override public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        level.setBlock(pos.relative(state.getValue(FACING)), state.setValue(PART, BedPart.HEAD), UPDATE_ALL);
    }

    @Override protected boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        BlockState other = level.getBlockState(other(pos, state));
        return level.getBlockState(pos) != state || other.is(this) && other.getValue(PART) != state.getValue(PART);
    }

    /** At night in a dimension where beds work, the player lies down. */
    @Override protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Unlike the game, where using a bed in a dimension where beds don't work makes it
        // explode, this stub just passes; by day it also passes at once, where the game still
        // calls startSleepInBed, which sets the player's spawn point before refusing sleep.
        if (!level.dimensionType().bedWorks() || level.isDay() && !level.isThundering()) return InteractionResult.PASS;
        return player.startSleepInBed(state.getValue(PART) == BedPart.HEAD ? pos : other(pos, state)) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    @Override protected List<ItemStack> drops(BlockState state, Random random) { return state.getValue(PART) == BedPart.HEAD ? super.drops(state, random) : List.of(); }
}
