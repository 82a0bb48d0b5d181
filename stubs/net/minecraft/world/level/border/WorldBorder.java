// Stand-in for Minecraft 1.21.1 (the game): only what the raj mod calls, with plain behaviour.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square around (centerX, centerZ) of the given size. */
public class WorldBorder {
    private double centerX, centerZ, size = 5.9999968E7;

    public boolean isWithinBounds(BlockPos pos) { return isWithinBounds(pos.getX() + .5, pos.getZ() + .5); }
    public boolean isWithinBounds(double x, double z) { return Math.abs(x - centerX) < size / 2 && Math.abs(z - centerZ) < size / 2; }
}
