// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

/** Sand and gravel; the stand-in does not make them fall. */
public class FallingBlock extends Block {
    public FallingBlock(Properties properties) { super(properties); }
}
