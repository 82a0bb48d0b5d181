// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

/** An item that places its block. */
public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() { return block; }

    @Override public InteractionResult useOn(UseOnContext context) { return place(new BlockPlaceContext(context)); }

    /** Places the block if the spot allows it; the stack shrinks by one unless the player builds instantly. */
    public InteractionResult place(BlockPlaceContext context) {
        if (!context.canPlace()) return InteractionResult.FAIL;
        context = updatePlacementContext(context);
        if (context == null) return InteractionResult.FAIL;
        BlockState state = getPlacementState(context);
        BlockSnapshot replaced = BlockSnapshot.create(context.getLevel(), context.getClickedPos());
        if (state == null || !placeBlock(context, state)) return InteractionResult.FAIL;
        var level = context.getLevel();
        var player = context.getPlayer();
        BlockState placed = level.getBlockState(context.getClickedPos());
        placed.getBlock().setPlacedBy(level, context.getClickedPos(), placed, player, context.getItemInHand());
        if (player == null || !player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        // The loader posts the placement; a cancelled one is undone and the item given back.
        if (player != null && NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(replaced, player)).isCanceled()) {
            level.setBlock(replaced.getPos(), replaced.getState(), 11);
            if (!player.getAbilities().instabuild) context.getItemInHand().grow(1);
            return InteractionResult.FAIL;
        }
        return InteractionResult.SUCCESS;
    }

    /** Lets an item move or refuse the placement; plain block items keep it. */
    public BlockPlaceContext updatePlacementContext(BlockPlaceContext context) { return context; }

    /** The state placing would produce, or null when the block cannot be placed there. */
    protected BlockState getPlacementState(BlockPlaceContext context) {
        BlockState state = block.getStateForPlacement(context);
        return state != null && canPlace(context, state) ? state : null;
    }

    protected boolean canPlace(BlockPlaceContext context, BlockState state) { return state.canSurvive(context.getLevel(), context.getClickedPos()); }

    protected boolean placeBlock(BlockPlaceContext context, BlockState state) { return context.getLevel().setBlock(context.getClickedPos(), state, 11); }
}
