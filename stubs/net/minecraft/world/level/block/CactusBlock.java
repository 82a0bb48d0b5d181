// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class CactusBlock extends SugarCaneBlock {
    public CactusBlock(Properties properties) { super(properties); }

    @Override protected boolean soil(BlockState below) { return below.getBlock() instanceof FallingBlock; }
}
