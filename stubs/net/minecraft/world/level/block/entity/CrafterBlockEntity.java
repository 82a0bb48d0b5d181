// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Nine crafting slots; the stand-in does not craft with redstone. */
public class CrafterBlockEntity extends RandomizableContainerBlockEntity {
    public CrafterBlockEntity(BlockPos pos, BlockState state) { super(pos, state, 9, "crafter"); }
}
