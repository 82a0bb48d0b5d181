// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

/** Leaves drop nothing in the stand-in. */
public class LeavesBlock extends Block {
    public LeavesBlock(Properties properties) { super(properties.noOcclusion().noLootTable()); }
}
