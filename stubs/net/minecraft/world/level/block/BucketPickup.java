// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface BucketPickup {
    /** Takes the fluid out of the world; the filled bucket, or EMPTY if there was no source. */
    ItemStack pickupBlock(Player player, Level level, BlockPos pos, BlockState state);
}
