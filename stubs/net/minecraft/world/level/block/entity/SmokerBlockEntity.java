// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.state.BlockState;

public class SmokerBlockEntity extends AbstractFurnaceBlockEntity {
    public SmokerBlockEntity(BlockPos pos, BlockState state) { super(pos, state, "smoker", RecipeType.SMOKING); }

    /** A smoker burns fuel for half its normal duration. */
    @Override protected int getBurnDuration(ItemStack fuel) { return super.getBurnDuration(fuel) / 2; }
}
