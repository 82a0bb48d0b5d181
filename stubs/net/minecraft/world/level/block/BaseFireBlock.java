// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

/** Fire: no collision, no drops, replaceable. */
public class BaseFireBlock extends Block {
    public BaseFireBlock(Properties properties) { super(properties.noCollission().replaceable().noLootTable()); }
}
