// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.item;

import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;

/** A hoe tills grass and dirt under air into farmland (coarse dirt into dirt). */
public class HoeItem extends DiggerItem {
    public HoeItem(Tiers tier, double attackDamage, double attackSpeed, Properties properties) {
        super(tier, BlockTags.MINEABLE_WITH_HOE, attackDamage, attackSpeed, properties);
    }

    @Override public InteractionResult useOn(UseOnContext context) {
        var level = context.getLevel();
        var pos = context.getClickedPos();
        var state = level.getBlockState(pos);
        if (context.getClickedFace() == Direction.DOWN || !level.getBlockState(pos.above()).isAir()) return InteractionResult.PASS;
        var tilled = state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) ? Blocks.FARMLAND.defaultBlockState()
                : state.is(Blocks.COARSE_DIRT) ? Blocks.DIRT.defaultBlockState() : null;
        if (tilled == null || !level.setBlock(pos, tilled, 11)) return InteractionResult.PASS;
        if (context.getPlayer() != null) context.getItemInHand().hurtAndBreak(1, context.getPlayer(), net.minecraft.world.entity.EquipmentSlot.MAINHAND);
        return InteractionResult.SUCCESS;
    }
}
