// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** An empty bucket scoops a fluid source; a full one places its fluid (the block with the fluid's id). */
public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    /**
     * Steps along the view 0.1 block at a time for 5 blocks. Unlike Minecraft, it posts no bucket
     * event, plays no sound and fills no waterloggable block.
     */
    @Override public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Vec3 eye = player.getEyePosition(), step = player.getViewVector(1F).scale(0.1);
        BlockPos previous = null;
        for (int i = 0; i <= 50; i++, eye = eye.add(step)) {
            BlockPos pos = BlockPos.containing(eye.x, eye.y, eye.z);
            if (pos.equals(previous)) continue;
            if (content == Fluids.EMPTY && level.getFluidState(pos).isSource()) {
                Item filled = Items.bucketOf(level.getFluidState(pos).getType());
                if (filled == null || !level.setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 11)) break;
                return InteractionResultHolder.success(fill(stack, player, new ItemStack(filled)));
            }
            if (content != Fluids.EMPTY && !level.getBlockState(pos).isAir()) {
                if (previous == null || !emptyContents(player, level, previous, null)) break;
                return InteractionResultHolder.success(fill(stack, player, new ItemStack(Items.BUCKET)));
            }
            previous = pos;
        }
        return InteractionResultHolder.pass(stack);
    }

    private static ItemStack fill(ItemStack stack, Player player, ItemStack result) {
        if (player.getAbilities().instabuild) return stack;
        if (stack.getCount() == 1) return result;
        stack.shrink(1);
        if (!player.getInventory().add(result)) player.drop(result, false);
        return stack;
    }

    /** Places the fluid at pos (or, if that is taken, next to the clicked face); false if it cannot go there. */
    public boolean emptyContents(Player player, Level level, BlockPos pos, BlockHitResult hit) {
        var id = BuiltInRegistries.FLUID.getKey(content);
        if (content == Fluids.EMPTY || id == null || !BuiltInRegistries.BLOCK.containsKey(id)) return false;
        var state = level.getBlockState(pos);
        // Water goes down even in an ultrawarm dimension, unlike Minecraft, where it evaporates
        // there.
        if (state.isAir() || state.canBeReplaced()) return level.setBlock(pos, BuiltInRegistries.BLOCK.get(id).defaultBlockState(), 11);
        return hit != null && emptyContents(player, level, hit.getBlockPos().relative(hit.getDirection()), null);
    }
}
