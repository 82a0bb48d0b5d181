// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.block;

/** Only its kind is asked about; no shulker box is registered in the stand-in. */
public abstract class ShulkerBoxBlock extends BaseEntityBlock {
    protected ShulkerBoxBlock(Properties properties) { super(properties); }
}
