// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

/** Only its kind is asked about; no rail is registered in the stand-in. */
public abstract class BaseRailBlock extends Block {
    protected BaseRailBlock(Properties properties) { super(properties); }
}
